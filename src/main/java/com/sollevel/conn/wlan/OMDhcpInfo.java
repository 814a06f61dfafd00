package com.sollevel.conn.wlan;

import android.net.DhcpInfo;
import android.text.format.Formatter;

/**
 * DHCP results of the current Wi-Fi connection as dotted IPv4 strings.
 */
public class OMDhcpInfo {

    private final String mIpAddress;
    private final String mGateway;
    private final String mDns1;
    private final String mDns2;
    private final String mServerAddress;

    public OMDhcpInfo(DhcpInfo info) {
        mIpAddress = toDotted(info.ipAddress);
        mGateway = toDotted(info.gateway);
        mDns1 = toDotted(info.dns1);
        mDns2 = toDotted(info.dns2);
        mServerAddress = toDotted(info.serverAddress);
    }

    /**
     * The platform's int form of an IPv4 address (first octet in the low byte), e.g. 0x0101A8C0
     * gives "192.168.1.1".
     */
    @SuppressWarnings("deprecation")
    static String toDotted(int address) {
        return Formatter.formatIpAddress(address);
    }

    public String getDns1() {
        return mDns1;
    }

    public String getDns2() {
        return mDns2;
    }

    /**
     * The address of the DHCP server.
     */
    public String getServerAddress() {
        return mServerAddress;
    }

    public String getGateway() {
        return mGateway;
    }

    @Override
    public String toString() {
        return String.format("ip=%s gateway=%s dns1=%s dns2=%s dhcpServer=%s",
                mIpAddress, mGateway, mDns1, mDns2, mServerAddress);
    }
}
