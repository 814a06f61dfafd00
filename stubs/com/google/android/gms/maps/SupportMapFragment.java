// Stand-in for Google Play services' SupportMapFragment (support-library line): a fragment whose
// view is an empty map area and whose GoogleMap stand-in is handed to getMapAsync callbacks on the
// main thread.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                if (mMap == null) {
                    mMap = new GoogleMap(getActivity().getApplicationContext());
                }
                callback.onMapReady(mMap);
            }
        });
    }
}
