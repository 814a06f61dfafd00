package com.sollevel.auth.gis;

import com.sollevel.auth.AuthNotification;

/**
 * Progress of a gateway captcha (CG networks), for the UI. The login result itself still comes as
 * a GisAuthNotification.
 */
public class CaptchaNotification extends AuthNotification {

    public enum CaptchaState {
        /** the captcha page at getCaptchaUrl() must be shown to the user */
        DisplayCaptcha,
        CaptchaSuccess,
        /** the gateway gave up after its retry limit */
        GatewayReject,
        Timeout,
        /** captcha was solved but the login after it failed: close the captcha page */
        CloseCaptchaLoginFail,
        CaptchaFailed
    }

    private final CaptchaState mCaptchaState;
    private final String mCaptchaUrl;

    /**
     * @param responseCode the failure code for the failure states, 0 otherwise
     */
    public CaptchaNotification(CaptchaState captchaState, String captchaUrl, int responseCode) {
        super(responseCode);
        mCaptchaState = captchaState;
        mCaptchaUrl = captchaUrl;
    }

    public CaptchaState getCaptchaState() {
        return mCaptchaState;
    }

    public String getCaptchaUrl() {
        return mCaptchaUrl;
    }
}
