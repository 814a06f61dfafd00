package com.fendatro.smartconnect.connection.reporting;

/**
 * Describes a VPN session the client reports.
 */
public class SMCVpnInfo {

    /**
     * Who started the VPN: the user, or the client automatically.
     */
    public enum EnumVpnSource {
        USER,
        AUTO
    }

    private final String mHost;
    private final String mVpnName;
    private final String mProvider;
    private final EnumVpnSource mVpnSource;

    public SMCVpnInfo(String host, String vpnName, String provider, EnumVpnSource vpnSource) {
        mHost = host;
        mVpnName = vpnName;
        mProvider = provider;
        mVpnSource = vpnSource;
    }

    public String getHost() {
        return mHost;
    }

    public String getVpnName() {
        return mVpnName;
    }

    public String getProvider() {
        return mProvider;
    }

    public EnumVpnSource getVpnSource() {
        return mVpnSource;
    }
}
