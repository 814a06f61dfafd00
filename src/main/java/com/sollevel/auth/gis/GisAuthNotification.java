package com.sollevel.auth.gis;

import com.sollevel.auth.AuthNotification;

/**
 * Login/logoff result of the GIS-family authenticators (GIS, GC, CG). 17050 (or 14407, already
 * online) is a successful login, 150 a successful logoff; other codes are failures.
 */
public class GisAuthNotification extends AuthNotification {
    private String mRedirectionUrl;
    private String mNAIString;
    private String mPassword;

    public GisAuthNotification(int responseCode) {
        super(responseCode);
    }

    /**
     * @param redirectionUrl page the gateway asks to show after login, may be null
     * @param nai            user name the login was attempted with
     * @param password       password the login was attempted with
     */
    public GisAuthNotification(int responseCode, String redirectionUrl, String nai, String password) {
        super(responseCode);
        mRedirectionUrl = redirectionUrl;
        mNAIString = nai;
        mPassword = password;
    }

    public String getRedirectionUrl() {
        return mRedirectionUrl;
    }

    public String getNAIString() {
        return mNAIString;
    }

    public String getPassword() {
        return mPassword;
    }
}
