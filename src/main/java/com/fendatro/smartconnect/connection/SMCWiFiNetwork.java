/*
 * Holds one Wi-Fi network as a snapshot: the package-private constructor copies values from a
 * WiFiNetwork into plain fields, and the getters and security checks afterwards read only those
 * fields. A few values are worked out during that copy instead of copied as is: the access
 * procedure, a numeric connection status, a pre-auth command, and whether removing the network's
 * configuration is allowed. After construction only the credential, Wi-Fi key, managed-QoE and
 * preferred flags and connection timestamp can change. Equality and hashing rest on SSID and BSSID
 * alone, so two snapshots of one access point with different signal or status compare equal.
 */
package com.fendatro.smartconnect.connection;

import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.fendatro.smartconnect.credential.SMCCredential;
import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.preauth.data.PreAuthAction;
import com.sollevel.themis.QoE;
import com.sollevel.util.StringUtil;

public class SMCWiFiNetwork extends SMCNetwork {
    /**
     * Number of buckets getUiSignalLevel asks the platform for, so the UI level runs from 0 to 3.
     */
    private static final int UI_SIGNAL_LEVELS = 4;

    private static final String CAPABILITY_PSK = "-PSK-";
    private static final String CAPABILITY_WEP = "WEP";
    private static final String EAP = "EAP";
    private static final String IEEE8021X = "8021X";
    private static final String OPEN = "Open";  // Has no authentication
    private static final String WEP = "WEP";
    private static final String WPA = "WPA";
    private static final String WPA2 = "WPA2";

    private SMCCredential mCredential = null;
    private String mAccessType = "";
    private String mBssid = "";
    private String mCapabilities = "";
    private String mCaptchaUrl = "";
    private String mDirId = "";
    private String mPreAuthActionCommand = "";
    private String mSecurity = "";
    private String mSsid = "";
    private String mTncMessage = "";
    private String mWifiKey = "";
    private boolean mDirectoryNetwork = false;
    private boolean mIsBlackListedInPreAuth = false;
    private boolean mIsExclusive = false;
    private boolean mIsHidden = false;
    private boolean mIsIpassIdentifiedNetwork = false;
    private boolean mIsManagedQoE = false;
    private boolean mIsMovingNetwork = false;
    private boolean mIsPreferredNetwork = false;
    private boolean mIsThemisStatusKnown = false;
    private boolean mIsThemisDefinedNetwork = false;
    private boolean mIsThemisFalsePositiveNetwork = false;
    private boolean mIsThemisTruePositiveNetwork = false;
    private boolean mIsUserProbeEnabled = false;
    private boolean mRemoveNetworkAllowed = false;
    private boolean mRequiresAuthentication = false;
    private boolean mRequiresCredentials = false;
    private boolean mIsAutoConnectable = false;
    /**
     * The -1 defaults here and below stay in place for instances built with the public no-arg
     * constructor, which fills in no field.
     */
    private int mConfidence = -1;
    private int mConnectionStatus = 0;
    private int mPredictedSuccess = -1;
    private int mSignalLevel = -1;
    private int mThemisRankingStatus = -1;
    private long mConnectionTimeStamp = 0;
    /**
     * While this is null, every getQoE... method returns -1 and hasHistoricQoE returns false.
     */
    private QoE mQoE;   // Null => Unknown

    public SMCWiFiNetwork() {
        super("wifi");
    }

