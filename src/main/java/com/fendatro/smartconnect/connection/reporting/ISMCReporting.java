package com.fendatro.smartconnect.connection.reporting;

/**
 * Lets the client report its own activity (Wi-Fi IP reporting, VPN sessions) to the SDK.
 */
public interface ISMCReporting {

    /**
     * Enables or disables reporting of the Wi-Fi IP address.
     */
    void reportWiFiIP(boolean enable);

    /**
     * Reports the start of a VPN session.
     *
     * @param vpnInfo the VPN that was started
     * @param isSuccess whether the session came up
     * @param statusMessage failure reason, if any
     */
    void reportVPNSessionStart(SMCVpnInfo vpnInfo, boolean isSuccess, String statusMessage);

    /**
     * Reports the end of the VPN session.
     */
    void reportVPNSessionEnd(double timeSpent, double bytesReceived, double bytesSent);

    /**
     * Reports interim figures of the running VPN session.
     */
    void updateVPNSessionData(double timeSpent, double bytesReceived, double bytesSent);
}
