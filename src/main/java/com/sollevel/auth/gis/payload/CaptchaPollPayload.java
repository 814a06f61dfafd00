package com.sollevel.auth.gis.payload;

import com.sollevel.statemachine.OMPayload;

/**
 * A captcha to show and where to poll for its result, with the login that waits for it.
 */
public class CaptchaPollPayload extends OMPayload {
    private final String mCaptchaURL;
    private final String mPollURL;
    private final LoginPayload mLoginPayload;

    public CaptchaPollPayload(String captchaURL, String pollURL, LoginPayload loginPayload) {
        mCaptchaURL = captchaURL;
        mPollURL = pollURL;
        mLoginPayload = loginPayload;
    }

    public String getCaptchaURL() {
        return mCaptchaURL;
    }

    public String getPollURL() {
        return mPollURL;
    }

    public LoginPayload getLoginPayload() {
        return mLoginPayload;
    }
}
