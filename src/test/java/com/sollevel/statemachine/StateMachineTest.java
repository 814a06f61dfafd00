/*
 * Drives a small two-state machine through its public posting API to check event dispatch, the
 * onEvent veto, the any-state fallback row, the hand-off of payload and accumulator to the entered
 * state, and per-state timeouts. Each test starts a fresh Machine. Events run on the machine's own
 * thread, so every assertion comes after drain(), which queues a latch-counting runnable behind
 * the posted events and blocks until it runs. Timeouts are driven by advancing Robolectric's
 * shadow system clock, then draining again before onTimeout calls are counted.
 */
package com.sollevel.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sollevel.accumulator.OMAccumulator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {

    static class Go extends StateMachineEvent {
        Go(OMPayload payload) {
            super("Go");
            mPayload = payload;
        }
    }

    /** A subclass of a mapped event: exact-class lookup must not take Go's row for it. */
    static class GoFurther extends Go {
        GoFurther() {
            super(null);
        }
    }

    static class Reset extends StateMachineEvent {
        Reset() {
            super("Reset");
        }
    }

    static class Vetoed extends StateMachineEvent {
        Vetoed() {
            super("Vetoed");
        }
    }

    /**
     * Counts onTimeout calls, so the timeout test can tell whether the busy state's timer fired
     * and how often.
     */
    static class TestState extends AbstractState {
        int timeouts;
        TestState(String name, StateMachine owner) {
            super(name, owner);
        }
        @Override
        public void onTimeout() {
            timeouts++;
        }
    }

    /**
     * Go and Vetoed both lead from Idle to Busy, and Reset leads from any state to Idle; Busy gets
     * a timeout of 5, which the test treats as seconds (4 s gives no call, 6 s gives one).
     */
    static class Machine extends StateMachine {
        TestState idle, busy;
        AnyState any;

        Machine() {
            super(RuntimeEnvironment.getApplication(), "TestMachine", "TestMachine");
        }
        @Override
        protected void createStates() {
            idle = new TestState("Idle", this);
            busy = new TestState("Busy", this);
            any = new AnyState(this);
        }
        @Override
        protected void initializeTransitionTable() {
            addTransition(Go.class, idle, busy);
            addTransition(Vetoed.class, idle, busy);
            // Reset has only this any-state row, so this row is what moves Busy back to Idle in
            // both tests.
            addTransition(Reset.class, any, idle);
            setStateTimeout(busy, 5);
        }
        @Override
        public AbstractState getInitialState() {
            return idle;
        }
        @Override
        public AbstractState getFinalState() {
            return null;
        }
        @Override
        protected boolean onEvent(StateMachineEvent event) {
            // Returning false for Vetoed keeps the first test in Idle, although a Vetoed row from
            // Idle to Busy exists.
            return !(event instanceof Vetoed);
        }

        /** Waits until everything queued before this call has run on the machine's thread. */
        void drain() throws InterruptedException {
            final CountDownLatch done = new CountDownLatch(1);
            execute(new Runnable() {
                @Override
                public void run() {
                    done.countDown();
                }
            });
            // The five-second bound turns a hung machine thread into a failed assertion instead of
            // a test that blocks forever.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    private Machine machine;

    @Before
    public void startMachine() throws InterruptedException {
        machine = new Machine();
        machine.start();
        // Draining after start lets the machine enter its initial state before any test posts
        // events.
        machine.drain();
    }

    @After
    public void stopMachine() {
        machine.shutdown();
    }

    @Test
    public void transitionsByExactClassWithVetoAndAnyStateFallback() throws InterruptedException {
        machine.postEvent(new Vetoed());
        // GoFurther subclasses Go but has no row of its own, so exact-class lookup ignores it;
        // together with the veto, this is why Idle is still current.
        machine.postEvent(new GoFurther());
        machine.drain();
        assertSame(machine.idle, machine.getCurrentState());

        OMPayload payload = new OMPayload() {
        };
        Go go = new Go(payload);
        OMAccumulator accumulator = new OMAccumulator("ConnectionInfo");
        go.setAccumulator(accumulator);
        machine.postEvent(go);
        machine.drain();
        assertSame(machine.busy, machine.getCurrentState());
        // The payload and the accumulator set on the event must reach the entered state as the
        // very same objects.
        assertSame(payload, machine.busy.getPayload());
        assertSame(accumulator, machine.busy.getAccumulator());

        machine.postEvent(new Reset());
        machine.drain();
        assertSame(machine.idle, machine.getCurrentState());
    }

    @Test
    public void stateTimeoutCallsOnTimeoutWithoutTransition() throws InterruptedException {
        machine.postEvent(new Go(null));
        machine.drain();
        // Four seconds is under the five-second timeout, so no call yet; two more make six and
        // cross it once.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        machine.drain();
        assertEquals(0, machine.busy.timeouts);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        machine.drain();
        assertEquals(1, machine.busy.timeouts);
        // A timeout only calls onTimeout, and the machine stays in Busy.
        assertSame(machine.busy, machine.getCurrentState());

        // leaving the state cancels its timeout
        machine.postEvent(new Reset());
        // Entering Busy again and leaving it starts a fresh timer and then cancels it, so ten
        // seconds later the count must still be one.
        machine.postEvent(new Go(null));
        machine.drain();
        machine.postEvent(new Reset());
        machine.drain();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        machine.drain();
        assertEquals(1, machine.busy.timeouts);
    }
}
