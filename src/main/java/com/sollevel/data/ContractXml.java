package com.sollevel.data;

import com.sollevel.util.Constants;
import com.sollevel.util.StringUtil;
import com.sollevel.util.XmlVersionInfo;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads Contract.xml of the profile: the contract's id and version, reported to the update server,
 * and the preferred access rate:
 * <pre>
 * &lt;Contract id="1001" delimiter=".V" version="2"&gt;
 *   &lt;PreferredRate&gt;Volume&lt;/PreferredRate&gt;
 * &lt;/Contract&gt;
 * </pre>
 * The contract id ("1001.V2") is set only when id, delimiter and version are all given; the
 * preferred rate only when it names a known rate type (Time or Volume, any case).
 */
public class ContractXml extends XmlConfig
{
    private static final String TAG = "OM.ContractXml";

    private static final OMFilename FILENAME = new OMFilename("Contract", "XML");

    private static final String[] CONTRACT_PATH = {"Contract"};
    private static final String[] PREFERRED_RATE_PATH = {"Contract", "PreferredRate"};

    public interface IContractXmlMgr
    {
        void setContractId(String id);

        void setPreferedRateSelectionType(Constants.EnumAccessRateType type);
    }

    private final String mConfigPath;
    private final IContractXmlMgr mMgr;

    public ContractXml(String configPath, IContractXmlMgr mgr)
    {
        mConfigPath = configPath;
        mMgr = mgr;
    }

    /**
     * Reads the file from the config directory. A missing or unreadable file sets nothing.
     */
    public void load()
    {
        readFile(mConfigPath, FILENAME, TAG);
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        switch (xpp.getEventType())
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(CONTRACT_PATH))
                {
                    String id = xpp.getAttributeValue(null, "id");
                    String delimiter = xpp.getAttributeValue(null, "delimiter");
                    String version = xpp.getAttributeValue(null, "version");
                    if (!StringUtil.isNullOrEmpty(id) && !StringUtil.isNullOrEmpty(delimiter)
                            && !StringUtil.isNullOrEmpty(version))
                    {
                        mMgr.setContractId(new XmlVersionInfo(id, delimiter, version).getString());
                    }
                }
                break;

            case XmlPullParser.END_TAG:
                if (isCurrentPath(PREFERRED_RATE_PATH))
                {
                    Constants.EnumAccessRateType type = RateMapXml.toRateType(getText());
                    if (type != null)
                    {
                        mMgr.setPreferedRateSelectionType(type);
                    }
                }
                break;

            default:
                break;
        }
        return true;
    }
}
