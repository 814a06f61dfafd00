/*
 * Carries one login attempt's inputs to AuthenticateState. The server name, login URL, abort URL
 * and secure-login flag are fixed at construction, while the credentials and the retry flag are
 * filled in later through setters and read when the login is posted.
 */
package com.sollevel.auth.gis.payload;

import com.sollevel.statemachine.OMPayload;

public class LoginPayload extends OMPayload {
    private final String mOriginatingServer;
    private final String mLoginURL;
    private final String mAbortURL;
    private final boolean mAllowedInSecureLogin;
    private String[] mTLSProtocols;
    private String mUsername;
    private String mPassword;
    private boolean mAuthRetryEnabled;
    private boolean mHasDynamicPwd;

    public LoginPayload(String originatingServer, String loginURL, String abortURL, String[] tlsProtocols,
            boolean allowedInSecureLogin) {
        mOriginatingServer = originatingServer;
        mLoginURL = loginURL;
        mAbortURL = abortURL;
        mTLSProtocols = tlsProtocols;
        mAllowedInSecureLogin = allowedInSecureLogin;
    }

    public String getOriginatingServer() {
        return mOriginatingServer;
    }

    public String getLoginURL() {
        return mLoginURL;
    }

    public String getAbortURL() {
        return mAbortURL;
    }

    /**
     * The dynamic-password flag has two effects in AuthenticateState: a missing client ID fails
     * the login with 23011, and rejected credentials are reported as 17505 instead of 17100.
     */
    public void setUserCreds(String nai, String password, boolean hasDynPassword) {
        mUsername = nai;
        mPassword = password;
        mHasDynamicPwd = hasDynPassword;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public String[] getTLSProtocols() {
        return mTLSProtocols;
    }

    public void setAuthRetry(boolean value) {
        mAuthRetryEnabled = value;
    }

    public boolean getAuthRetry() {
        return mAuthRetryEnabled;
    }

    public boolean hasDynPassword() {
        return mHasDynamicPwd;
    }

    public boolean getAllowedInSecureLogin() {
        return mAllowedInSecureLogin;
    }
    
}
