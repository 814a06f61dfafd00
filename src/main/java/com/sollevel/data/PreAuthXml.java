/*
 * Reads the pre-authentication configuration XML into two lookup tables: conditions keyed by their
 * id attribute, and networks keyed by their name attribute, each network holding its actions in
 * document order. processXml reacts to start and end tags. It uses mPreAuthNetwork and mAction as
 * cursors on the element being built, so Action, Execute and PassCriteria data lands on the most
 * recently opened Network and Action. Version info from the root PreAuth tag is turned into a
 * query fragment by the static getVersion, which parses a fresh instance from one file location.
 * getPreAuthNetwork and getPreAuthCondition read the tables after parsing.
 */
package com.sollevel.data;

import android.content.Context;

import com.sollevel.preauth.data.PreAuthAction;
import com.sollevel.preauth.data.PreAuthCondition;
import com.sollevel.preauth.data.PreAuthNetwork;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.XmlVersionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** @brief   Parses Network ID PreAuth Configuration XML
 */
public class PreAuthXml extends XmlConfig
{
    private static final String TAG = "OM.PreAuthXml";
    /**
     * File name and extension handed to Config.findConfigFile when getVersion searches for the
     * configuration.
     */
    public static final OMFilename PREAUTH_CONFIG_FILENAME = new OMFilename("PreAuthV2", "XML");

    String[] PREAUTH_CONDITION_PATH      = {"PreAuth", "Conditions", "Condition"};
    /**
     * Element path whose end tag carries the pass-criteria text of the current action; processXml
     * compares it through isCurrentPath.
     */
    String[] PREAUTH_PASS_CRITERIA_PATH   = {"PreAuth", "Network", "Actions", "Action", "PassCriteria"};

    /**
     * Stays null unless the root tag carries non-empty id, delimiter and version attributes, in
     * which case getVersion returns an empty string.
     */
    XmlVersionInfo mVersionInfo;//for PreAuth

    PreAuthCondition mCondition;//place holder for one condition.
    HashMap<String, PreAuthCondition> mPreAuthConditions;//for storing conditions

    HashMap<String, PreAuthNetwork> mPreAuthNetworks;//for storing pa networks

    /**
     * Action currently being filled; Execute attributes and PassCriteria text are written here, so
     * an Action start tag must come before them.
     */
    PreAuthAction mAction;
    PreAuthNetwork mPreAuthNetwork; //place holder for one pre-auth Network

    public PreAuthXml()
    {
        mVersionInfo = null;
        mCondition = null;
        mPreAuthConditions = new HashMap<String, PreAuthCondition>();
        mPreAuthNetworks = new HashMap<String, PreAuthNetwork>();

        mAction = null;
        mPreAuthNetwork = null;
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String tag = parser.getName();
        switch (parser.getEventType())
        {
        case XmlPullParser.START_TAG:
            if (tag.equals("PreAuth"))
            {
                parseVersionInfo(parser);
            }
            else if (tag.equals("Condition"))
            {
                // Each attribute is read with an empty namespace and passed through null2Empty
                // before storing. A later Condition with the same id replaces the earlier one in
                // the map.
                mCondition = new PreAuthCondition();
                mCondition.id          = StringUtil.null2Empty(parser.getAttributeValue("", "id"));
                mCondition.state       = StringUtil.null2Empty(parser.getAttributeValue("", "state"));
                mCondition.type        = StringUtil.null2Empty(parser.getAttributeValue("", "type"));
                mCondition.value       = StringUtil.null2Empty(parser.getAttributeValue("", "value"));
                mCondition.path        = StringUtil.null2Empty(parser.getAttributeValue("", "path"));
                mPreAuthConditions.put(mCondition.id, mCondition);
            }
            else if (tag.equals("Network"))
            {
                // The network is not stored yet. It enters mPreAuthNetworks only when an Action
                // start tag is seen, so a Network element with no Action is never retrievable by
                // name.
                mPreAuthNetwork = new PreAuthNetwork();
                mPreAuthNetwork.networkName = StringUtil.null2Empty(parser.getAttributeValue("", "name"));
                mPreAuthNetwork.matchType   = StringUtil.null2Empty(parser.getAttributeValue("", "matchType"));
                // Only a case-insensitive "yes" turns redirect-following on; see getBoolean.
                mPreAuthNetwork.followHTMLRedirect = getBoolean(StringUtil.null2Empty(parser.getAttributeValue("", "followHTMLRedirect")));
                mPreAuthNetwork.userAgent = StringUtil.null2Empty(parser.getAttributeValue("", "userAgent"));
            }
            else if (tag.equals("Action"))
            {
                mAction = new PreAuthAction();
                // Relies on a Network start tag having appeared earlier; actions are appended in
                // document order. The put repeats under the same name for each action, but a
                // second Network with the same name replaces the first entry.
                mPreAuthNetwork.actions.add(mAction);
                mPreAuthNetworks.put(mPreAuthNetwork.networkName, mPreAuthNetwork);
            }
            else if (tag.compareTo("Execute") == 0)
            {
                // Fills the execute member of the most recently started Action.
                mAction.execute.command = StringUtil.null2Empty(parser.getAttributeValue("", "command"));
                mAction.execute.value = StringUtil.null2Empty(parser.getAttributeValue("", "value"));
                mAction.execute.nextCommand = StringUtil.null2Empty(parser.getAttributeValue("", "nextCommand"));
            }
            break;

        case XmlPullParser.END_TAG:
            // The pass-criteria text is read at the element's end tag rather than on START_TAG.
            if (isCurrentPath(PREAUTH_PASS_CRITERIA_PATH))
                mAction.passCriteria = StringUtil.null2Empty(getText());
            break;

        default:
            break;
        }
        // Returns true for every event, including the ones it ignores.
        return true;
    }

