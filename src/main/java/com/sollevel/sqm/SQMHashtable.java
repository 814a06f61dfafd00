package com.sollevel.sqm;

import java.util.Hashtable;

/**
 * Attribute store of the SQM records. Values are kept as given; records that must escape them
 * for XML override getAttribute.
 */
public class SQMHashtable extends Hashtable<String, String>
{
    private static final long serialVersionUID = 3712418730184761297L;

    /**
     * A null value removes the attribute, so a reused record does not keep an old value; a null
     * key is ignored (Hashtable takes no nulls).
     */
    public void setAttribute(String key, String value)
    {
        if (key == null)
        {
            return;
        }
        if (value == null)
        {
            remove(key);
        }
        else
        {
            put(key, value);
        }
    }

    public String getAttribute(String key)
    {
        return getRawAttribute(key);
    }

    /**
     * The stored value, or null for a missing or null key.
     */
    public String getRawAttribute(String key)
    {
        return key != null ? get(key) : null;
    }
}
