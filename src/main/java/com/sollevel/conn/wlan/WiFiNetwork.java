package com.sollevel.conn.wlan;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import com.fendatro.smartconnect.credential.SMCCredential;
import com.sollevel.auth.AuthNetworkRecord;
import com.sollevel.auth.AuthNetworkRecordBuilder;
import com.sollevel.auth.AuthRecordList;
import com.sollevel.conn.BaseNetwork;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.constants.EnumOMNetworkType;
import com.sollevel.data.CMPolicyXml;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwListStore;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.IpassNwRecordList;
import com.sollevel.data.UserPref;
import com.sollevel.preauth.data.PreAuthAction;
import com.sollevel.themis.QoE;
import com.sollevel.themis.ThemisAPResponse;
import com.sollevel.themis.ThemisNetworksResponse;
import com.sollevel.util.Constants;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;

/**
 * One Wi-Fi network (an SSID with its security), as scanned and as the connection engine works
 * with it.
 * <p>
 * Security is kept in the Android-side form: "Open", "WEP", "WPA" (any pre-shared key or SAE
 * network) or "EAP" (802.1X). The directory keeps it as a bit mask, see
 * {@link #android2ipassWifiEncryption(String)}.
 * <p>
 * What the SDK knows about the network comes from two sources: the directory records
 * ({@link #loadDirectoryRecord(Context)}) and the Themis assessment
 * ({@link #setThemisNetworksResponse(Context, ThemisAPResponse)}). Both are turned into the
 * ordered authentication records the login walks through: directory records first, then one
 * record for each access type Themis adds. When Themis knows the network but reports no usable
 * access type for a directory network, that network is a Themis false positive and keeps only
 * its personal (key-only) directory records. mNwRec is the record in use: the first one after a
 * rebuild, then the one the login picked.
 */
public class WiFiNetwork extends BaseNetwork {

    private static final String SECURITY_OPEN = "Open";
    private static final String SECURITY_WEP = "WEP";
    private static final String SECURITY_WPA = "WPA";
    private static final String SECURITY_EAP = "EAP";

    // Directory security mask: per generation two key bits and two 802.1X bits.
    private static final int IPASS_SEC_OPEN = 0x1;
    private static final int IPASS_SEC_WEP = 0x2;
    private static final int IPASS_SEC_PSK = 0x330;
    private static final int IPASS_SEC_8021X = 0xccc;

    public String mSsid = "";
    public String mBssid = "";
    public String mStrippedBssid = "";
    public String mSecurity = SECURITY_OPEN;
    public String mCapabilities = "";
    public int mSignalLevel;
    public int mFrequency;
    public boolean mHiddenSsid;
    public IpassNwRecord mNwRec;

    private final ArrayList<AccessPoint> mAccessPoints = new ArrayList<AccessPoint>();
    private final ArrayList<AccessPoint> mHopOnAccessPoints = new ArrayList<AccessPoint>();

    // directory and Themis knowledge, and the records built from them
    private IpassNwRecordList mDirectoryRecords;
    private boolean mDirectoryLoaded;
    private ThemisAPResponse mThemisResponse;
    private int mThemisMinRanking;
    private AuthRecordList mAuthRecords = new AuthRecordList(null, false);
    private int mAuthRecordIndex = -1;
    private boolean mExclusive;
    private CMPolicyXml.CMPolicy mCmPolicy;

    private int mThemisRankingStatus = -1;
    private int mThemisMinSignalLevel = -1;
    private int mRank;
    private int mNoConnectReason;
    private int mUISignalLevel;
    private boolean mPreferred;
    private boolean mManagedQoE;

    // state of the current connection attempt
    private String mWifiKey;
    private SMCCredential mSMCCredential;
    private PreAuthAction mPreAuthAction;
    private boolean mBlackListedInPreAuth;
    private boolean mFalsePositive;
    private boolean mSendFalsePositiveRecord;
    private boolean mUserProbeEnabled;
    private boolean mUserProbeSuccess;
    private boolean mLoginSucceeded;
    private boolean mRoamingAlertShown;
    private String mTCMsg;
    private String mCaptchaURL;

    public WiFiNetwork() {
    }

    public WiFiNetwork(String ssid, String bssid, String capabilities, int signal, int frequency, String security) {
        mSsid = ssid;
        setBssid(bssid);
        mCapabilities = capabilities;
        mSignalLevel = signal;
        mFrequency = frequency;
        mSecurity = security;
    }

