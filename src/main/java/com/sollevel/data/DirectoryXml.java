package com.sollevel.data;

import com.sollevel.util.StringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Header of a network directory file: the attributes of its root element, e.g.
 * &lt;NetworkDirectory id="100" version="5" delimiter="." geoRegion="EU"&gt;. The entries are read
 * by IpassDirectoryParser.
 */
public class DirectoryXml extends XmlConfig
{
    private static final String[] NETWORK_DIRECTORY_PATH = { "NetworkDirectory" };
    private static final String XML_EXTENSION = ".xml";

    private String mId;
    private String mFileName;
    private String mVersion;
    private String mDelimiter;
    private String mGeoRegion;

    /**
     * @param dirFileName directory file name from engine.xml, without extension
     */
    public DirectoryXml(String dirFileName)
    {
        mFileName = dirFileName + XML_EXTENSION;
    }

    /**
     * A directory already read, as stored in the database.
     */
    public DirectoryXml(String id, String fileName, String version, String delimiter, String geoRegion)
    {
        mId = id;
        mFileName = fileName;
        mVersion = version;
        mDelimiter = delimiter;
        mGeoRegion = geoRegion;
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        if (xpp.getEventType() == XmlPullParser.START_TAG && isCurrentPath(NETWORK_DIRECTORY_PATH))
        {
            mId = xpp.getAttributeValue(null, "id");
            mVersion = xpp.getAttributeValue(null, "version");
            mDelimiter = xpp.getAttributeValue(null, "delimiter");
            mGeoRegion = xpp.getAttributeValue(null, "geoRegion");
            // only the header is wanted
            return false;
        }
        return true;
    }

    /**
     * True once the header with a directory id has been read.
     */
    @Override
    public boolean isValid()
    {
        return !StringUtil.isNullOrEmpty(mId);
    }

    public String getId()
    {
        return mId;
    }

    /**
     * File name within the profile directory.
     */
    public String getFileName()
    {
        return mFileName;
    }

    public String getVersion()
    {
        return mVersion;
    }

    public String getDelimiter()
    {
        return mDelimiter;
    }

    public String getGeoRegion()
    {
        return mGeoRegion;
    }
}
