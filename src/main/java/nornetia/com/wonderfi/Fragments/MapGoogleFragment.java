/*
 * Runs the online map screen: a sliding-up panel with a place search box and a hotspot list, a
 * timed top popup, a swipeable "traveling to" banner and a loading overlay. onCreateView inflates
 * the layout and setupData binds every view and listener. The map itself is reached through
 * MySupportMapFragment.getInstance(), and this code drives its camera, marker icons and touched
 * flag. The public show, hide and set methods let other code toggle these widgets; they use views
 * bound in setupData, so they depend on onCreateView having succeeded. The "downloadedMaps"
 * preferences, opened in onCreate, decide whether the banner appears for a given country.
 */
package nornetia.com.wonderfi.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.wang.avi.AVLoadingIndicatorView;

import nornetia.com.wonderfi.Activities.DownloadMaps;
import nornetia.com.wonderfi.Adapters.HotspotsAdapter;
import nornetia.com.wonderfi.Analytics.Analytics;
import nornetia.com.wonderfi.R;

import java.util.ArrayList;

public class MapGoogleFragment extends Fragment{

    final String TAG = MapGoogleFragment.class.getSimpleName();

    ListView mHotspotsListView;
    HotspotsAdapter mHotspotsAdapter;
    SlidingUpPanelLayout mSlidingUpPanelLayout;
    ImageView btnSlide;
    View rootView;
    LinearLayout llLoading;
    View llTopPopup;
    View llTravelingTo;
    AVLoadingIndicatorView  downloadIndicator;
    TextView tvTopPopup;
    TextView tvTravelingTo;
    SwipeRevealLayout swipeTravelingTo;
    /**
     * Holds the pending auto-hide countdown, so a newer popup can cancel the older one's timer.
     */
    CountDownTimer topPopupTimer;

    /**
     * Set by newInstance; showLoading and hideLoading check it and its activity before posting
     * work.
     */
    static MapGoogleFragment instance;
    /**
     * Keyed by country name; a non-empty value makes showTravelingTo hide the banner for that
     * country.
     */
    SharedPreferences sp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getActivity().getSharedPreferences("downloadedMaps", Context.MODE_PRIVATE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(R.layout.fragment_map_google, container, false);
                // setupData runs only when inflation succeeds; on InflateException no views or
                // listeners are bound.
                setupData(rootView);

        } catch (InflateException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.setScreenName(getActivity(),getClass().getSimpleName() );
    }

    public static MapGoogleFragment getInstance() {
        return instance;
    }