    /**
     * Copies every field except mCredential and mConnectionTimeStamp, which keep their defaults
     * until their setters are called.
     */
    SMCWiFiNetwork(WiFiNetwork wn) {
        super("wifi");
        // Stores the access procedure that NetworkUtil derives from the raw access type rather
        // than the raw value, so getUsageType and toString see the derived form.
        mAccessType = NetworkUtil.getAccessProcedure(wn.getAccessType());
        mBssid = wn.getBSSID();
        mCapabilities = wn.getCapabilities();
        mCaptchaUrl = wn.getCaptchaURL();
        mConnectionStatus = SMCConnectionUtil.getConnectionStatusCode(wn.getConnectionStatus());
        mDirId = wn.getDirID();
        mPreAuthActionCommand = getPreAuthActionCommand(wn);
        mSecurity = wn.getSecurity();
        mSsid = wn.getSSID();
        mWifiKey = wn.getWifiKey();
        mDirectoryNetwork = wn.isDirectoryNetwork();
        mIsIpassIdentifiedNetwork = wn.isIpassIdentifiedNetwork();
        mIsBlackListedInPreAuth = wn.isBlackListedInPreAuth();
        mIsExclusive = wn.isExclusive();
        mIsThemisStatusKnown = wn.isThemisStatusKnown();
        mIsThemisDefinedNetwork = wn.isThemisDefinedNetwork();
        mIsThemisFalsePositiveNetwork = wn.isThemisFalsePositiveNetwork();
        mIsThemisTruePositiveNetwork = wn.isThemisTruePositiveNetwork();
        mRemoveNetworkAllowed = isRemoveNetworkConfigAllowed(wn);
        mRequiresAuthentication = wn.supportsAuthentication();
        mRequiresCredentials = wn.requiresUsernamePassword();
        mConfidence = wn.getThemisDerivedConfidence();
        mSignalLevel = wn.getSignalLevel();
        mThemisRankingStatus = wn.getThemisRankingStatus();
        mTncMessage = wn.getTCMsg();
        mPredictedSuccess = wn.getBestThemisPredictedSuccess();
        mIsMovingNetwork = wn.isMovingNetwork();
        mQoE = wn.getThemisQoE();
        mIsManagedQoE = wn.getManagedQoEFlag();
        mIsHidden = wn.isHidden();
        mIsPreferredNetwork = wn.isPreferred();
        mIsUserProbeEnabled = wn.isUserProbeEnabled();
        mIsAutoConnectable = wn.isAutoConnectable();
    }

    /**
     * Keeps the pre-auth instruction only when its next command is stayAssociatedToNetwork,
     * matched without regard to case and stored in that exact spelling; no action, or any other
     * command, leaves an empty string.
     */
    private String getPreAuthActionCommand(WiFiNetwork wn) {
        String command = "";
        PreAuthAction pa = wn.getPreAuthAction();

        if (pa != null && pa.execute.nextCommand.equalsIgnoreCase("stayAssociatedToNetwork")) {
            command = "stayAssociatedToNetwork";
        }

        return command;
    }

    /**
     * Removal is allowed only for a network with a non-empty SSID that is either a directory
     * network or has no security, so a secured network outside the directory keeps its
     * configuration.
     */
    private boolean isRemoveNetworkConfigAllowed(WiFiNetwork wn) {
        boolean isRemoveAllowed = false;

        // Reads the mSsid field of the WiFiNetwork directly rather than through getSSID.
        if (!StringUtil.isNullOrEmpty(wn.mSsid)) {
            isRemoveAllowed = (wn.isDirectoryNetwork() || !wn.hasSecurity());
        }

        return isRemoveAllowed;
    }

    /**
     * Builds the copy through the no-arg constructor and then assigns each field; mCredential and
     * mQoE are references, so the copy shares those objects with this instance.
     */
    @Override
    public synchronized SMCWiFiNetwork clone() {
        SMCWiFiNetwork smcNet = new SMCWiFiNetwork();
        smcNet.mSsid = mSsid;
        smcNet.mBssid = mBssid;
        smcNet.mCapabilities = mCapabilities;
        smcNet.mSecurity = mSecurity;
        smcNet.mWifiKey = mWifiKey;
        smcNet.mAccessType = mAccessType;
        smcNet.mSignalLevel = mSignalLevel;
        smcNet.mConfidence = mConfidence;
        smcNet.mDirectoryNetwork = mDirectoryNetwork;
        smcNet.mIsIpassIdentifiedNetwork = mIsIpassIdentifiedNetwork;
        smcNet.mRemoveNetworkAllowed = mRemoveNetworkAllowed;
        smcNet.mRequiresAuthentication = mRequiresAuthentication;
        smcNet.mCaptchaUrl = mCaptchaUrl;
        smcNet.mDirId = mDirId;
        smcNet.mRequiresCredentials = mRequiresCredentials;
        smcNet.mThemisRankingStatus = mThemisRankingStatus;
        smcNet.mIsThemisTruePositiveNetwork = mIsThemisTruePositiveNetwork;
        smcNet.mIsBlackListedInPreAuth = mIsBlackListedInPreAuth;
        smcNet.mIsThemisFalsePositiveNetwork = mIsThemisFalsePositiveNetwork;
        smcNet.mIsThemisDefinedNetwork = mIsThemisDefinedNetwork;
        smcNet.mIsExclusive = mIsExclusive;
        smcNet.mConnectionStatus = mConnectionStatus;
        smcNet.mPreAuthActionCommand = mPreAuthActionCommand;
        smcNet.mTncMessage = mTncMessage;
        smcNet.mPredictedSuccess = mPredictedSuccess;
        smcNet.mCredential = mCredential;
        smcNet.mIsMovingNetwork = mIsMovingNetwork;
        smcNet.mQoE = mQoE;
        smcNet.mIsManagedQoE = mIsManagedQoE;
        smcNet.mIsHidden = mIsHidden;
        smcNet.mIsPreferredNetwork = mIsPreferredNetwork;
        smcNet.mIsUserProbeEnabled = mIsUserProbeEnabled;
        smcNet.mIsThemisStatusKnown = mIsThemisStatusKnown;
        smcNet.mIsAutoConnectable = mIsAutoConnectable;
        smcNet.mConnectionTimeStamp = mConnectionTimeStamp;

        return smcNet;
    }

