package com.fendatro.smartconnect.credential;

/**
 * Manages the user's default credentials.
 */
public interface ISMCCredentialManager {

    /**
     * Stores the credentials used when a network has none of its own.
     */
    void setDefaultCredentials(SMCCredential smcCredential);

    /**
     * @return the email address the SDK was activated with
     */
    String getActivationEmail();

    /**
     * @return the stored user name
     */
    String getUserName();
}
