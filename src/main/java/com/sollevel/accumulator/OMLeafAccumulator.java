package com.sollevel.accumulator;

/**
 * A name/value pair of an accumulator. The value may be null.
 */
public class OMLeafAccumulator extends AbstractAccumulator {

    private final String mValue;

    public OMLeafAccumulator(String name, String value) {
        super(name);
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    void appendJsonValue(StringBuilder sb) {
        sb.append(quote(mValue));
    }

    @Override
    public OMLeafAccumulator clone() {
        return this; // immutable
    }
}
