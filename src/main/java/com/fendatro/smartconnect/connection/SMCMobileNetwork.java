package com.fendatro.smartconnect.connection;

import com.sollevel.conn.mds.MdsNetwork;

/**
 * Snapshot of the active mobile data network.
 */
public class SMCMobileNetwork extends SMCNetwork {

    private final int mMdsNetworkType;

    SMCMobileNetwork(MdsNetwork mdsNetwork) {
        this(mdsNetwork.getMdsNetworkType());
    }

    private SMCMobileNetwork(int mdsNetworkType) {
        super("mobile");
        mMdsNetworkType = mdsNetworkType;
    }

    /**
     * @return the radio type, a TelephonyManager.NETWORK_TYPE_* value
     */
    public int getMdsNetworkType() {
        return mMdsNetworkType;
    }

    @Override
    public SMCMobileNetwork clone() {
        return new SMCMobileNetwork(mMdsNetworkType);
    }
}
