/*
 * Abstract base for cell information records that adds a registration flag to Record, while
 * subclasses supply build and getJSONObject.
 */
package com.sollevel.demeter.record;

import org.json.JSONObject;

public abstract class BaseCellInfoRecord extends Record {
    protected boolean mIsRegistered;

    static public abstract class Builder extends Record.Builder {
        /**
         * Defaults to false, so a cell counts as unregistered unless addRegValue(true) is called.
         */
        private boolean registered = false;

        /**
         * Package-private, so only builders in this package can extend it.
         */
        Builder() {}

        @Override
        public abstract Record build();

        public Builder addRegValue(boolean regValue) {
            this.registered = regValue;
            return this;
        }
    }

    public BaseCellInfoRecord(Builder builder) {
        super(builder);
        mIsRegistered = builder.registered;
    }

    @Override
    public abstract JSONObject getJSONObject();
}
