/*
 * Event describing a VPN connection at three stages. The info-and-result constructor always makes
 * a START event; the traffic constructor makes END or UPDATE depending on isConnectionEnded.
 * Fields that the chosen constructor does not set keep their defaults: null for info and reason,
 * false for success, 0.0 for byte counts and duration.
 */
package com.sollevel.events;

import com.fendatro.smartconnect.connection.reporting.SMCVpnInfo;

/**
 * Event used to reflect Vpn connectivity
 * 
 */
public class OMVpnActionEvent extends OMEvent {

    private final VpnActionType mActionType;
    private SMCVpnInfo mVpnInfo;
    /**
     * This false is what traffic events report, since only the START constructor assigns this
     * field.
     */
    private boolean mIsConnectionSuccess = false;
    private String mFailureReason;

    private double mBytesTx;
    private double mBytesRx;
    private double mDuration;

    public enum VpnActionType {
        START, UPDATE, END
    }

    public OMVpnActionEvent(double duration, double bytesRx, double bytesTx, boolean isConnectionEnded) {
        mDuration = duration;
        mBytesRx = bytesRx;
        mBytesTx = bytesTx;

        if (isConnectionEnded) {
            mActionType = VpnActionType.END;
        } else {
            mActionType = VpnActionType.UPDATE;
        }
    }

    public OMVpnActionEvent(SMCVpnInfo vpninfo, boolean isconnectionSuccess, String failureReason) {
        mVpnInfo = vpninfo;
        mIsConnectionSuccess = isconnectionSuccess;
        mFailureReason = failureReason;
        mActionType = VpnActionType.START;
    }

    public SMCVpnInfo getVpnInfo() {
        return mVpnInfo;
    }

    public VpnActionType getActionType() {
        return mActionType;
    }

    public boolean isConnectionSuccess() {
        return mIsConnectionSuccess;
    }

    public String getFailureReason() {
        return mFailureReason;
    }

    public double getBytesTx() {
        return mBytesTx;
    }

    public double getBytesRx() {
        return mBytesRx;
    }

    public double getDuration() {
        return mDuration;
    }

}
