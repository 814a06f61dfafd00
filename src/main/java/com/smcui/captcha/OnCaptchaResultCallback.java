package com.smcui.captcha;

import java.io.Serializable;

/**
 * Told the outcome of the captcha screen. Handed to {@link CaptchaActivity} as an Intent extra,
 * hence Serializable: the activity gets a copy, so an implementation must report through
 * something process-wide (e.g. an event broadcast), not through its own fields.
 */
public interface OnCaptchaResultCallback extends Serializable {

    enum Result {
        SUCCESS,
        FAILED,
        TIMEOUT
    }

    /**
     * Called once, on the main thread, when the screen finishes.
     */
    void onCaptchaResult(Result result);
}
