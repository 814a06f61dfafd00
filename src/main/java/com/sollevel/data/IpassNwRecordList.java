package com.sollevel.data;

import java.util.ArrayList;

/**
 * The directory records of one network (SSID and security), best priority first.
 */
public class IpassNwRecordList extends ArrayList<IpassNwRecord>
{
    private static final long serialVersionUID = 1L;

    private boolean mExclusive = false;

    /**
     * True when the user made the network exclusive (connect to it only on request).
     */
    public boolean isExclusive()
    {
        return mExclusive;
    }

    public void setExclusive(boolean exclusive)
    {
        mExclusive = exclusive;
    }
}
