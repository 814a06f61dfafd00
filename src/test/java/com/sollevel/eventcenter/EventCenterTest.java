/*
 * Tests the EventCenter singleton. broadcast hands an event to a worker thread, which calls only
 * the receivers registered for the event's exact class. broadcastOnMainThread delivers on the main
 * looper instead. A receiver may also unsubscribe itself from inside onEvent. drainWorker serves
 * as a barrier: it broadcasts a Marker whose one-shot receiver releases a latch, so earlier
 * broadcasts have been delivered once the latch opens. Both tests share the singleton, so
 * receivers are removed before each test ends.
 */
package com.sollevel.eventcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollevel.events.OMEvent;
import com.sollevel.receiver.OMEventReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventCenterTest {

    static class Ping extends OMEvent {
    }

    /**
     * A subclass of Ping, used to show that a Ping receiver does not get events of a subclass.
     */
    static class LoudPing extends Ping {
    }

    static class Recorder extends OMEventReceiver<Ping> {
        /**
         * These lists are written on the worker or main thread and read on the test thread, which
         * is why copy-on-write lists are used.
         */
        final List<Ping> events = new CopyOnWriteArrayList<Ping>();
        final List<Thread> threads = new CopyOnWriteArrayList<Thread>();
        boolean unsubscribeOnFirst;

        @Override
        public void onEvent(Ping event) {
            events.add(event);
            threads.add(Thread.currentThread());
            if (unsubscribeOnFirst) {
                EventCenter.getInstance().unsubscribe(this);
            }
        }
    }

    /** Waits until the worker thread has delivered everything broadcast before. */
    private static void drainWorker() throws InterruptedException {
        // drainWorker relies on the worker delivering events in the order they were broadcast.
        final CountDownLatch done = new CountDownLatch(1);
        EventCenter center = EventCenter.getInstance();
        center.subscribe(Marker.class, new OMEventReceiver<Marker>() {
            @Override
            public void onEvent(Marker event) {
                EventCenter.getInstance().unsubscribe(this);
                done.countDown();
            }
        });
        center.broadcast(new Marker());
        // The five-second limit fails the test instead of letting it hang when delivery stops.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    static class Marker extends OMEvent {
    }

    @Test
    public void deliversByExactClassOnWorkerOrMainThread() throws InterruptedException {
        EventCenter center = EventCenter.getInstance();
        center.initialize(RuntimeEnvironment.getApplication());
        Recorder recorder = new Recorder();
        center.subscribe(Ping.class, recorder);

        Ping ping = new Ping();
        center.broadcast(ping);
        center.broadcast(new LoudPing());
        drainWorker();
        // Only the plain Ping arrives: the LoudPing is not delivered to a receiver registered for
        // Ping.
        assertEquals(1, recorder.events.size());
        assertSame(ping, recorder.events.get(0));
        assertNotSame(Looper.getMainLooper().getThread(), recorder.threads.get(0));

        center.broadcastOnMainThread(new Ping());
        // The main looper runs posted work only when idled, so the delivery happens here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, recorder.events.size());
        assertSame(Looper.getMainLooper().getThread(), recorder.threads.get(1));
        center.unsubscribe(recorder);
    }

    @Test
    public void receiverMayUnsubscribeInsideItsCallback() throws InterruptedException {
        EventCenter center = EventCenter.getInstance();
        center.initialize(RuntimeEnvironment.getApplication());
        // Unsubscribing null must be accepted without an error.
        center.unsubscribe(null);
        Recorder recorder = new Recorder();
        recorder.unsubscribeOnFirst = true;
        center.subscribe(Ping.class, recorder);

        center.broadcast(new Ping());
        center.broadcast(new Ping());
        drainWorker();
        // The second Ping is not delivered, because the receiver removed itself while handling the
        // first one.
        assertEquals(1, recorder.events.size());

        // Subscribing again after removing itself works. The flag is still set, so the receiver
        // removes itself again on the next Ping.
        center.subscribe(Ping.class, recorder);
        center.broadcast(new Ping());
        drainWorker();
        assertEquals(2, recorder.events.size());
    }
}
