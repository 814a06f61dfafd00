/*
 * An IntentService that downloads hotspots for one country. Each queued intent carries a "Country"
 * extra, which is passed, with this service as context, to QueryRequests.queryHotspotsForCountry.
 */
package nornetia.com.wonderfi.Services;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import nornetia.com.wonderfi.Network.QueryRequests;

public class DownloadHotspotsService extends IntentService {

    public DownloadHotspotsService() {
        super("DownloadHotspotsService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // The country is declared final so that the anonymous Runnable below can capture it.
        final String country = intent.getStringExtra("Country");
        Runnable run = new Runnable() {
            @Override
            public void run() {
                QueryRequests.queryHotspotsForCountry(DownloadHotspotsService.this,country);
            }
        };
        // The query runs on the service's worker thread, so onHandleIntent returns once the
        // download finishes.
        run.run();
    }

}
