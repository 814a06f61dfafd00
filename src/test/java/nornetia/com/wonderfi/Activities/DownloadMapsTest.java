package nornetia.com.wonderfi.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.Callable;

import nornetia.com.wonderfi.Adapters.MapDownloadAdapter;
import nornetia.com.wonderfi.AppRun;
import nornetia.com.wonderfi.Application.App;
import nornetia.com.wonderfi.DB.DB_Handler;
import nornetia.com.wonderfi.Models.wHotspot;
import nornetia.com.wonderfi.Network.QueryRequests;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.RealTabHost;
import nornetia.com.wonderfi.Services.DownloadHotspotsService;
import server.MapsService;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class DownloadMapsTest {

    /**
     * The maps screen loads the catalogue (Europe: France with its city Paris, Italy); searching
     * "Fra" lists France. Its files download and install into the maps folder; the install is
     * reported to the server, which counts the map; the map is marked installed. The hotspot
     * service the download started stores France's hotspots, once each however often it runs;
     * the Map tab's offline map shows them around the user in Paris when the app starts without
     * a connection.
     */
    @Test
    public void downloadsAndInstallsAMap() throws Exception {
        // Network location is on: the online map follows it; the offline map takes GPS fixes.
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        final DownloadMaps maps = SignedInStart.maps();
        assertEquals(1, ReplacementServer.received(MapsService.CATALOGUE_PATH).size());
        assertEquals("France", maps.getCodesMap().get("FRCITY01").parent.name);
        assertEquals("Total: 0 maps", ((TextView) maps.findViewById(R.id.tv_count_status)).getText().toString());

        View row = SignedInStart.search(maps, "Fra");
        assertEquals(1, maps.listView.getCount());
        assertEquals("France", ((TextView) row.findViewById(R.id.package_name)).getText().toString());
        row.findViewById(R.id.start_pause).performClick();

        SignedInStart.awaitState(maps, "FR", 6);
        File folder = SignedInStart.mapsFolder();
        assertEquals(MapsService.fileSize("FR.skm"), new File(folder, "FR.skm").length());
        assertEquals(MapsService.fileSize("FR.txg"), new File(folder, "FR.txg").length());
        assertTrue(new File(folder, "FR/FR.ngi").isFile());
        assertEquals("France", new JSONObject(ReplacementServer.received("/api/geo/zip").get(0)).getString("address"));
        // The hotspots' answer sets state 6, then stores it and posts the new count to the screen.
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Total: 1 maps".equals(((TextView) maps.findViewById(R.id.tv_count_status)).getText().toString());
            }
        });
        assertEquals(6, MapDownloadAdapter.mapsDAO.getAvailableMapsForACertainType("country").get("FR").getDownloadState());
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "France".equals(maps.getSharedPreferences(DownloadMaps.DOWNLOADED_MAPS, 0).getString("France", null));
            }
        });

        final Application app = RuntimeEnvironment.getApplication();
        Intent service = shadowOf(app).getNextStartedService();
        while (!service.getComponent().getClassName().equals(DownloadHotspotsService.class.getName())) {
            service = shadowOf(app).getNextStartedService();
        }
        assertEquals("France", service.getStringExtra("Country"));
        Robolectric.buildService(DownloadHotspotsService.class, service).create().startCommand(0, 1);
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DatabaseUtils.queryNumEntries(DB_Handler.getInstance(app).getDB(), DB_Handler.TABLE_HOTSPOTS) == 4;
            }
        });
        // The service's job again, as its thread runs it: each hotspot replaces its own row.
        QueryRequests.queryHotspotsForCountry(app, "France");
        assertEquals(4, DatabaseUtils.queryNumEntries(DB_Handler.getInstance(app).getDB(), DB_Handler.TABLE_HOTSPOTS));

        AppRun.goOffline();
        Main main = (Main) AppRun.launch("device-ann");
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.8570);
        paris.setLongitude(2.3510);
        shadowOf(location).simulateLocation(LocationManager.GPS_PROVIDER, paris);
        final ListView hotspots = main.findViewById(R.id.hotspots_listview);
        AppRun.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hotspots.getAdapter().getCount() > 0;
            }
        });
        assertEquals("Cafe de la Ville", ((wHotspot) hotspots.getAdapter().getItem(0)).getName());
        assertEquals(4, hotspots.getAdapter().getCount());
    }
}
