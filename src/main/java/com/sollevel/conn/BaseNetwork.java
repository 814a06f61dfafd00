package com.sollevel.conn;

import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.constants.EnumOMNetworkType;

/**
 * A network the connection engine works with: a Wi-Fi network or the mobile data network. Holds
 * the connection status the engine last gave it (DISCONNECTED until set).
 */
public abstract class BaseNetwork {

    private volatile EnumConnectionStatus mConnectionStatus = EnumConnectionStatus.DISCONNECTED;

    public EnumConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }

    public void setConnectionStatus(EnumConnectionStatus connectionStatus) {
        mConnectionStatus = connectionStatus;
    }

    public abstract EnumOMNetworkType getNetworkType();
}
