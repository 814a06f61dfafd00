/*
 * Collects connection telemetry as key/value leaves in OMAccumulator trees and keeps one "active"
 * accumulator, which is also registered under "ConnectionInfo" in the shared DataAccumulator.
 * setConnectionInfo fills a caller-supplied accumulator with user, client, time and mode leaves
 * plus a nested "NetworkInfo" child built from the WiFiNetwork. The state hooks onConnectingState
 * and onMdsConnectedState make an accumulator active, while onIdleState, onMdsExitState and the
 * AMION retry/deferred path persist it through serializeAccumulator. The disconnect-time setters
 * write straight into mActiveAccumulator, so setActiveAccumulator must have run before them.
 */
package com.sollevel.conn.util;

import android.content.Context;

import com.sollevel.accumulator.DataAccumulator;
import com.sollevel.accumulator.OMAccumulator;
import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.wlan.OMWifiInfo;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.UserPref;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.ConversionUtil;
import com.sollevel.util.StringUtil;
import com.sollevel.util.TimeUtil;
import com.sollevel.util.Util;

import java.util.Locale;

/**
 * This class is responsible for accumulating data from connection manager into an accumulator.
 */
public class ConnectionAccumulatorHelper {
    private static final String TAG = "ConnectionAccumulatorHelper";
    /**
     * Shared store that the active accumulator is registered in and serialized through.
     */
    private DataAccumulator mDataAccumulator;
    private OMAccumulator mActiveAccumulator;       // current active accumulator
    private Context mContext;
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static ConnectionAccumulatorHelper mInstance = null;

    /**
     * getAccumulator acts only on AMION_RETRY, AMION_DEFERRED and MDS_CONNECTION_REQUEST;
     * INHERITED_CONNECTION and CONNECTION_REQUEST make it return null.
     */
    public enum AccumulatorState {
        INHERITED_CONNECTION, CONNECTION_REQUEST, AMION_RETRY, MDS_CONNECTION_REQUEST, AMION_DEFERRED
    }

    private ConnectionAccumulatorHelper(Context c) {
        mDataAccumulator = DataAccumulator.getInstance();
        mContext = c;
    }

    /**
     * Only the first call's context is stored; later calls ignore c and return the instance built
     * with that first context.
     */
    public static ConnectionAccumulatorHelper getInstance(Context c) {
        if (mInstance == null) {
            mInstance = new ConnectionAccumulatorHelper(c);
        }
        return mInstance;
    }

    public OMAccumulator getActiveAccumulator() {
        return mActiveAccumulator;
    }

    /**
     * This method sets connection info into the given OMAccumulator
     *
     * @param wifi network being attempted
     * @param connMode enum indicating the mode of connection
     * @param context the application context
     */
    public void setConnectionInfo(WiFiNetwork wifi, EnumConnectionMode connMode, Context context,
                                             OMAccumulator accumulator, String baseSessionId) {
        UserPref up = UserPref.getInstance(context);
        ApplicationPrefs ap = ApplicationPrefs.getInstance(context);
        String userId = up.getUserName();
        String domain = up.getDomain();
        String cid = ap.getClientID();

        if (domain.length() > 0) {
            userId += "@" + domain;
        }

        OMLeafAccumulator deviceTimeAccumulator = new OMLeafAccumulator("DeviceTime",
                TimeUtil.getCurrentDeviceTime());
        accumulator.addLeafAccumulator(deviceTimeAccumulator);

        OMLeafAccumulator leafAccumulator1 = new OMLeafAccumulator("ConnectionStartTime",
                TimeUtil.getCurrentTime());
        accumulator.addLeafAccumulator(leafAccumulator1);

        OMLeafAccumulator leafAccumulator1a = new OMLeafAccumulator("ConnectionStartMillis",
                Long.toString(System.currentTimeMillis()));
        accumulator.addLeafAccumulator(leafAccumulator1a);

        // Any mode other than OS_CONN, including a null mode, records the caller's base session
        // id.
        if (connMode != EnumConnectionMode.OS_CONN) {
            OMLeafAccumulator leafAccumulator1b = new OMLeafAccumulator("baseSessionId", baseSessionId);
            accumulator.addLeafAccumulator(leafAccumulator1b);
        }

        // Check if userId is empty,
        //    and if so then create a userId entry from the client id
        if (StringUtil.isNullOrEmpty(userId)) {
            userId = String.format("cid-%s", cid);
        }

        OMLeafAccumulator sdkVersionAccumulator = new OMLeafAccumulator("sdkVersion", Util.getSDKVersion());
        accumulator.addLeafAccumulator(sdkVersionAccumulator);

        OMLeafAccumulator userIdAccumulator = new OMLeafAccumulator("userId", userId);
        accumulator.addLeafAccumulator(userIdAccumulator);

        OMLeafAccumulator clientIDAccumulator = new OMLeafAccumulator("clientId", cid);
        accumulator.addLeafAccumulator(clientIDAccumulator);

        OMLeafAccumulator clientIDTimestampAccumulator = new OMLeafAccumulator("timestamp", up.getClientIDTimestamp());
        accumulator.addLeafAccumulator(clientIDTimestampAccumulator);

        // A null mode adds no "Mode" leaf, while connect-reason handling below still adds
        // "unknown" for it.
        if (connMode != null) {
            OMLeafAccumulator conModeAccum = new OMLeafAccumulator("Mode", connMode.toString());
            accumulator.addLeafAccumulator(conModeAccum);
        }

        OMAccumulator networkInfoAccumulator = new OMAccumulator("NetworkInfo");

        // The client MAC comes from the state machine's current Wi-Fi info and is lowercased with
        // an English locale so the result does not depend on the device locale; when unavailable
        // the leaf is still added with a null value.
        OMWifiInfo wifiInfo = ConnectionManagerSM.getInstance(mContext).getWifiConnectionInfo();
        String clientMac = null;
        if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
            clientMac = wifiInfo.getMacAddress().toLowerCase(Locale.ENGLISH);
        }

