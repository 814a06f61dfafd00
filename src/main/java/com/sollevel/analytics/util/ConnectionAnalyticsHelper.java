/*
 * Turns app events about Wi-Fi connections into analytics hits on a shared ClientTracker, under
 * lowercase category names such as connection. handleEvent checks the runtime type of each event
 * and casts it, so Java picks the matching private overload. Each overload reads fields from its
 * event, builds an action and a label, and sends one event. Some overloads also encode a map into
 * a custom dimension string with AnalyticUtil.getCustomParam. Accumulator trees are walked by node
 * name to pull the SSID, login codes and session ids. The singleton keeps the first Context and
 * tracker it is given.
 */
package com.sollevel.analytics.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.sollevel.accumulator.AbstractAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.analytics.ClientTracker;
import com.sollevel.analytics.ClientTrackerConstants;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.events.OMConnectionAnalyticsEvent;
import com.sollevel.events.OMConnectionCaptchaEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMFalsePositiveActionEvent;
import com.sollevel.events.OMManualNetworkChangeEvent;
import com.sollevel.events.OMMonthlyOnNetEvent;
import com.sollevel.events.OMOnNetEvent;
import com.sollevel.events.OMPreferredNetworksEvent;
import com.sollevel.events.OMVisibleWifiNetworksEvent;
import com.sollevel.util.Log;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.StringUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class ConnectionAnalyticsHelper implements IAnalyticsHelper
{
    private static final String TAG = "OM.ConnectionAnalyticsHelper";
    /**
     * Created on the first getInstance call and then kept for the process, so every caller shares
     * the same context and tracker.
     */
    private static ConnectionAnalyticsHelper mInstance;
    private Context mContext;
    private ClientTracker mClientTracker;
    private String category = ClientTrackerConstants.Category.CONNECTION.toString().toLowerCase();
    /**
     * Event value sent with most hits; every path here passes 1.
     */
    private long value = 1;
    private static final String COMMA = ",";
    private static final String EQUAL = "=";
    private List<String> mCachedHotspotList;
    private boolean mCacheHotspots = false;
    private ConnectionAnalyticsHelper(Context context, ClientTracker clientTracker) {
        mContext = context;
        mClientTracker = clientTracker;
    }

    /**
     * Lazy singleton: only the first call's context and clientTracker are stored, and later
     * arguments are ignored.
     */
    public static ConnectionAnalyticsHelper getInstance(Context context, ClientTracker clientTracker) {
        if (mInstance == null) {
            mInstance = new ConnectionAnalyticsHelper(context, clientTracker);
        }
        return mInstance;
    }

    @Override
    public void handleEvent(OMEvent evt) {
        if (evt instanceof OMVisibleWifiNetworksEvent) {
            sendVisibleNetworks((OMVisibleWifiNetworksEvent) evt);
        } else if (evt instanceof OMFalsePositiveActionEvent){
            sendConnectionAnalytics((OMFalsePositiveActionEvent) evt);
        } else if (evt instanceof OMConnectionCaptchaEvent){
        	sendConnectionAnalytics((OMConnectionCaptchaEvent) evt);
        } else if(evt instanceof OMManualNetworkChangeEvent){
        	sendConnectionAnalytics((OMManualNetworkChangeEvent) evt);
        } else if(evt instanceof OMPreferredNetworksEvent){
        	sendConnectionAnalytics((OMPreferredNetworksEvent) evt);
        }
    }

    /**
     * Label is the list's toString form, for example "[HomeNet, Office]", sent under the
     * favorite-networks category instead of the connection field.
     */
    private void sendConnectionAnalytics(OMPreferredNetworksEvent evt) {
    	 List<String> networks = evt.getPreferredList();
    	 Log.d(TAG, "Sending favorite networks list : ", networks);
    	 // This local variable hides the category field for this method only.
    	 String category = ClientTrackerConstants.Category.FAVORITE_NETWORKS.toString().toLowerCase();
         mClientTracker.sendEvent(category, "favorite_networks_change",
        		 networks.toString(), value);
		
	}

	/**
	 * Same shape as the favorites hit: the manual-network list's toString becomes the label, under
	 * its own lowercase category.
	 */
	private void sendConnectionAnalytics(OMManualNetworkChangeEvent evt) {
		List<String> networks = evt.getManualNetworks();
		String category = ClientTrackerConstants.Category.MANUAL_NETWORK.toString().toLowerCase();
		mClientTracker.sendEvent(category, "Manual_Network_Change",
	       		 networks.toString(), value);
		
	}

	/**
     * category of manual captcha : connection
     * action : captchaNetwork
     * label : $captchaType_$ssid_$timetaken in seconds.
     */
    private void sendConnectionAnalytics(OMConnectionCaptchaEvent evt) {
        final String action = evt.getCaptchaType();
        final String ssid = evt.getSsid();
        final long timeElapsed = evt.getTimeElapsed();
        // Integer division drops the remainder, so 2500 gives "2" and 999 gives "0".
        final String label = timeElapsed / 1000 + "";
        // For example, type "image", SSID "Cafe" and 2500 ms give the label "image_Cafe_2".
        final String captchaLabel = action + "_" + ssid + "_" + label;
        Log.v(TAG, "Sending Captcha analytics");
        Log.v(TAG, "action = ", action, " ssid = ", ssid, " time elapsed = ", timeElapsed);
        mClientTracker.sendEvent(category, "captchaNetwork", captchaLabel  , value);
    }

    /**
     * category = Connection
     * action : first5OnNetSuccess / first5OnNetFailure
     * location sent as custom dimension
     */
    private void sendConnectionAnalytics(OMOnNetEvent evt) {
        final String ssid = evt.getSsid();
        final String lat = evt.getLatitude();
        final String lon = evt.getLongitude();
        final String profileID = evt.getProfileId();
        final String action = evt.isSuccess() ? "first5OnNetSuccess" : "first5OnNetFailure";
        Log.v(TAG, "Sending Monthly OnNet analtics");
        // LinkedHashMap keeps insertion order, so Lat is always encoded before Lon in the
        // dimension string.
        Map<String, String> cdMap = new LinkedHashMap<>();
        cdMap.put("Lat", lat);
        cdMap.put("Lon", lon);

        String analyticsDimensionData = AnalyticUtil.getCustomParam(cdMap);
        Log.d(TAG, analyticsDimensionData);
        // Sent with a null label; the location travels only in the LocationInfo_Params dimension
        // slot.
        mClientTracker.sendCustomDimensionWithEvent(ClientTrackerConstants.Dimension.LocationInfo_Params.index(),
                analyticsDimensionData, category, action, null, value);
    }

    /**
     * category = Connection
     * action :  monthlyOnNet
     * send current calendar value in the label
     */
    private void sendConnectionAnalytics(OMMonthlyOnNetEvent evt) {
        final String currentCal = evt.getCurrentCal();
        Log.v(TAG, "Sending  analytics ", "monthlyOnNet");
        // The label is the event's calendar string exactly as it was given.
        mClientTracker.sendEvent(category, "monthlyOnNet", currentCal, value);
    }

    private void sendConnectionAnalytics(OMConnectionAnalyticsEvent evt) {
        final OMConnectionAnalyticsEvent.AnalyticType type = evt.getType();
        final OMAccumulator accumulator = evt.getAccumulator();
        // Only the FHIS type produces a hit; other analytic types are ignored.
        if (type == OMConnectionAnalyticsEvent.AnalyticType.FHIS) {
            sendFhisAnalytics(accumulator);
        }
    }

    private void sendFhisAnalytics(OMAccumulator accumulator) {
        // Profile ID and SSID are read here only for the debug log; the hit itself carries just
        // the success or failed label.
        final String profileID = Config.getInstance(mContext).getProfileID();
        // Both start as empty strings, so a missing node leaves "" and does not skip the send.
        String ssid = "";
        String loginStatus = "";
        if (accumulator != null) {
            final OMAccumulator networkInfoNode = accumulator.getAccumulator("NetworkInfo");
            if (networkInfoNode != null) {
                ssid = networkInfoNode.getValue("ssid");
            }
            final OMAccumulator amiOnTraceNode = accumulator.getAccumulator("AmIOnTrace");
            if (amiOnTraceNode != null) {
                final OMAccumulator authNode = accumulator.getAccumulator("Authentication");
                if (authNode != null) {
                    final OMAccumulator fhisNode = authNode.getAccumulator("FHIS");
                    if (fhisNode != null) {
                        final OMAccumulator loginFhisNode = fhisNode.getAccumulator("FhisLoginInfo");
                        if (loginFhisNode != null) {
                            loginStatus = loginFhisNode.getValue("sqmFhisErrorCode");
                        }
                    }
                }
            }

            // Only a null error code, returned by getValue for a present node, suppresses the hit.
            if (loginStatus != null) {
                Log.d(TAG, "Sending  analytics ", "monthlyOnNet");
                Log.d(TAG, "ssid = ", ssid, "profile ID = ", profileID);
                // The parsed error code decides the label: FHISAuthNotification.isLoginSucceeded
                // chooses "success", otherwise "failed", both with value 1.
                int i = NumberUtil.getInteger(loginStatus);
                if (FHISAuthNotification.isLoginSucceeded(i)) {
                    mClientTracker.sendEvent(ClientTrackerConstants.Category.CONNECTION.toString().toLowerCase(),
                            "FHIS", "success", (long) 1);
                } else {
                    mClientTracker.sendEvent(ClientTrackerConstants.Category.CONNECTION.toString().toLowerCase(),
                            "FHIS", "failed", (long) 1);
                }
            }
        }

    }


    /**
     * Send False Positive analytics event when false positive status of a network is changed
     * category : connection
     * action : false+ve,false+veRemoved
     */
    private void sendConnectionAnalytics(OMFalsePositiveActionEvent evt) {
        final OMFalsePositiveActionEvent.FalsePositiveAction action = evt.getAction();
        final String ssid = evt.getSsid();
        final String mac = evt.getMacAddress();
        final String profileID = evt.getProfileId();
        final String lat = evt.getmLat();
        final String lon = evt.getmLon();
        // Stays empty when the action is neither ADD nor REMOVE, so the hit then goes out with an
        // empty action.
        String falsePostiveAction = "";
        String networkLabel = ssid;
        if (action == OMFalsePositiveActionEvent.FalsePositiveAction.ADD) {
            falsePostiveAction = "false+ve";
        } else if (action == OMFalsePositiveActionEvent.FalsePositiveAction.REMOVE) {
            falsePostiveAction = "false+veRemoved";
        }
        Log.v(TAG, "Sending False positive analytics event");
        Log.v(TAG, "False Positive action = ", action, " ssid = ", ssid, " profileId = ", profileID);
        // Insertion order fixes the encoded key order: ssid, mac, profileId, Lat, Lon.
        Map<String, String> cdMap = new LinkedHashMap();
        cdMap.put("ssid", ssid);
        cdMap.put("mac", mac);
        cdMap.put("profileId", profileID);
        cdMap.put("Lat", lat);
        cdMap.put("Lon", lon);

        String analyticsDimensionData = AnalyticUtil.getCustomParam(cdMap);
        Log.v(TAG,analyticsDimensionData );
        // The SSID is sent twice: as the event label and inside the Connection_Params dimension.
        mClientTracker.sendCustomDimensionWithEvent(ClientTrackerConstants.Dimension.Connection_Params.index(),
                analyticsDimensionData, category, falsePostiveAction, networkLabel, value);
    }

    @SuppressWarnings("unused")
	private String getSessionId(OMAccumulator accumulatorRoot) {
        String sessionId;
        final String baseSessionId = accumulatorRoot.getValue("baseSessionId");
        // Starts from baseSessionId, which stays the result when there is no Authentication node.
        sessionId = baseSessionId;
        final OMAccumulator authNode = accumulatorRoot.getAccumulator("Authentication");
        if (authNode != null) {
            // Only the last child of the Authentication list counts, so the newest auth attempt
            // supplies the session id.
            final AbstractAccumulator tmpAccumulator = authNode.getList().get(authNode.getList().size() - 1);
            if (tmpAccumulator != null && tmpAccumulator instanceof OMAccumulator) {
                sessionId = ((OMAccumulator) tmpAccumulator).getValue("sessionId");
            } else {
                Log.e(TAG, "Invalid data iside AuthAccumulator");
            }
        } 
        return sessionId;
    }

    public void sendVisibleNetworks(OMVisibleWifiNetworksEvent evt) {
        final List<WiFiNetwork> listOfNetworks = evt.getListOfNetworks();
        long numOfIpassNetworks = 0;
        // Counts only networks that report isIpassIdentifiedNetwork, while the log still shows the
        // full list size for comparison.
        for (WiFiNetwork network : listOfNetworks) {
            if (network.isIpassIdentifiedNetwork()) {
                numOfIpassNetworks++;
            }
        }
        Log.v(TAG, "Sending Visible networks analytics");
        Log.v(TAG, "Num of networks = ", listOfNetworks.size(), " Num of iPass Networks = ", numOfIpassNetworks);
        final String action = "visibleiPassNetworks";
        // The label is just the count, for example "3" when three of ten visible networks are
        // identified.
        final String label = String.valueOf(numOfIpassNetworks);
        mClientTracker.sendEvent(category, action, label, 1);
    }

    /**
     * Converts connection mode to short string
     */
    private String getConnMode(EnumConnectionMode connMode) {
        String connModeString = "";
        switch (connMode) {
            case OS_CONN:
                connModeString = "os";
                break;
            case AUTO_CONN:
                connModeString = "auto";
                break;
            case USER_CONN:
                connModeString = "man";
                break;
            case FORCED_CONN:
                connModeString = "force";
                break;
            default:
                connModeString = "";
        }
        return connModeString;
    }

    /**
     * Append DM information
     * Action : connection_result
     * Category : connection
     */
    private void sendCustomData(Map<String, String> customDMMap, OMAccumulator accumulatorRoot,
            boolean connectionSuccessful, String ssid) {
        String sessionId;
        final String baseSessionId = accumulatorRoot.getValue("baseSessionId");
        // Same fallback as getSessionId: baseSessionId is used unless an auth child supplies its
        // own.
        sessionId = baseSessionId;
        final OMAccumulator authNode = accumulatorRoot.getAccumulator("Authentication");
        if (authNode != null) {
            Iterator<AbstractAccumulator> itr = authNode.getList().iterator();
            // Sends one connection_result hit per OMAccumulator child, each with that child's sid,
            // auth and csc; an empty list sends nothing at all.
            while (itr.hasNext()) {
                final AbstractAccumulator tmpAccumulator = itr.next();
                if (tmpAccumulator != null && tmpAccumulator instanceof OMAccumulator) {
                    final OMAccumulator omTempAccumulator = (OMAccumulator) tmpAccumulator;
                    sessionId = omTempAccumulator.getValue("sessionId");
                    Map<String, String> cdMap = new LinkedHashMap();
                    cdMap.put("sid", sessionId);
                    // Custom entries follow sid; a later put of auth, csc or ssid replaces a value
                    // from customDMMap under the same key but keeps that key's earlier position.
                    cdMap.putAll(customDMMap);
                    cdMap.put("auth", omTempAccumulator.getValue("authMethod"));
                    cdMap.put("csc", omTempAccumulator.getValue("connectionStatusCode"));
                    cdMap.put("ssid", ssid);

                    String analyticsDimensionData = AnalyticUtil.getCustomParam(cdMap);
                    Log.v(TAG, "ConnectionAnalytics data : ", analyticsDimensionData);
                    final String label = connectionSuccessful ? "success" : "fail";
                    mClientTracker.sendCustomDimensionWithEvent(ClientTrackerConstants.Dimension.Connection_Params.index(),
                            analyticsDimensionData, category, "connection_result", label, value);
                }
            }

        } else {
            Map<String,String> cdMap = new LinkedHashMap<>();
            // Without an Authentication node, sid is added only when it is non-empty and the app
            // is activated, so the map may start with the custom entries.
            if (!StringUtil.isNullOrEmpty(sessionId) && isAppActivated()) {
                cdMap.put("sid", sessionId);
            }
            cdMap.putAll(customDMMap);
            // csc here comes from the root accumulator, because there is no per-attempt child to
            // read it from.
            cdMap.put("csc", accumulatorRoot.getValue("connectionStatusCode"));
            cdMap.put("ssid", ssid);

            String analyticsDimensionData = AnalyticUtil.getCustomParam(cdMap);
            Log.v(TAG, "ConnectionAnalytics data : ", analyticsDimensionData);
            final String label = connectionSuccessful ? "success" : "fail";
            mClientTracker.sendCustomDimensionWithEvent(ClientTrackerConstants.Dimension.Connection_Params.index(),
                    analyticsDimensionData, category, "connection_result", label, value);
        }
    }

    private boolean isAppActivated() {
        // state 2 marks an activated app
        return ApplicationPrefs.getInstance(mContext).getAppActivatedState() == 2;
    }
}
