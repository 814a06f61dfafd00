/*
 * Turns a PreferenceProfiles XML document into PreferenceProfile objects, one parser event at a
 * time, through processXml. At each start tag it reads attributes such as the default profile, the
 * profile identity, enable flags and media types. At each end tag it reads element text into the
 * profile being built. Which branch runs depends on testing isCurrentPath against the fixed path
 * arrays below. A profile is assembled in the shared preferenceProfile field between its start and
 * end tags and handed to addPreferenceProfile when it closes; when the root closes, the default
 * profile id and then the allow-modify flag go to the callback.
 */
package com.sollevel.data;

import com.fendatro.smartconnect.SMCAIMParams;
import com.fendatro.smartconnect.SMCQoEParams;
import com.sollevel.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Parses the PreferenceProfiles xml and hands each parsed profile to a callback.
 */
public class PreferenceProfilesXml extends XmlConfig
{
    private final String TAG = "PreferenceProfilesXml";
    /**
     * Element names; none of them is compared on its own, each is only combined into the path
     * arrays below.
     */
    private final String PREFERENCE_PROFILES = "PreferenceProfiles";
    private final String PREFERENCE_PROFILE = "PreferenceProfile";
    private final String BLACK_LIST_PERIOD = "BlacklistPeriod";
    private final String BLACK_LIST_QOE_TOO_LOW_PERIOD = "BlacklistQoETooLowPeriod";
    private final String DEFAULT_CONNECT_LAG_TIME = "DefaultConnectLagTime";
    private final String DEFAULT_CONNECT_RSSI_THRESHOLD = "DefaultConnectRSSIThreshold";
    private final String DEFAULT_QOE_THRESHOLD = "DefaultQoEThreshold";
    private final String QOE = "QoE";
    private final String LATENCY = "Latency";
    private final String PACKET_LOSS = "PacketLoss";
    private final String DOWNLOAD_SPEED = "DownloadSpeed";
    private final String UPLOAD_SPEED = "UploadSpeed";
    private final String DEFAULT_DISCONNECT_RSSI_THRESHOLD = "DefaultDisconnectRSSIThreshold";
    private final String DEFAULT_DISCONNECT_LAG_TIME = "DefaultRSSIDisconnectLagTime";
    private final String MAX_UPDATE_INTERVAL = "MaxUpdateInterval";
    private final String QOE_CHECK_INTERVAL = "QoECheckInterval";
    private final String WIFI_INTERVAL = "WiFiInterval";
    private final String CELLULAR_INTERVAL = "CellularInterval";
    private final String WIFI = "WiFi";
    private final String CELLULAR = "Cellular";
    private final String RECONNECTION_TIMEOUT = "ReconnectionTimeout";
    private final String UPDATE_INTERVAL = "UpdateInterval";
    private final String MOTION_TRACKING = "MotionTracking";
    private final String WIFI_POI = "WiFiPOI";
    private final String GEO_FENCE_RADIUS = "GeoFenceRadius";
    private final String MAX_GEO_FENCES = "MaxGeoFences";
    private final String ACTIVE_INTERFACE_MONITORING = "ActiveInterfaceMonitoring";
    private final String OUT_BYTES_THRESHOLD = "OutBytesThreshold";
    private final String IN_BYTES_THRESHOLD = "InBytesThreshold";
    private final String MIN_CONNECT_RANKING = "MinConnectRanking";

    /**
     * Mostly attribute names passed to getAttributeValue; SMALL_WIFI and SMALL_CELLULAR are not
     * names but the values a QoE element's media attribute is compared against.
     */
    private final String ID = "id";
    private final String NAME = "name";
    private final String VERSION = "version";
    private final String DESCRIPTION = "description";
    private final String ENABLE = "enabled";
    private final String MEDIA = "media";
    private final String TYPE = "type";
    private final String FREQUENCY = "frequency";
    private final String DEFAULT = "default";
    private final String SMALL_WIFI = "wifi";
    private final String SMALL_CELLULAR = "cellular";
    private final String CACHE = "cache";
    private final String CELlUAR_LATENCY_PERCENTAGE = "CellularLatencyPercentage";
    private final String PERFORM_ON_BEARER_CHANGE = "performOnBearerChange";
    private final String ALLOW_MODIFY = "allowModify";
    private final String FLAG = "flag";

