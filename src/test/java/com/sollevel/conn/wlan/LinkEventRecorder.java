package com.sollevel.conn.wlan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollevel.conn.wlan.events.WifiLinkEvent;
import com.sollevel.conn.wlan.payload.WifiLinkPayload;
import com.sollevel.networksvc.SdkHarness;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stands in for the connection engine: records each link event as "EventClass SSID security".
 */
class LinkEventRecorder implements WifiStateMachine.IWifiSMNotification {

    private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();

    @Override
    public void onWifiNotification(WifiLinkEvent event) {
        WiFiNetwork network = ((WifiLinkPayload) event.getPayload()).getWifiNetwork();
        mEvents.add(event.getClass().getSimpleName() + " " + network.mSsid + " " + network.mSecurity);
    }

    List<String> next(int count) throws InterruptedException {
        List<String> events = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            events.add(SdkHarness.next(mEvents));
        }
        return events;
    }

    /** Platform broadcasts are delivered on the main looper; none is pending after this. */
    boolean isEmptyWhenIdle() {
        shadowOf(Looper.getMainLooper()).idle();
        return mEvents.isEmpty();
    }
}