    /**
     * Compares classes exactly, so an instance of a subclass never equals an SMCWiFiNetwork even
     * with the same SSID and BSSID.
     */
    @Override
    public boolean equals(Object obj) {
        // Equality is based on the SSID and BSSID, the same fields that form the hash code
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        SMCWiFiNetwork other = (SMCWiFiNetwork) obj;
        // TextUtils.equals treats two null strings as equal, so a pair with null SSIDs can still
        // match on BSSID.
        return TextUtils.equals(mSsid, other.mSsid) && TextUtils.equals(mBssid, other.mBssid);
    }

    @Override
    public int hashCode() {
        // Multiplying the two hash codes keeps the hash consistent with equals; the product wraps
        // on int overflow, and swapping SSID and BSSID gives the same hash.
        return mSsid.hashCode()*mBssid.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(mSsid).append("(").append(mBssid).append("):");
        s.append(" sec=").append(mSecurity);
        s.append(" lvl=").append(mSignalLevel);
        s.append(" cap=").append(mCapabilities);
        // Access type and confidence are written only for directory networks, the only case where
        // toString shows them.
        if (mDirectoryNetwork) {
            s.append(" acc=").append(mAccessType);
            s.append(" ocn=").append(mConfidence);
        }

        return s.toString();
    }

    public String getAccessType() {
        return mAccessType;
    }

    public String getBssid() {
        return mBssid;
    }

    public String getCapabilities() {
        return mCapabilities;
    }

    public String getCaptchaUrl() {
        return mCaptchaUrl;
    }

    public int getConfidence() {
        return mConfidence;
    }

    public int getConnectionStatus() {
        return mConnectionStatus;
    }

    public SMCCredential getCredential() {
        return mCredential;
    }

    public void setCredential(SMCCredential cred) {
        mCredential = cred;
    }

    public String getDirId() {
        return mDirId;
    }

    public boolean getManagedQoEFlag() {
        return mIsManagedQoE;
    }

    public int getPredictedSuccess() {
        return mPredictedSuccess;
    }

    public boolean getPreferredFlag() {
        return mIsPreferredNetwork;
    }

    /**
     * Each QoE getter returns -1 while no QoE data is held.
     */
    public long getQoEDownloadSpeed() {
        return (mQoE != null) ? mQoE.getDownloadSpeed() : -1;
    }

    public int getQoELatency() {
        return (mQoE != null) ? mQoE.getLatency() : -1;
    }

    public long getQoEUploadSpeed() {
        return (mQoE != null) ? mQoE.getUploadSpeed() : -1;
    }

    public int getQoePacketLoss() {
        return (mQoE != null) ? mQoE.getPacketLoss() : -1;
    }

    public String getSecurity() {
        return mSecurity;
    }

    public int getSignalLevel() {
        return mSignalLevel;
    }

    public String getSsid() {
        return mSsid;
    }

    public String getTncMessage() {
        return mTncMessage;
    }

    public int getUiSignalLevel() {
        // Passes the stored signal level as an RSSI to the platform, which buckets it into one of
        // four levels, 0 for the weakest and 3 for the strongest.
        return WifiManager.calculateSignalLevel(mSignalLevel, UI_SIGNAL_LEVELS);
    }

    public String getWifiKey() {
        return mWifiKey;
    }

    public void setWifiKey(String wifiKey) {
        mWifiKey = wifiKey;
    }

    public boolean hasHistoricQoE() {
        return mQoE != null;
    }

    public boolean isAssessSupported() {
        // Assessment is offered for directory networks and for networks flagged as defined or
        // false positive.
        return (mDirectoryNetwork || mIsThemisDefinedNetwork || mIsThemisFalsePositiveNetwork);
    }

