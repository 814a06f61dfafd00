package com.sollevel.cmpolicy;

import android.content.Context;

import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.Config;
import com.sollevel.data.InflightUrlMap;
import com.sollevel.data.OMFilename;
import com.sollevel.data.XmlConfig;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMLoginEvent;
import com.sollevel.events.OMPolicyLoadedEvent;
import com.sollevel.events.OMPreConnectEvent;
import com.sollevel.events.OMPreLoginEvent;
import com.sollevel.events.OMProceedConnectEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.uicallbacks.ICoreCallback;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.XmlVersionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the connection-manager policies of the profile (inflight URLs, login errors, roaming
 * alerts, timeouts, auto-redirect) and answers the connection manager's policy questions.
 * <p>
 * It is also the relay that the pre-connect and pre-login broadcasts wait for: a connect request
 * goes on (OMProceedConnectEvent) and a login on a roaming network goes on (OMLoginEvent) once the
 * roaming alert policy lets them, either at once or when the user accepts the alert.
 */
public class CMPolicyManager
{
    private static final String TAG = "OM.CMPolicyManager";
    private static final OMFilename GLOBAL_CMPOLICY_XML_FILENAME = new OMFilename("GlobalCMPolicy", "XML");
    private static final String HTTP_PARAM_POLICY_ID = "&policyid=";

    private static CMPolicyManager sInstance;

    private final InflightPolicy mInflightPolicy = new InflightPolicy();
    private final LoginErrorPolicy mLoginErrorPolicy = new LoginErrorPolicy();
    private final RoamingAlertPolicy mRoamingAlertPolicy = new RoamingAlertPolicy();
    private final TimeoutPolicy mTimeoutPolicy = new TimeoutPolicy();
    private final AutoRedirectPolicy mAutoRedirectPolicy = new AutoRedirectPolicy();
    private final WiFiSessionLimit mWiFiSessionLimit = new WiFiSessionLimit();
    private final PreConnectReceiver mPreConnectReceiver = new PreConnectReceiver();
    private final PreLoginReceiver mPreLoginReceiver = new PreLoginReceiver();
    private final RoamingAlertPolicy.IProceedConnectionCallback mProceedConnectCallback =
            new RoamingAlertPolicy.IProceedConnectionCallback()
            {
                @Override
                public void proceedConnect(WiFiNetwork network, EnumConnectionMode connectionMode)
                {
                    EventCenter.getInstance().broadcast(new OMProceedConnectEvent(network, connectionMode));
                }
            };

    private volatile Context mContext;
    private boolean mRelaySubscribed = false;

    private CMPolicyManager()
    {
    }

