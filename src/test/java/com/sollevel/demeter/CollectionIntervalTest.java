package com.sollevel.demeter;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.sollevel.conn.Platform;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMDemeterPerceptronEvent;
import com.sollevel.receiver.OMEventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Demeter's perceptron controller (started by DemeterManager) sets the collection interval of each
 * processed scan from the battery and from the overlap of the scan with the networks seen before.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionIntervalTest {

    /** A first scan (no overlap) gives about 5 minutes, the same scan again (full overlap) a day. */
    @Test
    public void repeatedScanLengthensTheCollectionInterval() throws Exception {
        Context context = Platform.start();
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        final List<Double> intervals = Collections.synchronizedList(new ArrayList<Double>());
        EventCenter.getInstance().subscribe(OMDemeterPerceptronEvent.class,
                new OMEventReceiver<OMDemeterPerceptronEvent>() {
                    @Override
                    public void onEvent(OMDemeterPerceptronEvent event) {
                        intervals.add(event.getFrequency());
                    }
                });
        Platform.scan(context, "Cafe", "[ESS]");
        awaitCount(intervals, 1);
        Platform.scan(context, "Cafe", "[ESS]");
        awaitCount(intervals, 2);
        assertTrue(intervals.toString(), intervals.get(0) < 600);
        assertTrue(intervals.toString(), intervals.get(1) >= 86400);
    }

    private static void awaitCount(final List<Double> intervals, final int count) throws Exception {
        Platform.waitUntil(new Platform.Condition() {
            @Override
            public boolean holds() {
                return intervals.size() >= count;
            }
        });
    }
}
