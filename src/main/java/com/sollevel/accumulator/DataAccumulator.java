package com.sollevel.accumulator;

import android.content.Context;

import com.sollevel.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide store of named accumulators ("ConnectionInfo", "locationInfo").
 */
public class DataAccumulator {

    private static final String TAG = "OM.DataAccumulator";
    private static DataAccumulator sInstance;

    private final Map<String, OMAccumulator> mAccumulators = new HashMap<String, OMAccumulator>();

    private DataAccumulator() {
    }

    public static synchronized DataAccumulator getInstance() {
        if (sInstance == null) {
            sInstance = new DataAccumulator();
        }
        return sInstance;
    }

    /**
     * The named accumulator, or null.
     */
    public synchronized OMAccumulator getAccumulator(String name) {
        return mAccumulators.get(name);
    }

    public synchronized void replaceAccumulator(String name, OMAccumulator accumulator) {
        mAccumulators.put(name, accumulator);
    }

    /**
     * Writes a finished record, as JSON, to the SDK log at debug level (it holds the user name).
     * Does nothing for null.
     */
    public void serializeAccumulator(Context context, OMAccumulator accumulator) {
        if (accumulator != null) {
            Log.d(TAG, "serialized ", accumulator.getName(), ": ", accumulator.toString());
        }
    }
}
