package com.sollevel.accumulator;

import org.json.JSONObject;

/**
 * Named element of an accumulator tree: either a node ({@link OMAccumulator}) or a name/value
 * leaf ({@link OMLeafAccumulator}).
 */
public abstract class AbstractAccumulator {

    private final String mName;

    protected AbstractAccumulator(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * Appends this element's value as JSON (an object for a node, a string or null for a leaf).
     */
    abstract void appendJsonValue(StringBuilder sb);

    /**
     * Deep copy.
     */
    @Override
    public abstract AbstractAccumulator clone();

    static String quote(String text) {
        return text == null ? "null" : JSONObject.quote(text);
    }
}
