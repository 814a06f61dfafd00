/*
 * Snapshots the mobile data network: the constructor reads country, SIM operator, radio type and
 * roaming from the TelephonyManager once, so the getters return values from creation time, not
 * live ones. The network type name is stored as passed and shows only in toString.
 */
package com.sollevel.conn.mds;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.sollevel.conn.BaseNetwork;
import com.sollevel.constants.EnumOMNetworkType;

/**
 * A mobile data (MDS) network: the operator and radio details read from the TelephonyManager
 * when the instance is made.
 */
public class MdsNetwork extends BaseNetwork {

    /**
     * The OS network type name, "mobile" or "wimax".
     */
    private final String mNetworkTypeName;
    private final String mNetworkCountryIso;
    private final String mSimOperator;
    private final String mSimOperatorName;
    private final int mMdsNetworkType;
    private final boolean mIsRoaming;

    /**
     * getNetworkType is deprecated on newer Android versions, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    public MdsNetwork(Context context, String networkType) {
        mNetworkTypeName = networkType;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // If the service is missing, every final field still gets a value: empty strings,
        // NETWORK_TYPE_UNKNOWN and not roaming.
        if (tm != null) {
            mNetworkCountryIso = tm.getNetworkCountryIso();
            mSimOperator = tm.getSimOperator();
            mSimOperatorName = tm.getSimOperatorName();
            mMdsNetworkType = tm.getNetworkType();
            mIsRoaming = tm.isNetworkRoaming();
        } else {
            mNetworkCountryIso = "";
            mSimOperator = "";
            mSimOperatorName = "";
            mMdsNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
            mIsRoaming = false;
        }
    }

    /**
     * Fixes the network kind to MDS, so code holding a BaseNetwork can tell it from a Wi-Fi
     * network.
     */
    public EnumOMNetworkType getNetworkType() {
        return EnumOMNetworkType.MDS;
    }

    public String getNetworkCountryIso() {
        return mNetworkCountryIso;
    }

    /**
     * MCC and MNC of the SIM's operator.
     */
    public String getSimOperator() {
        return mSimOperator;
    }

    public String getSimOperatorName() {
        return mSimOperatorName;
    }

    /**
     * A TelephonyManager.NETWORK_TYPE_* value.
     */
    public int getMdsNetworkType() {
        return mMdsNetworkType;
    }

    public boolean isRoaming() {
        return mIsRoaming;
    }

    @Override
    public String toString() {
        // Formats as, for example, MDS<mobile:fr operator=Name(12345) type=13 roaming=false>,
        // where type is the raw NETWORK_TYPE_* number.
        return String.format("MDS<%s:%s operator=%s(%s) type=%d roaming=%b>", mNetworkTypeName,
                mNetworkCountryIso, mSimOperatorName, mSimOperator, mMdsNetworkType, mIsRoaming);
    }
}
