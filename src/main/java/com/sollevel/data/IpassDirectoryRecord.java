package com.sollevel.data;

/**
 * One directory of the profile, as listed in the engine configuration.
 */
public class IpassDirectoryRecord
{
    private final String mDirectoryId;
    private final String mDirFileName;
    private final String mAuthFormat;
    private final boolean mUsidEnabled;
    private final boolean mForcedAutoConnect;
    private final EngineXml.DirectoryACValues mDirAutoConnect;

    /**
     * @param directoryId       directory id, e.g. "-108"
     * @param dirFileName       name of the directory file in the profile folder
     * @param authFormat        auth format of the directory; empty means the account's format
     * @param geoRegion         geographic region of the directory (not kept)
     * @param icon              icon of the directory's networks (not kept)
     * @param usidEnabled       whether the unique session id goes into the user name
     * @param name              display name of the directory (not kept)
     * @param forcedAutoConnect whether the directory's networks are auto-connected whatever the
     *                          user's setting
     * @param dirAutoConnect    the directory's auto-connect setting
     */
    public IpassDirectoryRecord(String directoryId, String dirFileName, String authFormat, String geoRegion,
            String icon, boolean usidEnabled, String name, boolean forcedAutoConnect,
            EngineXml.DirectoryACValues dirAutoConnect)
    {
        mDirectoryId = directoryId;
        mDirFileName = dirFileName;
        mAuthFormat = authFormat;
        mUsidEnabled = usidEnabled;
        mForcedAutoConnect = forcedAutoConnect;
        mDirAutoConnect = dirAutoConnect;
    }

    public String getDirectoryId()
    {
        return mDirectoryId;
    }

    public String getDirFileName()
    {
        return mDirFileName;
    }

    public String getAuthFormat()
    {
        return mAuthFormat;
    }

    public boolean isUsidEnabled()
    {
        return mUsidEnabled;
    }

    public boolean getForcedAutoConnect()
    {
        return mForcedAutoConnect;
    }

    public EngineXml.DirectoryACValues getDirAutoConnect()
    {
        return mDirAutoConnect;
    }
}