    /**
     * One access point (BSSID) of the network. Two are equal when their BSSIDs are, in any case.
     */
    public static class AccessPoint {
        private final String mBssid;
        private final int mSignalLevel;
        private final int mFrequency;

        public AccessPoint(String bssid, int signalLevel, int frequency) {
            mBssid = bssid;
            mSignalLevel = signalLevel;
            mFrequency = frequency;
        }

        public String getBssid() {
            return mBssid;
        }

        /** RSSI in dBm. */
        public int getSignalLevel() {
            return mSignalLevel;
        }

        /** MHz. */
        public int getFrequency() {
            return mFrequency;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof AccessPoint)) {
                return false;
            }
            String other = ((AccessPoint) obj).mBssid;
            return (mBssid == null) ? other == null : mBssid.equalsIgnoreCase(other);
        }

        @Override
        public int hashCode() {
            return (mBssid == null) ? 0 : mBssid.toLowerCase(Locale.US).hashCode();
        }
    }

    // ------------------------------------------------------------------ security strings

    /**
     * The security of a scanned network from its capabilities, e.g. "[WPA2-PSK-CCMP][ESS]" gives
     * "WPA".
     */
    private static String getScanResultSecurity(String capabilities) {
        if (capabilities == null) {
            return SECURITY_OPEN;
        }
        if (capabilities.contains("EAP")) {
            return SECURITY_EAP;
        }
        if (capabilities.contains("WEP")) {
            return SECURITY_WEP;
        }
        if (capabilities.contains("PSK") || capabilities.contains("SAE") || capabilities.contains("WPA")) {
            return SECURITY_WPA;
        }
        return SECURITY_OPEN;
    }

    /**
     * The security of a saved configuration, in the form scanned networks get.
     */
    @SuppressWarnings("deprecation")
    public static String getWifiConfigurationSecurity(WifiConfiguration config) {
        BitSet keyMgmt = config.allowedKeyManagement;
        if (keyMgmt.get(WifiConfiguration.KeyMgmt.WPA_EAP) || keyMgmt.get(WifiConfiguration.KeyMgmt.IEEE8021X)
                || keyMgmt.get(WifiConfiguration.KeyMgmt.SUITE_B_192)) {
            return SECURITY_EAP;
        }
        if (keyMgmt.get(WifiConfiguration.KeyMgmt.WPA_PSK) || keyMgmt.get(WifiConfiguration.KeyMgmt.SAE)) {
            return SECURITY_WPA;
        }
        if (config.wepKeys != null) {
            for (String key : config.wepKeys) {
                if (key != null) {
                    return SECURITY_WEP;
                }
            }
        }
        return SECURITY_OPEN;
    }

    /**
     * The SSID without the double quotes Android puts around text SSIDs. Null stays null.
     */
    public static String stripSsidQuotes(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * The directory security mask (decimal) matching an Android-side security: "Open" gives "1",
     * "WEP" "2", "WPA" "816" (WPA and WPA2 pre-shared key), "EAP" "3276" (every 802.1X mode).
     * Anything else gives "0", which matches no record.
     */
    public static String android2ipassWifiEncryption(String security) {
        int mask = 0;
        if (SECURITY_OPEN.equalsIgnoreCase(security)) {
            mask = IPASS_SEC_OPEN;
        } else if (SECURITY_WEP.equalsIgnoreCase(security)) {
            mask = IPASS_SEC_WEP;
        } else if (SECURITY_WPA.equalsIgnoreCase(security)) {
            mask = IPASS_SEC_PSK;
        } else if (SECURITY_EAP.equalsIgnoreCase(security)) {
            mask = IPASS_SEC_8021X;
        }
        return String.valueOf(mask);
    }

    /**
     * The Android-side security of a directory security mask; the strongest kind in the mask
     * wins. A mask that is not a number gives "Open".
     */
    public static String ipass2AndroidWifiEncryption(String security) {
        int mask = 0;
        try {
            mask = Integer.parseInt(security.trim());
        } catch (Exception e) {
            // not a mask: treated as open
        }
        if ((mask & IPASS_SEC_8021X) != 0) {
            return SECURITY_EAP;
        }
        if ((mask & IPASS_SEC_PSK) != 0) {
            return SECURITY_WPA;
        }
        if ((mask & IPASS_SEC_WEP) != 0) {
            return SECURITY_WEP;
        }
        return SECURITY_OPEN;
    }

    /**
     * The BSSID without colons, the form Themis uses.
     */
    public String stripBssid(String bssid) {
        return StringUtil.stripBssid(bssid);
    }

    // ------------------------------------------------------------------ identity and scan data

    @Override
    public EnumOMNetworkType getNetworkType() {
        return EnumOMNetworkType.WIFI;
    }

    public String getSSID() {
        return mSsid;
    }

    public String getBSSID() {
        return mBssid;
    }

    public String getSecurity() {
        return mSecurity;
    }

    public String getCapabilities() {
        return mCapabilities;
    }

    public boolean ssidDefined() {
        return !StringUtil.isNullOrEmpty(mSsid);
    }

    public boolean isSsidSame(String ssid) {
        return mSsid != null && mSsid.equals(ssid);
    }

    public int getSignalLevel() {
        return mSignalLevel;
    }

    public void setSignal(int signalLevel) {
        mSignalLevel = signalLevel;
    }

    public void setBssid(String bssid) {
        mBssid = bssid;
        mStrippedBssid = StringUtil.stripBssid(bssid);
    }

    /** MHz. */
    public double getFrequency() {
        return mFrequency;
    }

    public void setFrequency(int frequency) {
        mFrequency = frequency;
    }

    public void setUISignalLevel(int level) {
        mUISignalLevel = level;
    }

    public void updateFromScanResult(ScanResult scanResult) {
        mSsid = scanResult.SSID;
        setBssid(scanResult.BSSID);
        mCapabilities = (scanResult.capabilities == null) ? "" : scanResult.capabilities;
        mSignalLevel = scanResult.level;
        mFrequency = scanResult.frequency;
        mSecurity = getScanResultSecurity(scanResult.capabilities);
    }

    public boolean hasSecurity() {
        return !SECURITY_OPEN.equals(mSecurity);
    }

    public boolean isSecured() {
        return hasSecurity();
    }

    /**
     * True when joining takes a pre-shared key (WEP or WPA); 802.1X networks take credentials.
     */
    public boolean requiresPsk() {
        return SECURITY_WEP.equals(mSecurity) || SECURITY_WPA.equals(mSecurity);
    }

    public boolean supportsEap() {
        return SECURITY_EAP.equals(mSecurity) || (mNwRec != null && mNwRec.is8021X());
    }

    public boolean isHidden() {
        return mHiddenSsid || (mNwRec != null && !mNwRec.getBroadcast());
    }

    /**
     * The key set for the network, else the one its directory record carries.
     */
    public String getWifiKey() {
        if (!StringUtil.isNullOrEmpty(mWifiKey)) {
            return mWifiKey;
        }
        return (mNwRec != null) ? mNwRec.getSecurityKey() : null;
    }

    public void setPassword(String wifiKey) {
        mWifiKey = wifiKey;
    }

    /**
     * Whether the SDK may remove the network's saved configuration even when it is secured: only
     * for networks it knows from the directory or Themis, whose configuration it made.
     */
    public boolean removeConfig() {
        return isIpassIdentifiedNetwork();
    }

    // ------------------------------------------------------------------ access points

    /**
     * Adds the access point, or updates its signal and frequency when the BSSID is listed.
     */
    public synchronized void addAccessPoint(String bssid, int signalLevel, int frequency) {
        AccessPoint accessPoint = new AccessPoint(bssid, signalLevel, frequency);
        int index = mAccessPoints.indexOf(accessPoint);
        if (index >= 0) {
            mAccessPoints.set(index, accessPoint);
        } else {
            mAccessPoints.add(accessPoint);
        }
    }

    /**
     * Adds the access points whose BSSIDs are not listed yet.
     */
    public synchronized void addAccessPoints(List<AccessPoint> accessPoints) {
        for (AccessPoint accessPoint : accessPoints) {
            if (!mAccessPoints.contains(accessPoint)) {
                mAccessPoints.add(accessPoint);
            }
        }
    }

    /**
     * A copy of the list.
     */
    public synchronized ArrayList<AccessPoint> getAccessPointList() {
        return new ArrayList<AccessPoint>(mAccessPoints);
    }

    public synchronized void clearAccessPoints() {
        mAccessPoints.clear();
    }

    /**
     * The access points the device moved through during the connection; a copy of the list.
     */
    public synchronized ArrayList<AccessPoint> getHopOnAccessPointList() {
        return new ArrayList<AccessPoint>(mHopOnAccessPoints);
    }

    public synchronized void addHopOnAccessPoint(AccessPoint accessPoint) {
        mHopOnAccessPoints.add(accessPoint);
    }

    public synchronized void clearHopOnAccessPoints() {
        mHopOnAccessPoints.clear();
    }

    // ------------------------------------------------------------------ directory and records

    /**
     * Looks the network up in the directory and rebuilds the authentication records.
     */
    public void loadDirectoryRecord(Context context) {
        IpassNwRecordList list = IpassNwListStore.getInstance(context).getNetworkRecord(mSsid, mSecurity);
        synchronized (this) {
            setDirectoryRecords(list);
            buildAuthRecords(context);
        }
    }

    public synchronized boolean isDirectoryInformationLoaded() {
        return mDirectoryLoaded;
    }

    /**
     * FHIS debug mode: the network is taken as an FHIS network.
     */
    public void initFhisNetworkFields(Context context) {
        initDebugNetworkFields(context, "FHIS", Constants.FHIS_THEMIS_DIR_ID);
    }

    /**
     * DS debug mode: the network is taken as a DS network.
     */
    public void initDSNetworkFields(Context context) {
        initDebugNetworkFields(context, "DS", Constants.DS_THEMIS_DIR_ID);
    }

    private synchronized void initDebugNetworkFields(Context context, String authMethod, String directoryId) {
        IpassNwRecord record = new IpassNwRecord(mSsid, "", "", authMethod, null,
                android2ipassWifiEncryption(mSecurity), null, IpassNwRecord.Source.DIRECTORY, 0, directoryId, "0");
        record.setPasswordMode(UserPref.getInstance(context));
        IpassNwRecordList list = new IpassNwRecordList();
        list.add(record);
        setDirectoryRecords(list);
        buildAuthRecords(context);
    }

    private void setDirectoryRecords(IpassNwRecordList list) {
        mDirectoryRecords = list;
        mExclusive = (list != null) && list.isExclusive();
        mDirectoryLoaded = true;
    }

    public boolean isDirectoryNetwork() {
        IpassNwRecordList list = mDirectoryRecords;
        return list != null && !list.isEmpty();
    }

    /**
     * True while the network has a record: it is known from the directory or from Themis.
     */
    public boolean isIpassIdentifiedNetwork() {
        return mNwRec != null;
    }

    public void setNetworkRecord(IpassNwRecord record) {
        mNwRec = record;
    }

    /**
     * The access procedure of the record in use ("GIS", "DS", "8021x", ...), "" without one.
     */
    public String getAuthMethod() {
        IpassNwRecord record = mNwRec;
        return (record == null) ? "" : StringUtil.null2Empty(record.getAuthMethod());
    }

    public String getDirID() {
        IpassNwRecord record = mNwRec;
        return (record == null) ? "" : record.getDirectoryId();
    }

    /**
     * The access type of the record in use; without one X8021 for 802.1X networks, else Other.
     */
    public EnumAuthenticationMethod getAccessType() {
        if (mNwRec != null) {
            return NetworkUtil.getAccessType(mNwRec.getAuthMethod());
        }
        return supportsEap() ? EnumAuthenticationMethod.X8021 : EnumAuthenticationMethod.Other;
    }

    /**
     * The access type Themis rates best, else that of the first record, else getAccessType().
     */
    public synchronized EnumAuthenticationMethod getBestAuthMethod() {
        ThemisNetworksResponse best = getBestThemisEntry();
        if (best != null) {
            return NetworkUtil.getAccessType(best.mType.toUpperCase(Locale.US));
        }
        AuthNetworkRecord first = mAuthRecords.get(0);
        return (first != null) ? first.getAuthMethod() : getAccessType();
    }

    /**
     * True when a record needs a login (any access type but personal).
     */
    public synchronized boolean supportsAuthentication() {
        for (AuthNetworkRecord record : mAuthRecords.getAllRecords()) {
            if (isLoginMethod(record.getAuthMethod())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when an enabled record needs the user's name and password.
     */
    public synchronized boolean requiresUsernamePassword() {
        return mAuthRecords.requiresCredentialsVerification();
    }

    public synchronized AuthRecordList getAuthRecords() {
        return mAuthRecords;
    }

    /**
     * The record the login is at; before the first getNextEnabledAuthRecord() the first record
     * (the session id of a new attempt and the login's entry check are taken from it).
     */
    public synchronized AuthNetworkRecord getCurrentAuthRecord() {
        return mAuthRecords.get(Math.max(mAuthRecordIndex, 0));
    }

    public synchronized boolean hasNextEnabledAuthRecord() {
        return findNextEnabledRecord() >= 0;
    }

    /**
     * Moves to the next enabled record and returns it; null (staying put) when there is none.
     */
    public synchronized AuthNetworkRecord getNextEnabledAuthRecord() {
        int index = findNextEnabledRecord();
        if (index < 0) {
            return null;
        }
        mAuthRecordIndex = index;
        return mAuthRecords.get(index);
    }

    private int findNextEnabledRecord() {
        for (int i = mAuthRecordIndex + 1; i < mAuthRecords.size(); i++) {
            if (mAuthRecords.get(i).isEnabled()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Disables every record built from the same network record as the current one (its other
     * prefix/suffix personalities), so the login moves on to another network record.
     */
    public synchronized void skipCurrentNwRecord() {
        AuthNetworkRecord current = getCurrentAuthRecord();
        if (current == null) {
            return;
        }
        for (AuthNetworkRecord record : mAuthRecords.getAllRecords()) {
            if (record.getNwRecord() == current.getNwRecord()) {
                record.setEnabled(false);
            }
        }
    }

    /**
     * Enables all records again and goes back to before the first one.
     */
    public synchronized void resetAuthRecordIteration() {
        mAuthRecords.enableAllRecords();
        mAuthRecordIndex = -1;
    }

    public synchronized void disableThemisProbeAuthRecords() {
        mAuthRecords.skipThemisProbeRecords(mSsid);
    }

    /**
     * When offloading (forced connection), only the records of directories that allow forced
     * auto connect stay enabled; otherwise all are enabled.
     */
    public synchronized void setOffloadingState(Context context, boolean offloading) {
        if (offloading) {
            mAuthRecords.skipNonOffloadRecords(context);
        } else {
            mAuthRecords.enableAllRecords();
        }
    }

    public synchronized boolean isExclusive() {
        return mExclusive;
    }

    public synchronized void setExclusive(boolean exclusive) {
        mExclusive = exclusive;
        mAuthRecords.setExclusive(exclusive);
    }

    public CMPolicyXml.CMPolicy getCmPolicy() {
        return mCmPolicy;
    }

    public void setCmPolicy(CMPolicyXml.CMPolicy cmPolicy) {
        mCmPolicy = cmPolicy;
    }

    /**
     * Rebuilds the records from the directory records and the Themis response. Called with the
     * lock held.
     */
    private void buildAuthRecords(Context context) {
        List<AuthNetworkRecord> records = new ArrayList<AuthNetworkRecord>();
        boolean falsePositive = isThemisFalsePositiveNetwork();
        if (isDirectoryNetwork()) {
            AuthRecordList directoryRecords = AuthNetworkRecordBuilder.getInstance()
                    .buildAuthRecords(context, mDirectoryRecords);
            for (AuthNetworkRecord record : directoryRecords.getAllRecords()) {
                if (!falsePositive || !isLoginMethod(record.getAuthMethod())) {
                    records.add(record);
                }
            }
        }
        if (mThemisResponse != null) {
            addThemisRecords(context, records);
        }
        mAuthRecords = new AuthRecordList(records, mExclusive);
        mAuthRecordIndex = -1;
        AuthNetworkRecord first = mAuthRecords.get(0);
        mNwRec = (first != null) ? first.getNwRecord() : null;
    }

    /**
     * One record per access type Themis rates usable, at or above the user's minimum ranking,
     * that the records do not cover yet; best rated first. Probe entries (not yet verified by
     * Themis) give probe records, which automatic connections skip.
     */
    private void addThemisRecords(Context context, List<AuthNetworkRecord> records) {
        Config config = Config.getInstance(context);
        UserPref userPref = UserPref.getInstance(context);
        List<ThemisNetworksResponse> entries = new ArrayList<ThemisNetworksResponse>(
                mThemisResponse.getThemisNetworksResponse());
        while (!entries.isEmpty()) {
            ThemisNetworksResponse entry = entries.get(0);
            for (ThemisNetworksResponse candidate : entries) {
                if (candidate.mPredictedSuccess > entry.mPredictedSuccess) {
                    entry = candidate;
                }
            }
            entries.remove(entry);
            if (!isUsable(entry) || entry.mPredictedSuccess < mThemisMinRanking) {
                continue;
            }
            String authMethod = entry.mType.toUpperCase(Locale.US);
            EnumAuthenticationMethod method = NetworkUtil.getAccessType(authMethod);
            String directoryId = getThemisDirectoryId(method);
            if (directoryId == null || containsMethod(records, method)) {
                continue;
            }
            IpassNwRecord nwRecord = new IpassNwRecord(mSsid, "", "", authMethod, null,
                    android2ipassWifiEncryption(mSecurity), null, IpassNwRecord.Source.THEMIS, 0, directoryId, "0");
            nwRecord.setPasswordMode(userPref);
            boolean probe = entry.mProbe == 1;
            if (method == EnumAuthenticationMethod.DS || method == EnumAuthenticationMethod.FHIS) {
                records.add(new AuthNetworkRecord(nwRecord, probe));
            } else {
                records.add(new AuthNetworkRecord(nwRecord, config.getAuthFormat(directoryId), "", "",
                        config.isDirUsidEnabled(directoryId), probe, probe));
            }
        }
    }

    private static String getThemisDirectoryId(EnumAuthenticationMethod method) {
        switch (method) {
            case GIS:
            case GC:
            case CG:
                return Constants.GIS_CG_GC_THEMIS_DIR_ID;
            case DS:
                return Constants.DS_THEMIS_DIR_ID;
            case FHIS:
                return Constants.FHIS_THEMIS_DIR_ID;
            default:
                return null;
        }
    }

    private static boolean containsMethod(List<AuthNetworkRecord> records, EnumAuthenticationMethod method) {
        for (AuthNetworkRecord record : records) {
            if (record.getAuthMethod() == method) {
                return true;
            }
        }
        return false;
    }

    private static boolean isLoginMethod(EnumAuthenticationMethod method) {
        return method != EnumAuthenticationMethod.Other && method != EnumAuthenticationMethod.Unknown;
    }

    // ------------------------------------------------------------------ Themis

    /**
     * Takes the Themis assessment of the network and rebuilds the records (reading the directory
     * first if that was not done yet).
     */
    public void setThemisNetworksResponse(Context context, ThemisAPResponse response) {
        IpassNwRecordList list = null;
        boolean loadDirectory = !isDirectoryInformationLoaded();
        if (loadDirectory) {
            list = IpassNwListStore.getInstance(context).getNetworkRecord(mSsid, mSecurity);
        }
        int minRanking = UserPref.getInstance(context).getMinimumRankingThreshold();
        synchronized (this) {
            if (loadDirectory && !mDirectoryLoaded) {
                setDirectoryRecords(list);
            }
            mThemisResponse = response;
            mThemisMinRanking = minRanking;
            buildAuthRecords(context);
        }
    }

    /**
     * An entry counts when it names an access type and Themis rates it or asks for a probe.
     */
    private static boolean isUsable(ThemisNetworksResponse entry) {
        return entry != null && entry.mType != null && (entry.mPredictedSuccess > 0 || entry.mProbe == 1);
    }

    private boolean hasUsableThemisEntry() {
        return getBestThemisEntry() != null;
    }

    private ThemisNetworksResponse getBestThemisEntry() {
        ThemisAPResponse response = mThemisResponse;
        ThemisNetworksResponse best = null;
        if (response != null) {
            for (ThemisNetworksResponse entry : response.getThemisNetworksResponse()) {
                if (isUsable(entry) && (best == null || entry.mPredictedSuccess > best.mPredictedSuccess)) {
                    best = entry;
                }
            }
        }
        return best;
    }

    public boolean isThemisStatusKnown() {
        return mThemisResponse != null;
    }

    /**
     * True without a Themis response, or when Themis lists no access type for the network.
     */
    public boolean hasEmptyThemisNetworksResponse() {
        ThemisAPResponse response = mThemisResponse;
        return response == null || response.getThemisNetworksResponse() == null
                || response.getThemisNetworksResponse().isEmpty();
    }

    /**
     * Themis knows the network and rates an access type for it.
     */
    public boolean isThemisDefinedNetwork() {
        return !hasEmptyThemisNetworksResponse() && hasUsableThemisEntry();
    }

    /**
     * A directory network that Themis knows but rates no access type for.
     */
    public boolean isThemisFalsePositiveNetwork() {
        return isDirectoryNetwork() && !hasEmptyThemisNetworksResponse() && !hasUsableThemisEntry();
    }

    /**
     * A directory network Themis confirms.
     */
    public boolean isThemisTruePositiveNetwork() {
        return isDirectoryNetwork() && isThemisDefinedNetwork();
    }

    /**
     * The best predicted success Themis gives, -1 without one.
     */
    public int getBestThemisPredictedSuccess() {
        ThemisNetworksResponse best = getBestThemisEntry();
        return (best != null) ? best.mPredictedSuccess : -1;
    }

    /**
     * True when Themis verified an access type (not only asked for a probe) at or above the
     * user's minimum ranking.
     */
    public boolean hasAutoConnectableThemisResponse() {
        ThemisAPResponse response = mThemisResponse;
        if (response != null) {
            for (ThemisNetworksResponse entry : response.getThemisNetworksResponse()) {
                if (isUsable(entry) && entry.mProbe != 1 && entry.mPredictedSuccess >= mThemisMinRanking) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean canUseThemisResponse() {
        ThemisAPResponse response = mThemisResponse;
        return response != null && response.canUse();
    }

    /**
     * Confidence that the SDK can log in: 5 when Themis verified an access type, 3 when the
     * network only claims one (directory, or a Themis probe), -1 when it needs no login.
     */
    public int getThemisDerivedConfidence() {
        if (!supportsAuthentication()) {
            return -1;
        }
        return hasAutoConnectableThemisResponse() ? 5 : 3;
    }

    public ThemisAPResponse.Source getThemisDataSource() {
        ThemisAPResponse response = mThemisResponse;
        return (response != null) ? response.getSource() : null;
    }

    public QoE getThemisQoE() {
        ThemisAPResponse response = mThemisResponse;
        return (response != null) ? response.qoe : null;
    }

    /**
     * A network that moves with the device (on a train, a plane, ...), as Themis says.
     */
    public boolean isMovingNetwork() {
        ThemisAPResponse response = mThemisResponse;
        return response != null && response.isMobile();
    }

    /**
     * -1 (unknown), 1, 2 (being assessed), 50 (assessed) or 100 (not assessable).
     */
    public int getThemisRankingStatus() {
        return mThemisRankingStatus;
    }

    public void setThemisRankingStatus(int status) {
        mThemisRankingStatus = status;
    }

    /**
     * The weakest signal (dBm) Themis allows for connecting; -1 when none.
     */
    public int getThemisMinSignalLevel() {
        return mThemisMinSignalLevel;
    }

    public void setThemisMinSignalLevel(int signalLevel) {
        mThemisMinSignalLevel = signalLevel;
    }

    /**
     * Assessment (and the connection analytics that go with it) applies to networks the
     * directory or Themis claim.
     */
    public boolean isAssessSupported() {
        return isDirectoryNetwork() || isThemisDefinedNetwork() || isThemisFalsePositiveNetwork();
    }

    // ------------------------------------------------------------------ selection

    /**
     * A network that needs a login and that automatic connections may use: not one whose only
     * records are Themis probes, unless a login on it already succeeded.
     */
    public synchronized boolean isAutoConnectable() {
        return supportsAuthentication()
                && (!mAuthRecords.hasOnlyUserProbeAuthRecord() || mUserProbeSuccess || mLoginSucceeded);
    }

    public int getRank() {
        return mRank;
    }

    public void setRank(int rank) {
        mRank = rank;
    }

    public int getNoConnectReason() {
        return mNoConnectReason;
    }

    public void setNoConnectReason(int reason) {
        mNoConnectReason = reason;
    }

    public boolean isPreferred() {
        return mPreferred;
    }

    public void setPreferred(boolean preferred) {
        mPreferred = preferred;
    }

    public boolean getManagedQoEFlag() {
        return mManagedQoE;
    }

    public void setManagedQoEFlag(boolean managedQoE) {
        mManagedQoE = managedQoE;
    }

    /**
     * A login on the network succeeded.
     */
    public void OnLoginSuccess() {
        mLoginSucceeded = true;
        mFalsePositive = false;
    }

    // ------------------------------------------------------------------ connection attempt state

    public SMCCredential getSMCCredential() {
        return mSMCCredential;
    }

    public void setSMCCredential(SMCCredential credential) {
        mSMCCredential = credential;
    }

    public PreAuthAction getPreAuthAction() {
        return mPreAuthAction;
    }

    public void setPreAuthAction(PreAuthAction action) {
        mPreAuthAction = action;
    }

    public boolean isBlackListedInPreAuth() {
        return mBlackListedInPreAuth;
    }

    public void setBlackListedInPreAuth(boolean blackListed) {
        mBlackListedInPreAuth = blackListed;
    }

    /**
     * The gateway refused the login as if the network were not the partner's.
     */
    public boolean isFalsePostiveNetwork() {
        return mFalsePositive;
    }

    public void setFalsePostiveNetwork(boolean falsePositive) {
        mFalsePositive = falsePositive;
    }

    public void setSendFalsePositiveRecord(boolean send) {
        mSendFalsePositiveRecord = send;
    }

    /**
     * The login in progress uses a Themis probe record.
     */
    public boolean isUserProbeEnabled() {
        return mUserProbeEnabled;
    }

    public void setUserProbeEnabled(boolean enabled) {
        mUserProbeEnabled = enabled;
    }

    public void setUserProbSuccess(boolean success) {
        mUserProbeSuccess = success;
    }

    public boolean isRoamingAlertShown() {
        return mRoamingAlertShown;
    }

    public void setRoamingAlertShown(boolean shown) {
        mRoamingAlertShown = shown;
    }

    /**
     * The terms and conditions text the DS login asks the user to accept.
     */
    public String getTCMsg() {
        return mTCMsg;
    }

    public void setTCMsg(String msg) {
        mTCMsg = msg;
    }

    public String getCaptchaURL() {
        return mCaptchaURL;
    }

    public void setCaptchaURL(String url) {
        mCaptchaURL = url;
    }

    // ------------------------------------------------------------------ copies

    /**
     * Takes over everything from the given network (in place, so holders of this instance see
     * it). The access point lists are copied; the records, the Themis response and the other
     * objects are shared.
     */
    public void copy(WiFiNetwork other) {
        if (other == null || other == this) {
            return;
        }
        ArrayList<AccessPoint> accessPoints = other.getAccessPointList();
        ArrayList<AccessPoint> hopOnAccessPoints = other.getHopOnAccessPointList();
        synchronized (this) {
            mSsid = other.mSsid;
            mBssid = other.mBssid;
            mStrippedBssid = other.mStrippedBssid;
            mSecurity = other.mSecurity;
            mCapabilities = other.mCapabilities;
            mSignalLevel = other.mSignalLevel;
            mFrequency = other.mFrequency;
            mHiddenSsid = other.mHiddenSsid;
            mNwRec = other.mNwRec;
            setConnectionStatus(other.getConnectionStatus());
            mAccessPoints.clear();
            mAccessPoints.addAll(accessPoints);
            mHopOnAccessPoints.clear();
            mHopOnAccessPoints.addAll(hopOnAccessPoints);
            mDirectoryRecords = other.mDirectoryRecords;
            mDirectoryLoaded = other.mDirectoryLoaded;
            mThemisResponse = other.mThemisResponse;
            mThemisMinRanking = other.mThemisMinRanking;
            mAuthRecords = other.mAuthRecords;
            mAuthRecordIndex = other.mAuthRecordIndex;
            mExclusive = other.mExclusive;
            mCmPolicy = other.mCmPolicy;
            mThemisRankingStatus = other.mThemisRankingStatus;
            mThemisMinSignalLevel = other.mThemisMinSignalLevel;
            mRank = other.mRank;
            mNoConnectReason = other.mNoConnectReason;
            mUISignalLevel = other.mUISignalLevel;
            mPreferred = other.mPreferred;
            mManagedQoE = other.mManagedQoE;
            mWifiKey = other.mWifiKey;
            mSMCCredential = other.mSMCCredential;
            mPreAuthAction = other.mPreAuthAction;
            mBlackListedInPreAuth = other.mBlackListedInPreAuth;
            mFalsePositive = other.mFalsePositive;
            mSendFalsePositiveRecord = other.mSendFalsePositiveRecord;
            mUserProbeEnabled = other.mUserProbeEnabled;
            mUserProbeSuccess = other.mUserProbeSuccess;
            mLoginSucceeded = other.mLoginSucceeded;
            mRoamingAlertShown = other.mRoamingAlertShown;
            mTCMsg = other.mTCMsg;
            mCaptchaURL = other.mCaptchaURL;
        }
    }

    /**
     * A copy with its own scalar state, access point lists and record position, so the engine can
     * change it without touching the stored network. The authentication records themselves are
     * shared (their enabled flags are reset at the start of each connection).
     */
    @Override
    public WiFiNetwork clone() {
        WiFiNetwork network = new WiFiNetwork();
        network.copy(this);
        return network;
    }

    /**
     * Networks are the same when SSID and security are.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WiFiNetwork)) {
            return false;
        }
        WiFiNetwork other = (WiFiNetwork) obj;
        return same(mSsid, other.mSsid) && same(mSecurity, other.mSecurity);
    }

    private static boolean same(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return 31 * ((mSsid == null) ? 0 : mSsid.hashCode()) + ((mSecurity == null) ? 0 : mSecurity.hashCode());
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s(%s) sec=%s lvl=%d freq=%d auth=%s dir=%s themis=%d status=%s",
                mSsid, mBssid, mSecurity, mSignalLevel, mFrequency, getAccessType(), getDirID(),
                mThemisRankingStatus, getConnectionStatus());
    }
}