    public static synchronized CMPolicyManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new CMPolicyManager();
        }
        return sInstance;
    }

    /**
     * Loads (or reloads) the policies from the profile and starts answering the pre-connect and
     * pre-login broadcasts.
     *
     * @param callback shows the roaming alerts
     */
    public synchronized void initialize(Context context, ICoreCallback callback)
    {
        mContext = context.getApplicationContext();
        mInflightPolicy.initialize(mContext);
        mLoginErrorPolicy.initialize(mContext);
        mRoamingAlertPolicy.initialize(mContext, callback);
        mTimeoutPolicy.initialize(mContext);
        mAutoRedirectPolicy.initialize(mContext);
        if (!mRelaySubscribed)
        {
            EventCenter.getInstance().subscribe(OMPreConnectEvent.class, mPreConnectReceiver);
            EventCenter.getInstance().subscribe(OMPreLoginEvent.class, mPreLoginReceiver);
            mRelaySubscribed = true;
        }
        EventCenter.getInstance().broadcast(new OMPolicyLoadedEvent());
    }

    /**
     * Versions of the policy files named by the engine config, as update query parameters
     * ("&policyid=" + id, delimiter and version of each file's root element); empty when there is
     * none.
     */
    public String getPolicyIds()
    {
        Context context = mContext;
        StringBuilder policyIds = new StringBuilder();
        List<String> policyFiles = (context != null) ? Config.getInstance(context).getPolicyFilesList() : null;
        if (policyFiles != null)
        {
            for (String policyFile : policyFiles)
            {
                String versionInfo = readPolicyVersion(context, policyFile);
                if (!StringUtil.isNullOrEmpty(versionInfo))
                {
                    policyIds.append(HTTP_PARAM_POLICY_ID).append(versionInfo);
                }
            }
        }
        return policyIds.toString();
    }

    public WiFiSessionLimit getWIFISessionLimit()
    {
        return mWiFiSessionLimit;
    }

    /**
     * Inflight service URLs of the network, or null when it has none.
     */
    public InflightUrlMap getUrlMap(String ssid)
    {
        return mInflightPolicy.getInFlightUrlMap(ssid);
    }

    public boolean isAutoRedirectEnabled(String ssid, AutoRedirectPolicy.Type type)
    {
        return mAutoRedirectPolicy.isEnabled(ssid, type);
    }

    /**
     * Timeout of the step on the network, or null when no policy sets one.
     */
    public TimeoutPolicy.Timeout getTimeout(String ssid, TimeoutPolicy.Type type)
    {
        return mTimeoutPolicy.getTimeout(ssid, type);
    }

    /**
     * TLS protocols for the network's login pages. No policy restricts them, so this is null: the
     * platform defaults.
     */
    public String[] getTLSProtocols(String ssid)
    {
        return null;
    }

    /**
     * True when logging in to the network needs the user's roaming consent.
     */
    public boolean isRoaming(WiFiNetwork network)
    {
        return mRoamingAlertPolicy.isEnabled() && mRoamingAlertPolicy.isRoaming(network);
    }

    /**
     * True when the login error calls for an AmIOn test before the login is given up.
     */
    public boolean isAmIonRequired(String ssid, int errorCode)
    {
        return mLoginErrorPolicy.isAmIonRequired(ssid, errorCode);
    }

    /**
     * Parses GlobalCMPolicy.XML of the profile with the given reader; a missing file reads nothing.
     */
    static void readGlobalPolicy(Context context, XmlConfig reader)
    {
        Config.EnumFileLocation[] fileLocations = { Config.EnumFileLocation.AppProfile };
        File file = Config.getInstance(context).findConfigFile(fileLocations, GLOBAL_CMPOLICY_XML_FILENAME);
        if (file != null && file.exists())
        {
            readXml(file, reader);
        }
    }

    private static void readXml(File file, XmlConfig reader)
    {
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
            reader.readXML(fis);
        }
        catch (IOException e)
        {
            Log.e(TAG, "could not read ", file.getName(), ": ", e.getMessage());
        }
        finally
        {
            Config.close(fis);
        }
    }

    private static String readPolicyVersion(Context context, String policyFile)
    {
        int dot = policyFile.lastIndexOf('.');
        OMFilename filename = (dot > 0)
                ? new OMFilename(policyFile.substring(0, dot), policyFile.substring(dot + 1))
                : new OMFilename(policyFile, "XML");
        Config.EnumFileLocation[] fileLocations = {
                Config.EnumFileLocation.AppProfile_PartnerConfig,
                Config.EnumFileLocation.AppProfile,
                Config.EnumFileLocation.AppBundle_PartnerConfig,
        };
        File file = Config.getInstance(context).findConfigFile(fileLocations, filename);
        PolicyVersionXml versionXml = new PolicyVersionXml();
        if (file != null && file.exists())
        {
            readXml(file, versionXml);
        }
        return versionXml.mVersionInfo;
    }

    /**
     * Reads the id, delimiter and version attributes of a policy file's root element.
     */
    private static class PolicyVersionXml extends XmlConfig
    {
        String mVersionInfo;

        @Override
        protected boolean processXml(XmlPullParser xpp) throws IOException, XmlPullParserException
        {
            String id = xpp.getAttributeValue(null, "id");
            String delimiter = xpp.getAttributeValue(null, "delimiter");
            String version = xpp.getAttributeValue(null, "version");
            if (!StringUtil.isNullOrEmpty(id) && !StringUtil.isNullOrEmpty(delimiter) && !StringUtil.isNullOrEmpty(version))
            {
                mVersionInfo = new XmlVersionInfo(id, delimiter, version).getString();
            }
            // only the root element is needed
            return false;
        }
    }

    /**
     * State of the Wi-Fi session limit: whether the session ended because its time limit ran out.
     */
    public static class WiFiSessionLimit
    {
        private volatile boolean mSessionEnded = false;

        /**
         * Withdraws the alert of a running session limit. No policy of the profile sets a session
         * limit, so no alert is ever raised and there is nothing to withdraw.
         */
        public void cancelAlert(Context context)
        {
        }

        public void setSessionEnded(boolean sessionEnded)
        {
            mSessionEnded = sessionEnded;
        }

        public boolean isSessionEnded()
        {
            return mSessionEnded;
        }
    }

    /**
     * A connect request goes on unless a roaming alert is shown; then it goes on when the user
     * accepts it.
     */
    private class PreConnectReceiver extends OMEventReceiver<OMPreConnectEvent>
    {
        @Override
        public void onEvent(OMPreConnectEvent event)
        {
            if (event == null)
            {
                return;
            }
            if (!mRoamingAlertPolicy.isEnabled()
                    || mRoamingAlertPolicy.processPreconnectEvent(event, mProceedConnectCallback))
            {
                mProceedConnectCallback.proceedConnect(event.getWifiNetwork(), event.getConnectionMode());
            }
        }
    }

    /**
     * Login goes on at once unless a roaming alert is shown; then it goes on (OMLoginEvent from the
     * alert policy) when the user accepts it.
     */
    private class PreLoginReceiver extends OMEventReceiver<OMPreLoginEvent>
    {
        @Override
        public void onEvent(OMPreLoginEvent event)
        {
            if (event == null)
            {
                return;
            }
            WiFiNetwork network = event.getWifiNetwork();
            mRoamingAlertPolicy.processPreloginEvent(event);
            if (!network.isRoamingAlertShown())
            {
                EventCenter.getInstance().broadcast(new OMLoginEvent(network));
            }
        }
    }
}
