/*
 * Decides whether the map area shows a MapGoogleFragment child or a MapSkobblerFragment child,
 * based on internet availability, and does so each time this fragment resumes. onCreateView
 * inflates the layout that holds the map container. onResume calls setupData, which checks
 * connectivity and then calls loadOnlineMaps or loadOfflineMaps. The three-state isGoogleMap field
 * records which child is loaded. That lets a swap pop the back stack before replacing the child,
 * and stops a second offline load while the device stays offline. newInstance stores the created
 * fragment in a static field, which getInstance returns.
 */
package nornetia.com.wonderfi.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nornetia.com.wonderfi.Analytics.Analytics;
import nornetia.com.wonderfi.Network.Networks;
import nornetia.com.wonderfi.R;

public class MapFragment extends Fragment {

    private final String TAG = MapFragment.class.getSimpleName();
    private static MapFragment instance;
    private View rootView;
    public MapGoogleFragment mMapGoogleFragment;
    public Fragment mMapSkobblerFragment;
    /**
     * Null means no map child has been loaded yet, true means MapGoogleFragment and false means
     * MapSkobblerFragment.
     */
    private Boolean isGoogleMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view kept from an earlier creation is detached from its old parent before a new one is
        // inflated.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(R.layout.fragment_map, container, false);
        } catch (InflateException e) {

            // When inflation fails, rootView keeps its previous value, which is null on first
            // creation, and that value is returned.
            Log.e(getClass().getSimpleName(), e.toString());

        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.setScreenName(getActivity(), getClass().getSimpleName());
        setupData();
    }

    public static MapFragment getInstance() {
        return instance;
    }

    public static MapFragment newInstance() {
        instance = new MapFragment();
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    public void setupData() {
        if (getActivity() != null) {
            if (Networks.isInternetAvailable(getActivity())) {
                // Online, the Google child loads when nothing is loaded yet or the
                // MapSkobblerFragment child is showing; if Google is already loaded, nothing
                // changes.
                if (isGoogleMap == null || !isGoogleMap)
                    loadOnlineMaps();
            } else {
                //Check for null to prevent reloading of offline map
                if (isGoogleMap == null)
                    loadOfflineMaps();
            }
        }
    }

    void loadOnlineMaps() {
        try {
            // The back stack is popped only when a child was already placed, so the very first
            // load skips it.
            if (isGoogleMap != null) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.popBackStack();
            }
            isGoogleMap = true;
            mMapGoogleFragment = MapGoogleFragment.newInstance();
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.containerMap, mMapGoogleFragment)
                    .commit();
        } catch (Exception e) {

        }
    }

    /**
     * Unlike loadOnlineMaps there is no try block here, so a null activity would throw;
     * setupData's getActivity check is what guards the call.
     */
    void loadOfflineMaps() {
        if (isGoogleMap != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.popBackStack();
        }
        isGoogleMap = false;
        mMapSkobblerFragment = MapSkobblerFragment.newInstance();
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.containerMap, mMapSkobblerFragment)
                .commit();
    }
}