    public static MapGoogleFragment newInstance() {
        instance = new MapGoogleFragment();
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Binds views from the freshly inflated root and wires the panel, search, list and banner
     * listeners, then leaves both popup and banner hidden. The autocomplete fragment is looked up
     * through the child fragment manager by its layout id, so the layout must declare it.
     */
    private void setupData(View headerView) {
        llLoading = (LinearLayout) headerView.findViewById(R.id.llLoading);
        final LinearLayout llAutoComplete = (LinearLayout) headerView.findViewById(R.id.llAutoComplete);
        btnSlide = (ImageView) headerView.findViewById(R.id.btnSlide);

        mSlidingUpPanelLayout = (SlidingUpPanelLayout) headerView.findViewById(R.id.sliding_layout);
        mSlidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // The search row shows while the panel is expanded, or while it is dragged from
                // any non-expanded state; otherwise the slide button shows. For example, COLLAPSED
                // to DRAGGING shows the search row, and EXPANDED to DRAGGING shows the button.
                if ((newState == SlidingUpPanelLayout.PanelState.DRAGGING && previousState != SlidingUpPanelLayout.PanelState.EXPANDED) ||
                        newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    llAutoComplete.setVisibility(View.VISIBLE);
                    btnSlide.setVisibility(View.GONE);
                } else {
                    btnSlide.setVisibility(View.VISIBLE);
                    llAutoComplete.setVisibility(View.GONE);
                }
            }
        });

        final SupportPlaceAutocompleteFragment autocompleteFragment = (SupportPlaceAutocompleteFragment)
                getChildFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        autocompleteFragment.setHint("Search for a location...");

        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                // This sets the same touched flag that disableLocationMovement sets, before the
                // camera is moved to the chosen place.
                MySupportMapFragment.getInstance().setTouched(true);
                autocompleteFragment.setText("");
                mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                // Frames the place at zoom 15.5, facing north (bearing 0) and tilted 25 degrees.
                CameraPosition newLocation = new CameraPosition.Builder()
                        .target(new LatLng(place.getLatLng().latitude, place.getLatLng().longitude))
                        .zoom(15.5f)
                        .bearing(0)
                        .tilt(25)
                        .build();
                MySupportMapFragment.getInstance().getMap().animateCamera(CameraUpdateFactory.newCameraPosition(newLocation));
            }

            @Override
            public void onError(Status status) {

            }
        });

        mHotspotsListView = (ListView) headerView.findViewById(R.id.hotspots_listview);
        // The list starts empty, so no rows show until the adapter is given data elsewhere.
        mHotspotsAdapter = new HotspotsAdapter(getActivity(), -1, new ArrayList<>());
        mHotspotsListView.setDivider(null);
        mHotspotsListView.setOnItemClickListener(mOnItemClickListener);
        mHotspotsListView.setAdapter(mHotspotsAdapter);

        llTopPopup = headerView.findViewById(R.id.ll_top_popup);
        tvTopPopup = (TextView) headerView.findViewById(R.id.tv_top_popup);
        tvTravelingTo = (TextView) headerView.findViewById(R.id.tv_traveling_to);
        llTravelingTo = headerView.findViewById(R.id.ll_traveling_to);
        swipeTravelingTo = (SwipeRevealLayout) headerView.findViewById(R.id.swipe_traveling_to);
        downloadIndicator = (AVLoadingIndicatorView) headerView.findViewById(R.id.download_indicator);

        swipeTravelingTo.setSwipeListener(new SwipeRevealLayout.SimpleSwipeListener(){
            @Override
            public void onOpened(SwipeRevealLayout view) {
                hideTravelingTo();
            }
        });


        llTravelingTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mCurrentCountryName = MySupportMapFragment.getInstance().getCountryName();
                // A click does nothing until the map fragment reports a non-empty country name.
                if(!TextUtils.isEmpty(mCurrentCountryName)) {
                    Intent intent = new Intent(getActivity(), DownloadMaps.class);
                    // DownloadMaps reads the country from the "countryName" extra.
                    intent.putExtra("countryName", mCurrentCountryName);
                    startActivity(intent);
                    hideTravelingTo();
                }
            }
        });

        hideTopPopup();
        hideTravelingTo();
    }

    /**
     * The message shows for about 3 seconds, and only when it is non-empty and the banner is not
     * on screen. A new call cancels the running timer, so a second message posted 2 s after the
     * first stays a full 3 s from the second call.
     */
    public void showTopPopup(String msg) {
        if(!TextUtils.isEmpty(msg) && !swipeTravelingTo.isShown()) {
            tvTopPopup.setText(msg);
            llTopPopup.setVisibility(View.VISIBLE);
            if (topPopupTimer != null) {
                topPopupTimer.cancel();
            }
            // The 1000 ms tick interval has no effect, because onTick is empty; only onFinish
            // acts.
            topPopupTimer = new CountDownTimer(3000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    hideTopPopup();
                }
            }.start();
        }
    }

    public void hideTopPopup(){
        llTopPopup.setVisibility(View.GONE);
    }

    /**
     * Does nothing when the map fragment has not been created yet; enableLocationMovement below
     * mirrors this and clears the flag instead.
     */
    public void disableLocationMovement() {
        if(MySupportMapFragment.getInstance() != null){
            MySupportMapFragment.getInstance().setTouched(true);
        }
    }

    public void enableLocationMovement() {
        if(MySupportMapFragment.getInstance() != null){
            MySupportMapFragment.getInstance().setTouched(false);
        }
    }

    /**
     * The popup is hidden first, mirroring showTopPopup, which refuses to show while the banner is
     * visible. The banner shows only when the preferences hold no non-empty value for the country,
     * and a stored value hides it. An empty name leaves the banner as it is.
     */
    public void showTravelingTo(String countryName) {
        if(llTopPopup.isShown()) {
            hideTopPopup();
        }
        if(!TextUtils.isEmpty(countryName)){
            if(sp.getString(countryName, "").equals("")) {
                String txt = getString(R.string.traveling_to, countryName);
                tvTravelingTo.setText(Html.fromHtml(txt));
                // A banner left swiped open is closed without animation, so it reappears closed;
                // swiping it open again hides it through onOpened.
                if(swipeTravelingTo.isOpened()) {
                    swipeTravelingTo.close(false);
                }
                swipeTravelingTo.setVisibility(View.VISIBLE);
            }else {
                swipeTravelingTo.setVisibility(View.GONE);
            }
        }
    }

    public void hideTravelingTo() {
        swipeTravelingTo.setVisibility(View.GONE);
    }

    public boolean isSlidingUpPanelShown() {
        return mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
    }

    public void hideSlidingUpPanel(){
        mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    public SlidingUpPanelLayout.PanelState getSlidingPanelState() {
        return mSlidingUpPanelLayout.getPanelState();
    }

    public void setButtonSlideVisibility(int visibility) {
        btnSlide.setVisibility(visibility);
        // Only INVISIBLE disables dragging of the panel; VISIBLE and GONE both keep it enabled.
        if(visibility == View.INVISIBLE){
            mSlidingUpPanelLayout.setEnabled(false);
        }else {
            mSlidingUpPanelLayout.setEnabled(true);
        }
    }

    public void setWidgetUpPanelVisibility(int visibility){
        mSlidingUpPanelLayout.setVisibility(visibility);
    }

    private AdapterView.OnItemClickListener mOnItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only a default branch exists, so every row position goes through the same
                    // handling.
                    switch (position) {
                        default:
                            mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

                            // The clicked row position is used directly as the marker index, so
                            // list rows and the marker list must share their order. For example,
                            // if marker 2 was current and row 5 is clicked, the icons of markers 5
                            // and 2 are rebuilt through setupMarkerView, and the camera jumps,
                            // without animation, to marker 5.
                            int currMarker = MySupportMapFragment.getInstance().getCurrentMarker();
                            int tmpMarker = currMarker;
                            currMarker = position;
                            ArrayList<Marker> mMarkersList = MySupportMapFragment.getInstance().getMarkerList();
                            mMarkersList.get(currMarker)
                                    .setIcon(BitmapDescriptorFactory.fromBitmap(MySupportMapFragment.getInstance().setupMarkerView(currMarker)));
                            mMarkersList.get(tmpMarker)
                                    .setIcon(BitmapDescriptorFactory.fromBitmap(MySupportMapFragment.getInstance().setupMarkerView(tmpMarker)));

                            MySupportMapFragment.getInstance().getMap().moveCamera(CameraUpdateFactory.newLatLng(mMarkersList.get(position).getPosition()));

                            break;
                    }
                }
            };

    /**
     * Work is posted to the UI thread, so callers on other threads can use this. The check is on
     * the static instance, but the view changed is this fragment's llLoading, and the overlay only
     * turns visible from GONE.
     */
    public void showLoading() {
        if (instance!=null && instance.getActivity() != null){
            instance.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if( llLoading.getVisibility() == View.GONE ){
                        llLoading.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Mirrors showLoading: the overlay is hidden only when it is currently VISIBLE, so an
     * INVISIBLE overlay is left unchanged.
     */
    public void hideLoading() {
        if (instance!=null && instance.getActivity() != null){
            instance.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if( llLoading.getVisibility() == View.VISIBLE ){
                        llLoading.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

}
