package com.sollevel.auth.cg.payload;

import com.sollevel.auth.gis.payload.CaptchaPollPayload;
import com.sollevel.auth.gis.payload.LoginPayload;

/**
 * Captcha of a CG gateway: the result is polled at PreLoginResultsURL, and the gateway gives up
 * after PreLoginRetryLimit attempts.
 */
public class CGCaptchaPollPayload extends CaptchaPollPayload {
    private final int mPreLoginRetryLimit;

    public CGCaptchaPollPayload(String captchaURL, String preLoginResultsURL, int preLoginRetryLimit,
            LoginPayload loginPayload) {
        super(captchaURL, preLoginResultsURL, loginPayload);
        mPreLoginRetryLimit = preLoginRetryLimit;
    }

    public int getPreLoginRetryLimit() {
        return mPreLoginRetryLimit;
    }

    public String getPreLoginResultsURL() {
        return getPollURL();
    }
}
