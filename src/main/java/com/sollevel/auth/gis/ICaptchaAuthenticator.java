package com.sollevel.auth.gis;

/**
 * An authenticator that may wait for the user to solve a gateway captcha.
 */
public interface ICaptchaAuthenticator {
    /**
     * The user is still working on the captcha: restart the captcha poll limit.
     */
    void resetCaptchaTimeOut();
}
