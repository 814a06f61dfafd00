// Stand-in for Google Play services' (old Places API) SupportPlaceAutocompleteFragment: a search
// bar showing its hint or text. The Places service is not available here, so a tap reports
// onError with API_NOT_CONNECTED and no place is ever selected.
package com.google.android.gms.location.places.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;

public class SupportPlaceAutocompleteFragment extends Fragment {

    private TextView mSearchView;
    private CharSequence mHint;
    private CharSequence mText;
    private PlaceSelectionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSearchView = new TextView(inflater.getContext());
        mSearchView.setHint(mHint);
        mSearchView.setText(mText);
        mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onError(new Status(Status.API_NOT_CONNECTED));
                }
            }
        });
        return mSearchView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSearchView = null;
    }

    public void setHint(CharSequence hint) {
        mHint = hint;
        if (mSearchView != null) {
            mSearchView.setHint(hint);
        }
    }

    public void setText(CharSequence text) {
        mText = text;
        if (mSearchView != null) {
            mSearchView.setText(text);
        }
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        mListener = listener;
    }
}
