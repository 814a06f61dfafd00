package nornetia.com.wonderfi.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import nornetia.com.wonderfi.Activities.Main;
import nornetia.com.wonderfi.AppRun;
import nornetia.com.wonderfi.Application.App;
import nornetia.com.wonderfi.DB.SnappyDb;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.RealTabHost;
import nornetia.com.wonderfi.Utils.Screens;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class MapTest {

    @BeforeClass
    public static void server() {
        AppRun.useServer();
    }

    /**
     * With the device at Trafalgar Square, the online map asks the hotspot directory for the
     * hotspots around it and shows the three within the radius of zoom 14 as markers and rows,
     * nearest first. A location fix is stored and the map follows it to the new area.
     */
    @Test
    public void onlineMapShowsHotspotsNearTheDevice() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.50740);
        here.setLongitude(-0.12780);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            shadowOf(locations).setLastKnownLocation(provider, here);
        }
        AppRun.signUp("Jon", "Jay", "jon@mail.example", "jonpass1");
        Main main = AppRun.signIn("device-j", "jon@mail.example", "jonpass1");
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(Screens.Map).select();

        final MySupportMapFragment map = AppRun.await(new Callable<MySupportMapFragment>() {
            @Override
            public MySupportMapFragment call() {
                MySupportMapFragment map = MySupportMapFragment.getInstance();
                // the rows added with the markers are drawn once their list is laid out again
                return map != null && map.getMarkerList() != null && map.getMarkerList().size() == 3
                        && !MapGoogleFragment.getInstance().mHotspotsListView.isLayoutRequested() ? map : null;
            }
        });
        assertTrue(!ReplacementServer.received("/v4/getnearbyhotspots").isEmpty());
        assertEquals(51.51040, map.getMarkerList().get(1).getPosition().latitude, 1e-6);
        String rows = AppRun.texts(MapGoogleFragment.getInstance().mHotspotsListView);
        assertTrue(rows, rows.indexOf("Trafalgar Cafe") < rows.indexOf("Leicester Books"));
        assertTrue(rows, rows.contains("WonderFi-Guest"));

        // A fix 2 km away: the location is stored and the camera follows it (a new query).
        final int queries = ReplacementServer.received("/v4/getnearbyhotspots").size();
        final Location barbican = new Location(LocationManager.GPS_PROVIDER);
        barbican.setLatitude(51.52000);
        barbican.setLongitude(-0.09700);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            barbican.setProvider(provider);
            shadowOf(locations).simulateLocation(barbican);
        }
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReplacementServer.received("/v4/getnearbyhotspots").size() > queries;
            }
        });
        assertEquals(51.52000, SnappyDb.getLocation(main, SnappyDb.LOCATION).getLatitude(), 1e-6);
    }
}