        OMLeafAccumulator clientMacAccumulator = new OMLeafAccumulator("clientMacAddress", clientMac);
        networkInfoAccumulator.addLeafAccumulator(clientMacAccumulator);

        OMLeafAccumulator dirIdAccum = new OMLeafAccumulator("directoryId", wifi.getDirID());
        networkInfoAccumulator.addLeafAccumulator(dirIdAccum);

        OMLeafAccumulator wifiSsidAccumulator = new OMLeafAccumulator("ssid", wifi.mSsid);
        networkInfoAccumulator.addLeafAccumulator(wifiSsidAccumulator);

        String apMacAddress = null;
        if (wifi.mBssid != null) {
            apMacAddress = wifi.mBssid.toLowerCase(Locale.ENGLISH);
        }

        OMLeafAccumulator accessPointMacAddress = new OMLeafAccumulator("accessPointMacAddress",
                apMacAddress);
        networkInfoAccumulator.addLeafAccumulator(accessPointMacAddress);

        String securityMode;
        // Networks identified through a network record report that record's security mode; others
        // map the Android security type through WiFiNetwork.
        if (wifi.isIpassIdentifiedNetwork()) {
            securityMode = wifi.mNwRec.getSecurityMode();
        } else {
            securityMode = WiFiNetwork.android2ipassWifiEncryption(wifi.mSecurity);
        }
        OMLeafAccumulator securityModeAccumulator = new OMLeafAccumulator("securityMode", securityMode);
        networkInfoAccumulator.addLeafAccumulator(securityModeAccumulator);

        OMLeafAccumulator wifiSignalLevel = new OMLeafAccumulator("signalStrength",
                String.valueOf(wifi.mSignalLevel));
        networkInfoAccumulator.addLeafAccumulator(wifiSignalLevel);

        // The same signal level is stored raw and as a percentage computed by ConversionUtil from
        // its dBm value.
        OMLeafAccumulator wifiSignalPercentage = new OMLeafAccumulator("signalPercentage",
                String.valueOf(ConversionUtil.convertWifiDbmToPercentage(wifi.mSignalLevel)));

        networkInfoAccumulator.addLeafAccumulator(wifiSignalPercentage);

        // Auth details are added only when a network record exists and the network is not
        // exclusive; by default both fields hold the record's auth method, while EAP networks
        // report "8021x" as the method and the EAP protocol as the access procedure, and empty
        // values are left out.
        if (wifi.mNwRec != null && !wifi.isExclusive()) {
            String authMethod = StringUtil.null2Empty(wifi.mNwRec.getAuthMethod());
            String accessProtocol = authMethod;
            if (wifi.supportsEap()) {
                accessProtocol = getAccessProcedure(wifi);
                // eap supported network is treated as
                // 8021x authentication
                authMethod = "8021x";
            }

            if (!StringUtil.isNullOrEmpty(authMethod)) {
                OMLeafAccumulator authMethodAccumulator = new OMLeafAccumulator("authMethod", authMethod);
                networkInfoAccumulator.addLeafAccumulator(authMethodAccumulator);
            }

            if (!StringUtil.isNullOrEmpty(accessProtocol)) {
                OMLeafAccumulator accessProcedureAccumulator = new OMLeafAccumulator("accessProcedure",
                        accessProtocol);
                networkInfoAccumulator.addLeafAccumulator(accessProcedureAccumulator);
            }
        }

        accumulator.addAccumulator(networkInfoAccumulator);

