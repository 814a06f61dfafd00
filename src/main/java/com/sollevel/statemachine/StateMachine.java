package com.sollevel.statemachine;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;

/**
 * Event driven state machine running on its own looper thread.
 *
 * start() starts the thread, then calls createStates() and initializeTransitionTable() and enters
 * getInitialState(). Events posted with postEvent are queued and handled one at a time on the
 * machine's thread: onEvent sees each event first and may change it or veto it (false = no
 * transition); otherwise the transition is looked up by the event's exact class and the current
 * state, then by an AnyState row. A transition calls onExit on the old state, hands the event's
 * payload and accumulator to the new one, calls its onEnter and starts its timeout, if any.
 * Entering getFinalState() shuts the machine down.
 */
public abstract class StateMachine extends HandlerThread {

    protected Context mContext;
    private final String mTag;
    private volatile Handler mHandler;
    private volatile AbstractState mCurrentState;
    private final Map<Class<?>, Map<AbstractState, AbstractState>> mTransitions =
            new HashMap<Class<?>, Map<AbstractState, AbstractState>>();
    private final Map<Class<?>, AbstractState> mAnyStateTransitions = new HashMap<Class<?>, AbstractState>();
    private final Map<AbstractState, Integer> mStateTimeouts = new HashMap<AbstractState, Integer>();
    /**
     * Timeout of the current state; only touched on the machine's thread.
     */
    private Runnable mTimeoutRunnable;

    /**
     * Creates no state: subclasses' fields are not initialized yet. That happens in start().
     */
    protected StateMachine(Context context, String name, String tag) {
        super(name);
        mContext = context;
        mTag = tag;
    }

    protected abstract void createStates();

    protected abstract void initializeTransitionTable();

    public abstract AbstractState getInitialState();

    /**
     * May return null when the machine has no final state.
     */
    public abstract AbstractState getFinalState();

    /**
     * Sees every event first, on the machine's thread. Returning false drops the event.
     */
    protected abstract boolean onEvent(StateMachineEvent event);

    /**
     * Starts the thread, builds the states and the transition table and enters the initial state
     * (its onEnter runs on the machine's thread, before any event posted afterwards).
     */
    @Override
    public void start() {
        super.start();
        mHandler = new Handler(getLooper());
        createStates();
        initializeTransitionTable();
        final AbstractState initialState = getInitialState();
        mCurrentState = initialState;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                enterState(initialState, null);
            }
        });
    }

    /**
     * Stops the looper; queued events and timeouts are dropped.
     */
    public void shutdown() {
        quit();
    }

    /**
     * A row whose from state is an AnyState applies when the current state has no row of its own.
     */
    protected void addTransition(Class<? extends StateMachineEvent> eventClass, AbstractState from,
            AbstractState to) {
        synchronized (mTransitions) {
            if (from instanceof AnyState) {
                mAnyStateTransitions.put(eventClass, to);
            } else {
                Map<AbstractState, AbstractState> rows = mTransitions.get(eventClass);
                if (rows == null) {
                    rows = new HashMap<AbstractState, AbstractState>();
                    mTransitions.put(eventClass, rows);
                }
                rows.put(from, to);
            }
        }
    }

    /**
     * After the state has been entered for the given number of seconds (0 = none), its onTimeout
     * is called if it is still current. Replaces an earlier value; takes effect on the next entry.
     */
    protected void setStateTimeout(AbstractState state, int seconds) {
        synchronized (mStateTimeouts) {
            mStateTimeouts.put(state, seconds);
        }
    }

    /**
     * Queues the event for the machine's thread. Safe from any thread.
     */
    public void postEvent(StateMachineEvent event) {
        postEvent(event, 0);
    }

    public void postEvent(final StateMachineEvent event, int delayMs) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleEvent(event);
            }
        }, delayMs);
    }

    /**
     * Runs the runnable on the machine's thread.
     */
    public void execute(Runnable runnable) {
        mHandler.post(runnable);
    }

    public AbstractState getCurrentState() {
        return mCurrentState;
    }

    private void handleEvent(StateMachineEvent event) {
        if (!onEvent(event)) {
            return;
        }
        AbstractState from = mCurrentState;
        AbstractState to;
        synchronized (mTransitions) {
            Map<AbstractState, AbstractState> rows = mTransitions.get(event.getClass());
            to = (rows != null) ? rows.get(from) : null;
            if (to == null) {
                to = mAnyStateTransitions.get(event.getClass());
            }
        }
        if (to == null) {
            return;
        }
        from.onExit();
        if (mTimeoutRunnable != null) {
            mHandler.removeCallbacks(mTimeoutRunnable);
            mTimeoutRunnable = null;
        }
        enterState(to, event);
    }

    private void enterState(final AbstractState state, StateMachineEvent event) {
        if (event != null) {
            state.setEventData(event.getPayload(), event.getAccumulator());
        } else {
            state.setEventData(null, null);
        }
        mCurrentState = state;
        state.onEnter();

        Integer seconds;
        synchronized (mStateTimeouts) {
            seconds = mStateTimeouts.get(state);
        }
        if (seconds != null && seconds > 0) {
            mTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mTimeoutRunnable == this && mCurrentState == state) {
                        mTimeoutRunnable = null;
                        state.onTimeout();
                    }
                }
            };
            mHandler.postDelayed(mTimeoutRunnable, seconds * 1000L);
        }
        if (state == getFinalState()) {
            shutdown();
        }
    }

    @Override
    public String toString() {
        return mTag + "(" + getName() + ")";
    }
}
