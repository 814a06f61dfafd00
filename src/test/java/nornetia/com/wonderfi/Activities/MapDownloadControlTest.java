package nornetia.com.wonderfi.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import nornetia.com.wonderfi.AppRun;
import nornetia.com.wonderfi.Application.App;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.RealTabHost;
import server.MapsService;
import server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class MapDownloadControlTest {

    /**
     * France paused halfway keeps its part and, resumed from the row, fetches only the rest;
     * Italy cancelled halfway (the mistake the code checks for) loses its part and is not reported
     * to the server; cancel all stops Italy's next try and empties the queue.
     */
    @Test
    public void pausesResumesAndCancels() throws Exception {
        MapsService.setSlow(true);
        final DownloadMaps maps = SignedInStart.maps();
        File downloads = new File(SignedInStart.mapsFolder(), "downloads");

        SignedInStart.search(maps, "Fra").findViewById(R.id.start_pause).performClick();
        SignedInStart.awaitStarted(maps, "FR");
        // What the row does for a running download: pause it.
        maps.adapter.setupDownload(maps.getCodesMap().get("FR"));
        SignedInStart.awaitState(maps, "FR", 3);
        long part = new File(downloads, "FR.skm").length();
        assertTrue(part > 0 && part < MapsService.fileSize("FR.skm"));

        MapsService.setSlow(false);
        // The paused row shows its start button again once the list is redrawn.
        View row = AppRun.await(new Callable<View>() {
            @Override
            public View call() {
                View shown = maps.listView.getChildAt(0);
                return shown.findViewById(R.id.start_pause).getVisibility() == View.VISIBLE ? shown : null;
            }
        });
        row.findViewById(R.id.start_pause).performClick();
        SignedInStart.awaitState(maps, "FR", 6);
        List<String> ranges = ReplacementServer.received("/maps/packages/FR.skm");
        assertEquals("bytes=" + part + "-", ranges.get(ranges.size() - 1));
        assertEquals(MapsService.fileSize("FR.skm"), new File(SignedInStart.mapsFolder(), "FR.skm").length());

        MapsService.setSlow(true);
        SignedInStart.search(maps, "Ita").findViewById(R.id.start_pause).performClick();
        SignedInStart.awaitStarted(maps, "IT");
        maps.listView.getChildAt(0).findViewById(R.id.cancel).performClick();
        SignedInStart.awaitState(maps, "IT", 0);
        assertFalse(new File(downloads, "IT.skm").exists());
        assertEquals(1, ReplacementServer.received("/api/geo/zip").size());

        maps.listView.getChildAt(0).findViewById(R.id.start_pause).performClick();
        SignedInStart.awaitStarted(maps, "IT");
        View cancelAll = maps.findViewById(R.id.cancel_all_button);
        assertEquals(View.VISIBLE, cancelAll.getVisibility());
        cancelAll.performClick();
        SignedInStart.awaitState(maps, "IT", 0);
        assertTrue(maps.getActiveDownloads().isEmpty());
        assertEquals(1, maps.getCount());
    }
}
