package com.sollevel.data;

import com.sollevel.util.Constants;
import com.sollevel.util.StringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads RateMap.xml of the profile, the NAI routing prefix and suffix for each access rate:
 * <pre>
 * &lt;RateMap&gt;
 *   &lt;Rate type="Time" prefix="T" suffix=""/&gt;
 *   &lt;Rate type="Volume" prefix="V" suffix=""/&gt;
 * &lt;/RateMap&gt;
 * </pre>
 * Each Rate with a known type (Time or Volume, any case) is handed to the manager.
 */
public class RateMapXml extends XmlConfig
{
    private static final String TAG = "OM.RateMapXml";

    private static final OMFilename FILENAME = new OMFilename("RateMap", "XML");

    private static final String[] RATE_PATH = {"RateMap", "Rate"};

    public interface IRateMapXmlMgr
    {
        void addRateMap(Constants.EnumAccessRateType selector, String prefix, String suffix);
    }

    private final String mConfigPath;
    private final IRateMapXmlMgr mMgr;

    public RateMapXml(String configPath, IRateMapXmlMgr mgr)
    {
        mConfigPath = configPath;
        mMgr = mgr;
    }

    /**
     * Reads the file from the config directory. A missing or unreadable file adds nothing.
     */
    public void load()
    {
        readFile(mConfigPath, FILENAME, TAG);
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        if (xpp.getEventType() == XmlPullParser.START_TAG && isCurrentPath(RATE_PATH))
        {
            Constants.EnumAccessRateType type = toRateType(xpp.getAttributeValue(null, "type"));
            if (type != null)
            {
                mMgr.addRateMap(type,
                        StringUtil.null2Empty(xpp.getAttributeValue(null, "prefix")),
                        StringUtil.null2Empty(xpp.getAttributeValue(null, "suffix")));
            }
        }
        return true;
    }

    /**
     * The rate type named by the text (any case), or null for an unknown name.
     */
    static Constants.EnumAccessRateType toRateType(String name)
    {
        if (name != null)
        {
            for (Constants.EnumAccessRateType type : Constants.EnumAccessRateType.values())
            {
                if (type.name().equalsIgnoreCase(name.trim()))
                {
                    return type;
                }
            }
        }
        return null;
    }
}
