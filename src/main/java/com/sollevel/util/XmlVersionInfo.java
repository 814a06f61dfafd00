package com.sollevel.util;

/**
 * Version attributes of a config XML (id, delimiter, version), reported to the update server as
 * one string.
 */
public class XmlVersionInfo
{
    private final String mId;
    private final String mDelimiter;
    private final String mVersion;

    public XmlVersionInfo(String id, String delimiter, String version)
    {
        mId = id;
        mDelimiter = delimiter;
        mVersion = version;
    }

    /**
     * Example: id "12", delimiter ".V", version "3" gives "12.V3".
     */
    public String getString()
    {
        return mId + mDelimiter + mVersion;
    }
}