    public boolean isBlackListedInPreAuth() {
        return mIsBlackListedInPreAuth;
    }

    public boolean isFalsePositiveNetwork() {
        return mIsThemisFalsePositiveNetwork;
    }

    public boolean isHidden() {
        return mIsHidden;
    }

    public boolean isIpassNetwork() {
        return mIsIpassIdentifiedNetwork;
    }

    /**
     * Returns 0 unless the network is flagged as iPass-identified; then the case-sensitive prefix
     * of the access type decides, so "GIS" gives 1, "DSx" gives 2 and anything unmatched stays 0.
     */
    public int getUsageType() {
        int type = 0;
        if (mIsIpassIdentifiedNetwork && mAccessType != null) {
            if (mAccessType.startsWith("GI") || mAccessType.startsWith("GC")
                    || mAccessType.startsWith("CG") || mAccessType.startsWith("FLT1")
                    || mAccessType.startsWith("8021x")) {
                type = 1;
            } else if (mAccessType.startsWith("FH") || mAccessType.startsWith("DS")) {
                type = 2;
            }
        }
        return type;
    }

    public boolean isMovingNetwork() {
        return mIsMovingNetwork;
    }

    public boolean isRemoveNetworkAllowed() {
        return mRemoveNetworkAllowed;
    }

    public boolean isUserProbeEnabled() {
        return mIsUserProbeEnabled;
    }

    public boolean requiresAuthentication() {
        return mRequiresAuthentication;
    }

    public boolean requiresCredentials() {
        return mRequiresCredentials;
    }

    /**
     * Works on the security string rather than on the capabilities used by supportsPsk, so the two
     * checks can disagree. For example, "WPA2-PSK" gives true while "Open" or a null value gives
     * false. Any string containing "WPA2" also contains "WPA", so the first test already covers
     * it.
     */
    public boolean requiresPsk() {
        boolean requiresPsk = false;
        if (mSecurity != null) {
            if (mSecurity.contains(WPA) || mSecurity.contains(WPA2) || mSecurity.contains(WEP)) {
                requiresPsk = true;
            }
        }
        return requiresPsk;
    }

    public void setManagedQoEFlag(boolean flag) {
        mIsManagedQoE = flag;
    }

    public void setPreferredFlag(boolean flag) {
        mIsPreferredNetwork = flag;
    }

    /**
     * Return true if this network supports Open security.
     */
    public boolean supportsOpen() {
        // Open means none of the EAP, PSK or WEP tests match, so a capabilities string such as
        // "[ESS]" or an empty one counts as open.
        return !(supportsEap() || supportsPsk() || supportsWep());
    }

    /**
     * Return true if this network supports EAP security.
     */
    public boolean supportsEap() {
        return mCapabilities.contains(EAP);
    }

    /**
     * Return true if this network supports PSK security.
     * <p/>
     * Note that this will also return true if the capabilities string
     * contains the [WEP] cipher.
     */
    public boolean supportsPsk() {
        // Matches "PSK" anywhere, so both "WPA-PSK" and "WPA2-PSK" entries count, and also a
        // bracketed "[WEP]" entry.
        return mCapabilities.contains("PSK") || mCapabilities.contains("[WEP]");
    }

    /**
     * Return true if this network supports WEP security.
     */
    public boolean supportsWep() {
        // Matches "WEP" anywhere in the capabilities, bracketed or not.
        return mCapabilities.contains(CAPABILITY_WEP);
    }

    /**
     * Return a compact string representation of this network.
     * <p/>
     * The string SSID concatenated with the BSSID
     */
    public String toCompactString() {
        // Uses the same SSID(BSSID): prefix that toString starts with, without the security and
        // signal details.
        return mSsid + "(" + mBssid + "):";
    }

    public long getConnectionTimeStamp() {
        return mConnectionTimeStamp;
    }

    /**
     * Package-private, so only code in this package can set the timestamp; clone carries it over
     * to the copy.
     */
    void setConnectionTimeStamp(long ts) {
        mConnectionTimeStamp = ts;
    }

    public boolean isThemisStatusKnown() {
        return mIsThemisStatusKnown;
    }

    public boolean isThemisTruePositiveNetwork() {
        return mIsThemisTruePositiveNetwork;
    }

    public boolean isAutoConnectable() {
        return mIsAutoConnectable;
    }

}
