package com.sollevel.auth.gis;

import com.sollevel.auth.AuthNotification;

/**
 * Login/logoff result of the Devicescape authenticator (codes of OMDSHotspot; 106 asks to accept
 * the network's terms, whose text comes with it).
 */
public class DSAuthNotification extends AuthNotification {
    private String mTCMsg;

    public DSAuthNotification(int responseCode) {
        super(responseCode);
    }

    public DSAuthNotification(int responseCode, String tcMsg) {
        super(responseCode);
        mTCMsg = tcMsg;
    }

    public String getTCMsg() {
        return mTCMsg;
    }
}
