package com.sollevel.osplugin.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.fendatro.smartconnect.Sdk;
import com.fendatro.smartconnect.SolleVel;
import com.sollevel.accumulator.DataAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMLocationEvent;
import com.sollevel.permissions.ISMCPermissionRequestCallback;
import com.sollevel.permissions.ISMCPermissionResponseCallback;
import com.sollevel.permissions.RuntimePermissionData;
import com.sollevel.receiver.OMEventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A location fix reaching the SDK. With the location permission already granted, the app
 * handing the SDK its permission callback starts location updates (RuntimePermissionHelper →
 * LocationHelper, on the Play services stand-in); the device's next fix is broadcast as an
 * OMLocationEvent and kept in the "locationInfo" accumulator. A start within two minutes of a
 * fix rebroadcasts that fix.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationFixTest {

    @Test
    public void fixOfTheDeviceReachesSubscribersAndTheAccumulator() throws Exception {
        Context context = Sdk.start();
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        EventCenter.getInstance().subscribe(OMLocationEvent.class, new OMEventReceiver<OMLocationEvent>() {
            @Override
            public void onEvent(OMLocationEvent event) {
                events.add(event.getLat() + "," + event.getLong() + " " + event.getProvider());
            }
        });
        final BlockingQueue<RuntimePermissionData> requests = new LinkedBlockingQueue<RuntimePermissionData>();
        ISMCPermissionRequestCallback permissionCallback = new ISMCPermissionRequestCallback() {
            @Override
            public void onPermissionRequest(RuntimePermissionData data, ISMCPermissionResponseCallback callback) {
                requests.add(data);
            }
        };
        SolleVel.setPermissionCallback(permissionCallback);

        // The SDK asks the network provider (balanced power) for updates, from its location
        // thread; the device answers with a fix.
        for (int i = 0; i < 3000
                && shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty(); i++) {
            Thread.sleep(10);
        }
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setAccuracy(30f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        assertEquals("52.52,13.405 network", Sdk.next(events));
        OMAccumulator locationInfo = DataAccumulator.getInstance().getAccumulator("locationInfo");
        assertEquals("52.52", locationInfo.getValue("latitude"));
        assertEquals("13.405", locationInfo.getValue("longitude"));
        assertEquals("network", locationInfo.getValue("locationSource"));
        assertTrue("permission already granted, nothing asked", requests.isEmpty());

        // Within two minutes a new start answers at once with the fix held; the device is not asked.
        SolleVel.setPermissionCallback(permissionCallback);
        assertEquals("52.52,13.405 network", Sdk.next(events));

        // Asked without the permission, the SDK waits for it: once the user grants it and the app
        // hands the answer over, it goes on as asked and sends the fix held.
        shadowOf((Application) context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationHelper.getInstance(context).register(true, false);
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SolleVel.onRequestPermissionsResult(100, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("52.52,13.405 network", Sdk.next(events));
    }
}