    /**
     * Each array spells out the element chain from the root down to one element, e.g.
     * PreferenceProfiles, PreferenceProfile, DefaultQoEThreshold, QoE, Latency for
     * QOE_LATENCY_PATH; because branches are picked by passing these to isCurrentPath, the same
     * element name under a different parent (OutBytesThreshold under WiFi or Cellular) needs its
     * own array.
     */
    private final String[] PREFERENCE_PROFILES_PATH = { PREFERENCE_PROFILES };
    private final String[] PREFERENCE_PROFILE_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE };
    private final String[] BLACK_LIST_PERIOD_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, BLACK_LIST_PERIOD };
    private final String[] BLACK_LIST_QOE_TOO_LOW_PERIOD_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, BLACK_LIST_QOE_TOO_LOW_PERIOD };
    private final String[] DEFAULT_CONNECT_LAG_TIME_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, DEFAULT_CONNECT_LAG_TIME };
    private final String[] DEFAULT_CONNECT_RSSI_THRESHOLD_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, DEFAULT_CONNECT_RSSI_THRESHOLD };
    private final String[] MIN_CONNECT_RANKING_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, MIN_CONNECT_RANKING };
    private final String[] QOE_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, DEFAULT_QOE_THRESHOLD, QOE };
    private final String[] QOE_LATENCY_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, DEFAULT_QOE_THRESHOLD, QOE, LATENCY };
    private final String[] QOE_PACKET_LOSS_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, DEFAULT_QOE_THRESHOLD, QOE, PACKET_LOSS };
    private final String[] QOE_DOWNLOAD_SPEED_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, DEFAULT_QOE_THRESHOLD, QOE, DOWNLOAD_SPEED };
    private final String[] QOE_UPLOAD_SPEED_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, DEFAULT_QOE_THRESHOLD, QOE, UPLOAD_SPEED };
    private final String[] DEFAULT_DISCONNECT_RSSI_THRESHOLD_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, DEFAULT_DISCONNECT_RSSI_THRESHOLD };
    private final String[] DEFAULT_DISCONNECT_LAG_TIME_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, DEFAULT_DISCONNECT_LAG_TIME };
    private final String[] MAX_UPDATE_INTERVAL_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, MAX_UPDATE_INTERVAL };
    private final String[] QOE_CHECK_INTERVAL_WIFI_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, QOE_CHECK_INTERVAL, WIFI_INTERVAL };
    private final String[] QOE_CHECK_INTERVAL_CELLULAR_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, QOE_CHECK_INTERVAL, CELLULAR_INTERVAL };
    private final String[] RECONNECTION_TIMEOUT_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, RECONNECTION_TIMEOUT };
    private final String[] UPDATE_INTERVAL_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, UPDATE_INTERVAL };
    private final String[] MOTION_TRACKING_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, MOTION_TRACKING };
    private final String[] WIFI_POI_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, WIFI_POI };
    private final String[] WIFI_POI_GEO_FENCE_RADIUS_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, WIFI_POI, GEO_FENCE_RADIUS };
    private final String[] WIFI_POI_MAX_GEO_FENCES_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, WIFI_POI, MAX_GEO_FENCES };
    private final String[] AIM_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, ACTIVE_INTERFACE_MONITORING };
    private final String[] AIM_WIFI_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, ACTIVE_INTERFACE_MONITORING, WIFI };
    private final String[] AIM_OUT_BYTES_THRESHOLD_WIFI_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, ACTIVE_INTERFACE_MONITORING, WIFI, OUT_BYTES_THRESHOLD };
    private final String[] AIM_IN_BYTES_THRESHOLD_WIFI_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, ACTIVE_INTERFACE_MONITORING, WIFI, IN_BYTES_THRESHOLD };
    private final String[] AIM_CELLULAR_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, ACTIVE_INTERFACE_MONITORING, CELLULAR };
    private final String[] AIM_OUT_BYTES_THRESHOLD_CELLULAR_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, ACTIVE_INTERFACE_MONITORING, CELLULAR, OUT_BYTES_THRESHOLD };
    private final String[] AIM_BYTES_THRESHOLD_CELLULAR_PATH = { PREFERENCE_PROFILES, PREFERENCE_PROFILE, ACTIVE_INTERFACE_MONITORING, CELLULAR, IN_BYTES_THRESHOLD };

    /**
     * Root-level values read from the PreferenceProfiles start tag and held until the root end
     * tag, when they are passed to the callback.
     */
    private String mDefaultProfile;
    private boolean mIsAllowModify;
    /**
     * Receives every finished profile and the root-level settings; processXml calls it without a
     * null check, so the constructor must be given a non-null callback.
     */
    private PreferenceProfilesCallBack mCallBack;
    /**
     * Profile under construction: set at a valid PreferenceProfile start tag, filled by the child
     * branches, and set back to null after it is handed on, so null means no profile is open and
     * the guarded child branches are skipped.
     */
    PreferenceProfile preferenceProfile = null;
    /**
     * Scratch values for one QoE element: zeroed at its start tag, set by its Latency, PacketLoss,
     * DownloadSpeed and UploadSpeed end tags, and combined at its own end tag.
     */
    private int latency;
    private int packetLoss;
    private int downloadSpeed;
    private int uploadSpeed;
    /**
     * Media attribute of the open QoE element, compared with "wifi" or "cellular" at its end tag
     * to choose which profile setter gets the params.
     */
    private String mediaType;
    /**
     * Scratch values for an ActiveInterfaceMonitoring WiFi or Cellular block; one set of fields
     * serves both blocks and is reset at each block's start tag.
     */
    private boolean isAIMEnabled;
    private int aimOutBytesThreshold;
    private int aimInBytesThreshold;

    /**
     * processXml calls addPreferenceProfile once per completed profile, then at the root end tag
     * calls setDefaultPreferenceProfile followed by setAllowModifyFlag.
     */
    public interface PreferenceProfilesCallBack
    {
        boolean setDefaultPreferenceProfile(String PreferenceProfileId);
        void setAllowModifyFlag(boolean isAllowModify);
        void addPreferenceProfile(PreferenceProfile pProfile);
    }

    /**
     * Only stores the callback; nothing is parsed until processXml is fed parser events.
     */
    public PreferenceProfilesXml(PreferenceProfilesCallBack callBack)
    {
        mCallBack = callBack;
    }

    /**
     * Converts text to an int with 0 as the fallback: "42" gives 42; null or "" logs a warning
     * naming the last entry of eleName (the element's own name) and gives 0; "4x2" throws
     * NumberFormatException, which is caught and logged, also giving 0. Callers therefore cannot
     * tell an explicit 0 from a missing or malformed value.
     */
    private int getAttributeIntegerValue( String strValue, String[] eleName)
    {
        int intVal = 0;
        try
        {
            if(strValue != null && !strValue.equals(""))
            {
                intVal = Integer.parseInt(strValue);
            }
            else
            {
                Log.w( TAG, "Attribute for ", eleName[eleName.length-1], " is null");
            }
        }
        catch(NumberFormatException nfe)
        {
            Log.w( TAG, "Exception: ", nfe.toString());
        }

        return intVal;
    }

    /**
     * Same pattern for booleans with false as the fallback; Boolean.parseBoolean ignores case, so
     * "true" and "TRUE" give true, while "yes", "1" or any other text quietly give false, and only
     * null or "" produce a warning.
     */
    private boolean getAttributeBooleanValue( String strValue, String[] eleName)
    {
        boolean boolVal = false;
        try
        {
            if(strValue != null && !strValue.equals(""))
            {
                boolVal = Boolean.parseBoolean(strValue);
            }
            else
            {
                Log.w( TAG, "Attribute for ", eleName[eleName.length-1], " is null");
            }
        }
        catch(NumberFormatException nfe)
        {
            Log.w( TAG, "Exception: ", nfe.toString());
        }

        return boolVal;
    }

    /**
     * Handles one parser event and always returns true. Settings written as attributes are read in
     * the START_TAG case, while settings written as element text are read in the END_TAG case
     * through getText(). Within each case the else-if chain runs at most one branch per event, so
     * the order of the branches matters only where two paths could both match.
     */
    @Override
    protected boolean processXml(XmlPullParser xrp) throws IOException, XmlPullParserException
    {
        String id;
        String name;
        String description;
        String type;
        SMCQoEParams qoeParams;
        // The event type is read once; other events such as TEXT or START_DOCUMENT fall through
        // the switch and change nothing here.
        switch (xrp.getEventType())
        {
            case XmlPullParser.START_TAG:
                // Root start: the default profile id is kept as given, null if the attribute is
                // absent, and allowModify falls back to false.
                if( isCurrentPath( PREFERENCE_PROFILES_PATH ) )
                {
                    mDefaultProfile = xrp.getAttributeValue(null, DEFAULT);
                    mIsAllowModify = getAttributeBooleanValue(xrp.getAttributeValue(null,ALLOW_MODIFY),PREFERENCE_PROFILES_PATH);
                }
                else if ( isCurrentPath( PREFERENCE_PROFILE_PATH ) )
                {
                    id = xrp.getAttributeValue(null, ID);
                    name = xrp.getAttributeValue(null, NAME);
                    description = xrp.getAttributeValue(null, DESCRIPTION);
                    type = xrp.getAttributeValue(null, TYPE);
                    // All four identity attributes are required; if any is missing the error is
                    // logged and no new profile is created, so preferenceProfile keeps its value
                    // (null once an earlier profile has closed) and the guarded child branches
                    // ignore this profile.
                    if ( id == null || name == null || description == null || type == null )
                    {
                        Log.e(TAG, String.format("Preference Profile has invalid one of basic values for id :: %s" +
                                " , name :: %s , description :: %s, type :: %s", id, name, description, type));

                    }
                    else
                    {
                        preferenceProfile = new PreferenceProfile(id, name, description, type);
                    }
                }
                else if( isCurrentPath( QOE_CHECK_INTERVAL_WIFI_PATH ) && ( preferenceProfile != null ))
                {
                    // enabled is stored and then read back, so type and frequency are read only
                    // when the WiFi QoE check is on; when it is off neither the speed-test mode
                    // nor the interval setter is called.
                    preferenceProfile.setIsQoECheckWiFiEnabled(getAttributeBooleanValue(xrp.getAttributeValue(null,ENABLE), QOE_CHECK_INTERVAL_WIFI_PATH));
                    if(  preferenceProfile.getIsQoECheckWiFi() )
                    {
                        // type is stored as the WiFi speed-test mode exactly as given, null if the
                        // attribute is absent.
                        id = xrp.getAttributeValue("", TYPE);
                        preferenceProfile.setSpeedTestModeOnWiFi(id);
                        preferenceProfile.setQoECheckIntervalWiFi(getAttributeIntegerValue(xrp.getAttributeValue(null,FREQUENCY), QOE_CHECK_INTERVAL_WIFI_PATH));
                    }
                }
                else if( isCurrentPath( QOE_CHECK_INTERVAL_CELLULAR_PATH ) && ( preferenceProfile != null ))
                {
                    // Here the enabled flag lives only in a local and decides whether
                    // performOnBearerChange, type, cache and CellularLatencyPercentage are read; a
                    // missing or non-true enabled leaves all four setters uncalled.
                    boolean isQoECheckCellular = getAttributeBooleanValue(xrp.getAttributeValue(null,ENABLE), QOE_CHECK_INTERVAL_CELLULAR_PATH);
                    if( isQoECheckCellular )
                    {
                        preferenceProfile.setPerformSpeedTestOnBearerChangeFlag(getAttributeBooleanValue(
                                xrp.getAttributeValue(null,PERFORM_ON_BEARER_CHANGE), QOE_CHECK_INTERVAL_CELLULAR_PATH));
                        id = xrp.getAttributeValue("", TYPE);
                        preferenceProfile.setSpeedTestModeOnCellular(id);
                        preferenceProfile.setQoECacheIntervalCellular(getAttributeIntegerValue(xrp.getAttributeValue(null,CACHE), QOE_CHECK_INTERVAL_CELLULAR_PATH));
                        preferenceProfile.setCellularLatencyPercentage(getAttributeIntegerValue(xrp.getAttributeValue(null,CELlUAR_LATENCY_PERCENTAGE), QOE_CHECK_INTERVAL_CELLULAR_PATH));
                    }
                }
                else if( isCurrentPath( MOTION_TRACKING_PATH ) && ( preferenceProfile != null ) )
                {
                    // flag is an integer attribute, read only when motion tracking is enabled.
                    preferenceProfile.setIsMotionTrackingEnabled(getAttributeBooleanValue(xrp.getAttributeValue(null,ENABLE), MOTION_TRACKING_PATH));
                    if( preferenceProfile.getIsMotionTrackingEnabled() )
                    {
                        preferenceProfile.setMotionTrackingFlag(getAttributeIntegerValue(xrp.getAttributeValue(null,FLAG), MOTION_TRACKING_PATH));
                    }
                }
                else if( isCurrentPath( WIFI_POI_PATH ) && ( preferenceProfile != null ) )
                {
                    // Only the enabled flag comes from this start tag; GeoFenceRadius and
                    // MaxGeoFences arrive later as child element text.
                    preferenceProfile.setIsWiFiPOIEnable(getAttributeBooleanValue(xrp.getAttributeValue(null,ENABLE), WIFI_POI_PATH));
                }
                else if( isCurrentPath( AIM_PATH ) && ( preferenceProfile != null ))
                {
                    preferenceProfile.setIsActiveInterfaceMonitoring(getAttributeBooleanValue(xrp.getAttributeValue(null,ENABLE), AIM_PATH));
                }
                else if( isCurrentPath( AIM_WIFI_PATH ) && ( preferenceProfile != null ))
                {
                    // Opens a WiFi monitoring block: both thresholds go back to 0, so a missing
                    // OutBytesThreshold or InBytesThreshold child yields 0 rather than the
                    // previous block's value.
                    isAIMEnabled = getAttributeBooleanValue(xrp.getAttributeValue(null,ENABLE), AIM_WIFI_PATH);
                    aimOutBytesThreshold = aimInBytesThreshold = 0;
                }
                else if( isCurrentPath( AIM_CELLULAR_PATH ) && ( preferenceProfile != null ))
                {
                    // Same reset for the Cellular block, reusing the same three fields that its
                    // end tag turns into SMCAIMParams.
                    isAIMEnabled = getAttributeBooleanValue(xrp.getAttributeValue(null,ENABLE), AIM_CELLULAR_PATH);
                    aimOutBytesThreshold = aimInBytesThreshold = 0;
                }
                else if( isCurrentPath( UPDATE_INTERVAL_PATH ) && ( preferenceProfile != null ))
                {
                    // UpdateInterval supplies media as an attribute at its start and its interval
                    // as text, read when the element ends.
                    id = xrp.getAttributeValue("", MEDIA);
                    preferenceProfile.setUpdateMedia( id );
                }
                else if ( isCurrentPath( QOE_PATH ) && ( preferenceProfile != null ))
                {
                    // Opens a QoE block: the media value decides at the end tag whether the
                    // collected metrics become WiFi or Cellular params.
                    mediaType = xrp.getAttributeValue(null, MEDIA);
                    latency = packetLoss = downloadSpeed = uploadSpeed = 0;
                }
                break;
            case XmlPullParser.END_TAG:
                if( isCurrentPath( BLACK_LIST_PERIOD_PATH ) && ( preferenceProfile != null ))
                {
                    // Element text such as "30" gives 30; empty or non-numeric text stores 0, as
                    // getAttributeIntegerValue falls back to 0.
                    preferenceProfile.setBlackListPeriod(getAttributeIntegerValue( getText(), BLACK_LIST_PERIOD_PATH));
                }
                else if( isCurrentPath( BLACK_LIST_QOE_TOO_LOW_PERIOD_PATH ) && ( preferenceProfile != null ))
                {
                    preferenceProfile.setBlacklistQoETooLowPeriod(getAttributeIntegerValue( getText(), BLACK_LIST_QOE_TOO_LOW_PERIOD_PATH));
                }
                else if( isCurrentPath( DEFAULT_CONNECT_LAG_TIME_PATH ) && ( preferenceProfile != null ) )
                {
                    preferenceProfile.setDefaultConnectLagTime(getAttributeIntegerValue( getText(), DEFAULT_CONNECT_LAG_TIME_PATH));
                }
                else if( isCurrentPath( DEFAULT_CONNECT_RSSI_THRESHOLD_PATH ) && ( preferenceProfile != null ))
                {
                    preferenceProfile.setDefaultConnectRSSIThreshold(getAttributeIntegerValue( getText(), DEFAULT_CONNECT_RSSI_THRESHOLD_PATH));
                }
                else if( isCurrentPath( MIN_CONNECT_RANKING_PATH ) && ( preferenceProfile != null ))
                {
                    preferenceProfile.setMinConnectRanking(getAttributeIntegerValue( getText(), MIN_CONNECT_RANKING_PATH));
                }
                else if( isCurrentPath( QOE_LATENCY_PATH ) )
                {
                    // The four metric branches do not test preferenceProfile; they only fill
                    // scratch fields, which are used only if a profile is open when the enclosing
                    // QoE element closes.
                    latency= getAttributeIntegerValue( getText(), QOE_LATENCY_PATH);
                }
                else if( isCurrentPath( QOE_PACKET_LOSS_PATH ) )
                {
                    packetLoss= getAttributeIntegerValue( getText(), QOE_PACKET_LOSS_PATH);
                }
                else if( isCurrentPath( QOE_DOWNLOAD_SPEED_PATH ))
                {
                    downloadSpeed= getAttributeIntegerValue( getText(), QOE_DOWNLOAD_SPEED_PATH);
                }
                else if( isCurrentPath( QOE_UPLOAD_SPEED_PATH ) )
                {
                    uploadSpeed= getAttributeIntegerValue( getText(), QOE_UPLOAD_SPEED_PATH);
                }
                else if ( isCurrentPath( QOE_PATH ) && ( preferenceProfile != null ) )
                {
                    // Example: a QoE element with media="wifi" holding only Latency 100 and
                    // PacketLoss 2 gives SMCQoEParams(100, 2, 0, 0) for WiFi; media "WiFi" matches
                    // neither branch, because equals is case-sensitive, and is only logged.
                    if(mediaType != null && mediaType.equals(SMALL_WIFI))
                    {
                        // latency, packetLoss, downloadSpeed and uploadSpeed are reset to 0 at the
                        // start of each QoE element, so a child missing from this block reads as 0.
                        qoeParams = new SMCQoEParams(latency, packetLoss, downloadSpeed, uploadSpeed);
                        Log.i(TAG, "SMCQoEParams for WiFi ", qoeParams.toString());
                        preferenceProfile.setQoEWiFiParam(qoeParams);
                    }
                    else if(mediaType != null && mediaType.equals(SMALL_CELLULAR))
                    {
                        qoeParams = new SMCQoEParams(latency, packetLoss, downloadSpeed, uploadSpeed);
                        Log.i(TAG, "SMCQoEParams for Cellular ", qoeParams.toString());
                        preferenceProfile.setQoECellularParam(qoeParams);
                    }
                    else
                    {
                        Log.w(TAG, "Wrong media type set for QoE ", mediaType);
                    }
                }
                else if( isCurrentPath( DEFAULT_DISCONNECT_RSSI_THRESHOLD_PATH ) && ( preferenceProfile != null ))
                {
                    preferenceProfile.setDefaultDisconnectRSSIThreshold(getAttributeIntegerValue( getText(), DEFAULT_DISCONNECT_RSSI_THRESHOLD_PATH));
                }
                else if( isCurrentPath( DEFAULT_DISCONNECT_LAG_TIME_PATH ) && ( preferenceProfile != null ))
                {
                    preferenceProfile.setDefaultRSSIDisconnectLagTime(getAttributeIntegerValue( getText(), DEFAULT_DISCONNECT_LAG_TIME_PATH));
                }
                else if( isCurrentPath( MAX_UPDATE_INTERVAL_PATH ) && ( preferenceProfile != null ))
                {
                    preferenceProfile.setMaxUpdateInterval(getAttributeIntegerValue( getText(), MAX_UPDATE_INTERVAL_PATH));
                }
                else if( isCurrentPath( RECONNECTION_TIMEOUT_PATH ) && ( preferenceProfile != null ))
                {
                    preferenceProfile.setReconnectionTimeout(getAttributeIntegerValue( getText(), RECONNECTION_TIMEOUT_PATH));
                }
                else if( isCurrentPath( UPDATE_INTERVAL_PATH ) && ( preferenceProfile != null ))
                {
                    preferenceProfile.setUpdateInterval(getAttributeIntegerValue( getText(), UPDATE_INTERVAL_PATH));
                }
                else if( isCurrentPath( WIFI_POI_GEO_FENCE_RADIUS_PATH ) && ( preferenceProfile != null ))
                {
                    // GeoFenceRadius and MaxGeoFences are read whenever they appear inside
                    // WiFiPOI, whatever its enabled flag says.
                    preferenceProfile.setPOIGeoFenceRadius(getAttributeIntegerValue(getText(), WIFI_POI_GEO_FENCE_RADIUS_PATH));
                }
                else if( isCurrentPath( WIFI_POI_MAX_GEO_FENCES_PATH ) && ( preferenceProfile != null ))
                {
                    preferenceProfile.setPOIMaxGeoFences(getAttributeIntegerValue(getText(), WIFI_POI_MAX_GEO_FENCES_PATH));
                }
                else if( isCurrentPath( AIM_OUT_BYTES_THRESHOLD_WIFI_PATH ) || isCurrentPath( AIM_OUT_BYTES_THRESHOLD_CELLULAR_PATH ))
                {
                    aimOutBytesThreshold = getAttributeIntegerValue(getText(), AIM_OUT_BYTES_THRESHOLD_WIFI_PATH);
                }
                else if( isCurrentPath( AIM_IN_BYTES_THRESHOLD_WIFI_PATH ) || isCurrentPath( AIM_BYTES_THRESHOLD_CELLULAR_PATH ))
                {
                    aimInBytesThreshold = getAttributeIntegerValue(getText(), AIM_IN_BYTES_THRESHOLD_WIFI_PATH);
                }
                else if( isCurrentPath( AIM_WIFI_PATH ) && ( preferenceProfile != null ))
                {
                    // Built when the WiFi element closes, from the enabled flag read at its start
                    // tag and the thresholds read from its children. These fields are shared with
                    // the Cellular block and are reset to 0 at each start tag.
                    preferenceProfile.setAIMForWiFi(new SMCAIMParams( isAIMEnabled, aimOutBytesThreshold, aimInBytesThreshold));
                }
                else if( isCurrentPath( AIM_CELLULAR_PATH ) && ( preferenceProfile != null ))
                {
                    // Uses the enabled flag and thresholds gathered since the Cellular start tag.
                    preferenceProfile.setAIMForCellular(new SMCAIMParams( isAIMEnabled, aimOutBytesThreshold, aimInBytesThreshold));
                }
                else if( isCurrentPath( PREFERENCE_PROFILE_PATH ) && ( preferenceProfile != null ) )
                {
                    // Profile end: a new PreferenceProfile built from the working one goes to the
                    // callback, then the field is cleared, so elements met before the next valid
                    // profile start are ignored by the guarded branches.
                    Log.i(TAG, "adding preference profile id ", preferenceProfile.getID());
                    mCallBack.addPreferenceProfile(new PreferenceProfile(preferenceProfile));
                    preferenceProfile = null;
                }
                else if( isCurrentPath( PREFERENCE_PROFILES_PATH ) )
                {
                    // Root end: in a well-formed document every profile has already been added by
                    // now; the default id, possibly null, is passed first, then the allow-modify
                    // flag.
                    Log.i(TAG, "Set the default preference profile id = ", mDefaultProfile);
                    mCallBack.setDefaultPreferenceProfile(mDefaultProfile);
                    mCallBack.setAllowModifyFlag(mIsAllowModify);
                }
                break;
        }
        return true;
    }
}
