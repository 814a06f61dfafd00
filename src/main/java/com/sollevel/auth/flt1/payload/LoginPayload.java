/*
 * Carries what the authentication state reads from its payload. The two URLs and the TLS protocol
 * list are fixed at construction. The user identifier and password stay null until setUserCreds is
 * called, so that call has to come before the state is entered and reads them. The getters hand
 * back the stored references as they are.
 */
package com.sollevel.auth.flt1.payload;

import com.sollevel.data.InflightUrl;
import com.sollevel.statemachine.OMPayload;

public class LoginPayload extends OMPayload {

    private final InflightUrl mActivateDeviceUrl;
    private final InflightUrl mActivationStateUrl;
    private String[] mTlsProtocols;
    private String mNai;
    private String mPassword;

    public LoginPayload(InflightUrl activateDeviceUrl, InflightUrl activationStateUrl, String[] tlsProtocols) {
        mActivateDeviceUrl = activateDeviceUrl;
        mActivationStateUrl = activationStateUrl;
        mTlsProtocols = tlsProtocols;
    }

    public InflightUrl getActivateDeviceUrl() {
        return mActivateDeviceUrl;
    }

    public InflightUrl getActivationStateUrl() {
        return mActivationStateUrl;
    }

    public String[] getTLSProtocols() {
        return mTlsProtocols;
    }

    public void setUserCreds(String nai, String password) {
        mNai = nai;
        mPassword = password;
    }

    public String getNai() {
        return mNai;
    }

    public String getPassword() {
        return mPassword;
    }
}