    public void parseVersionInfo(XmlPullParser parser)
    {
        // Version info is kept only when all three attributes are non-empty; otherwise any earlier
        // value is left unchanged.
        String id = parser.getAttributeValue(null, "id");
        String delimiter = parser.getAttributeValue(null, "delimiter");
        String version = parser.getAttributeValue(null, "version");
        if (!StringUtil.isNullOrEmpty(id) && !StringUtil.isNullOrEmpty(delimiter) && !StringUtil.isNullOrEmpty(version))
        {
            mVersionInfo = new XmlVersionInfo(id, delimiter, version);
        }
    }

    /**
     * Returns null when nothing has been parsed or when no network has exactly this name; the size
     * check does not change the result.
     */
    public PreAuthNetwork getPreAuthNetwork(String networkName)
    {
        PreAuthNetwork preAuthNetwork = null;

        if (mPreAuthNetworks.size() > 0)
        {
            preAuthNetwork = mPreAuthNetworks.get(networkName);
        }

      return preAuthNetwork;
    }

    /**
     * Same lookup rule as getPreAuthNetwork, keyed by the condition's id attribute.
     */
    public PreAuthCondition getPreAuthCondition(String conditionId)
    {
        PreAuthCondition preAuthCondition = null;

        if (mPreAuthConditions.size() > 0)
        {
            preAuthCondition = mPreAuthConditions.get(conditionId);
        }

      return preAuthCondition;
    }

    /**
     * Maps the followHTMLRedirect attribute: "Yes", "yes" or "YES" give true, and any other text,
     * such as "true" or "1", gives false.
     */
    private boolean getBoolean(String val)
    {
        boolean followHtmlRedirect = false;
        if (!StringUtil.isNullOrEmpty(val))
        {
            if (val.equalsIgnoreCase("Yes"))
                followHtmlRedirect = true;
        }
        return followHtmlRedirect;
    }

    private static final String HTTP_PARAM_PREAUTH = "&preauth=";
    /**
     * Builds a throwaway instance, looks for the file only in the given location, and parses it
     * just to reach the root version attributes. A missing file or a parse error is logged and
     * swallowed, so the caller gets an empty string instead of an exception. Otherwise the version
     * string is appended to HTTP_PARAM_PREAUTH; for example, a version string "v" becomes
     * "&preauth=v".
     */
    public static String getVersion(Context context, Config.EnumFileLocation loc)
    {
        PreAuthXml xml = new PreAuthXml();
        Config.EnumFileLocation[] fileLocations = {loc};
        /* Attempt to load and parse the config */
        File f = Config.getInstance(context).findConfigFile(fileLocations, PREAUTH_CONFIG_FILENAME);
        if (f != null)
        {
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(f);
                xml.readXML(fis);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Could not find file... to load version");
            }
            finally
            {
                // Runs whether or not reading succeeded; fis is still null here if the file could
                // not be opened.
                Config.close(fis);
            }
        }
        String version = "";
        if (null != xml.mVersionInfo)
            version = xml.mVersionInfo.getString();
        return StringUtil.isNullOrEmpty(version) ? "" : HTTP_PARAM_PREAUTH + version;
    }
}
