/*
 * Checks how the SDK asks for runtime permissions and how the usage tracker judges its own state.
 * The first test starts the SDK, records the location request the SDK sends to the app's callback,
 * grants the permission and returns the answer, then feeds the device a GPS fix until a location
 * event comes through. The second test uses the SDK that the first one started and steps the
 * app-ops mode and the phone-state permission through each tracker state. Results from the SDK's
 * threads travel to the tests through blocking queues.
 */
package com.fendatro.smartconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.permissions.ISMCPermissionRequestCallback;
import com.sollevel.permissions.ISMCPermissionResponseCallback;
import com.sollevel.permissions.RuntimePermissionData;
import com.sollevel.receiver.OMEventReceiver;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

// The SDK's singletons keep the first context they get, so the test that starts the SDK runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class SolleVelPermissionsTest {

    @Test
    public void permissionCallbackGetsTheLocationRequestAndItsAnswerStartsLocationUpdates() throws Exception {
        Context context = Sdk.start();
        final BlockingQueue<RuntimePermissionData> requests = new LinkedBlockingQueue<RuntimePermissionData>();
        final BlockingQueue<String> locations = new LinkedBlockingQueue<String>();
        EventCenter.getInstance().subscribe(OMLocationEvent.class, new OMEventReceiver<OMLocationEvent>() {
            @Override
            public void onEvent(OMLocationEvent event) {
                // Latitude and longitude are joined with a comma, so the fix below must arrive as
                // "48.85,2.35".
                locations.add(event.getLat() + "," + event.getLong());
            }
        });

        // Without the location permission the SDK asks the app for it.
        SolleVel.setPermissionCallback(new ISMCPermissionRequestCallback() {
            @Override
            public void onPermissionRequest(RuntimePermissionData data, ISMCPermissionResponseCallback responseCallback) {
                requests.add(data);
            }
        });
        // The request is only delivered once the main looper runs, which Sdk.next does while it
        // waits.
        RuntimePermissionData request = Sdk.next(requests);
        // The SDK asks for fine location alone under code 100, and the answer below has to carry
        // back that same code.
        assertEquals(100, request.getRequestCode());
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.getPermissions());

        // The user grants it; the app hands the answer back and the SDK starts taking locations.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The granted permission is set on the shadow first, so the SDK's own check agrees with
        // the result it is handed.
        SolleVel.onRequestPermissionsResult(100, request.getPermissions(),
                new int[] {PackageManager.PERMISSION_GRANTED});
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Sends the fix again every 10 ms, up to 1500 times, until an event has been recorded, so
        // it does not matter whether the first fix comes before or after location updates begin.
        for (int i = 0; i < 1500 && locations.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(locationManager).simulateLocation(location);
        }
        assertEquals("48.85,2.35", Sdk.next(locations));
    }

    @Test
    public void usageTrackingNeedsUsageAccessAndThePhoneStatePermission() {
        // Name order puts this test after the one that starts the SDK, which is why it does not
        // start the SDK itself.
        Application context = RuntimeEnvironment.getApplication();
        SMCUsageTracker tracker = SolleVel.getUsageTracker();
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

        // With usage access ignored, that is the first missing piece reported, even though phone
        // state is also missing.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        assertEquals(EnumUsageTrackingState.USAGE_PERMISSION_REQUIRED, tracker.getUsageTrackingState(context));
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Once usage access is allowed, the missing phone-state permission becomes the reported
        // state.
        assertEquals(EnumUsageTrackingState.PHONE_STATE_PERMISSION_REQUIRED, tracker.getUsageTrackingState(context));
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Only with both in place does the tracker report ENABLED.
        assertEquals(EnumUsageTrackingState.ENABLED, tracker.getUsageTrackingState(context));
    }
}