        setConnectReasonParams(connMode, accumulator);
    }

    /**
     * Returns an empty string when there is no record or EAP config, which makes the caller omit
     * "accessProcedure".
     */
    private String getAccessProcedure(WiFiNetwork wifiNetwork) {
        String accessProcedure = "";
        if (wifiNetwork.mNwRec != null && wifiNetwork.mNwRec.getEapConfig() != null) {
            accessProcedure = wifiNetwork.mNwRec.getEapConfig().getProtocol();
        }
        return accessProcedure;
    }

    /**
     * OS_CONN adds no connectReason leaf; USER_CONN, FORCED_CONN and AUTO_CONN map to "user",
     * "forced" and "auto", and any other mode, null included, records "unknown".
     */
    private void setConnectReasonParams(EnumConnectionMode connMode, OMAccumulator accumulator) {
        String connReason = "unknown";
        if (connMode != EnumConnectionMode.OS_CONN) {
            if (connMode == EnumConnectionMode.USER_CONN) {
                connReason = "user";
            } else if (connMode == EnumConnectionMode.FORCED_CONN) {
                connReason = "forced";
            } else if (connMode == EnumConnectionMode.AUTO_CONN) {
                connReason = "auto";
            }
            OMLeafAccumulator leafAccumulator = new OMLeafAccumulator("connectReason", connReason);
            accumulator.addLeafAccumulator(leafAccumulator);
        }
    }

    /**
     * Stamps the active accumulator, so setActiveAccumulator must have been called first.
     */
    public void setDisconnectStartTime() {
        OMAccumulator accumulator = mActiveAccumulator;
        OMLeafAccumulator leafAccumulator = new OMLeafAccumulator("DisconnectStartTime",
                TimeUtil.getCurrentTime());
        accumulator.addLeafAccumulator(leafAccumulator);
    }

    /**
     * This method sets the disconnect end time into the connection accumulator
     */
    public void setDisconnectEndTime() {
        OMAccumulator accumulator = mActiveAccumulator;
        String disconnectStartTime = accumulator.getValue("DisconnectStartTime");
        // if disconnect start time is not available yet, set it
        // to the same as end time
        if (StringUtil.isNullOrEmpty(disconnectStartTime)) {
            // With no recorded start, start and end are stamped at the same moment, giving a
            // zero-length disconnect.
            accumulator.addLeafAccumulator(new OMLeafAccumulator("DisconnectStartTime",
                    TimeUtil.getCurrentTime()));
        }

        accumulator.addLeafAccumulator(new OMLeafAccumulator("DisconnectEndTime",
                TimeUtil.getCurrentTime()));

        accumulator.addLeafAccumulator(new OMLeafAccumulator("DisconnectEndTimeMillis",
                Long.toString(System.currentTimeMillis())));
    }

    public void setActiveAccumulator(OMAccumulator accumulator) {
        mActiveAccumulator = accumulator;
        // Replacing the "ConnectionInfo" entry keeps the shared DataAccumulator and this helper
        // pointing at the same object.
        mDataAccumulator.replaceAccumulator("ConnectionInfo", mActiveAccumulator);
    }

    private void serializeAccumulator() {
        mDataAccumulator.serializeAccumulator(mContext, mActiveAccumulator);
    }

    public OMAccumulator getAccumulator(AccumulatorState accumulatorState) {
        Log.i(TAG, "Creating accumulator for ", accumulatorState);
        OMAccumulator accumulator = null;
        // Retry and deferred cases persist the current active accumulator, then install a fresh
        // "ConnectionInfo" accumulator as active and return it.
        if (accumulatorState == AccumulatorState.AMION_RETRY ||
                accumulatorState == AccumulatorState.AMION_DEFERRED) {
            // persist current accumulator
            serializeAccumulator();
            setActiveAccumulator(new OMAccumulator("ConnectionInfo"));
            accumulator = getActiveAccumulator();
        } else if (accumulatorState == AccumulatorState.MDS_CONNECTION_REQUEST) {
            // The MDS accumulator is new but not made active here; it becomes active when passed
            // to onMdsConnectedState.
            accumulator = new OMAccumulator("ConnectionInfo");
        }
        return accumulator;
    }

    /**
     * Persists whatever the active accumulator has collected when the state machine goes idle.
     */
    public void onIdleState() {
        // persist any accumulator that has been collected
        serializeAccumulator();
    }

    public void onConnectingState(OMAccumulator accumulator) {
        setActiveAccumulator(accumulator);
    }

    public void onMdsConnectedState(OMAccumulator accumulator) {
        setActiveAccumulator(accumulator);
    }

    public void onMdsExitState() {
        // persist any accumulator that has been collected
        serializeAccumulator();
    }
}
