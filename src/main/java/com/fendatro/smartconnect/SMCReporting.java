package com.fendatro.smartconnect;

import android.content.Context;

import com.fendatro.smartconnect.connection.reporting.ISMCReporting;
import com.fendatro.smartconnect.connection.reporting.SMCVpnInfo;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMVpnActionEvent;

/* package */class SMCReporting implements ISMCReporting {
    private final Context mContext;


    /* package */SMCReporting(Context context) {
        mContext = context;
    }


    /**
     * Enable or disable WiFi IP reporting
     *
     * @param wifiStatus
     */
    @Override
    public void reportWiFiIP(boolean wifiStatus) {
        // Only stores the preference; nothing is broadcast here.
        ApplicationPrefs.getInstance(mContext).setWifiIpReporting(wifiStatus);
    }

    /**
     * Report VPN session start
     *
     * @param vpnInfo
     * @param status
     * @param statusMessage
     */
    @Override
    public void reportVPNSessionStart(SMCVpnInfo vpnInfo, boolean status, String statusMessage) {
        // All three VPN reports share OMVpnActionEvent; the start report is the one built with the
        // session info and status.
        EventCenter.getInstance().broadcast(new OMVpnActionEvent(vpnInfo, status, statusMessage));
    }

    /**
     * Report the VPN session end
     *
     * @param timeSpent
     * @param bytesReceived
     * @param bytesSent
     */
    @Override
    public void reportVPNSessionEnd(double timeSpent, double bytesReceived, double bytesSent) {
        // The trailing true marks the session end; updateVPNSessionData sends the same figures
        // with false.
        EventCenter.getInstance().broadcast(new OMVpnActionEvent(timeSpent, bytesReceived, bytesSent, true));
    }

    /**
     * Update the VPN session stats
     *
     * @param timeSpent
     * @param bytesReceived
     * @param bytesSent
     */
    @Override
    public void updateVPNSessionData(double timeSpent, double bytesReceived, double bytesSent) {
        // false marks an interim stats update, with the session still open.
        EventCenter.getInstance().broadcast(new OMVpnActionEvent(timeSpent, bytesReceived, bytesSent, false));
    }
}
