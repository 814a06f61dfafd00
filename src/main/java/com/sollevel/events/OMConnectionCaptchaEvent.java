/*
 * Holds one captcha login's type, the network SSID and the time it took, each fixed at
 * construction and read back through plain getters.
 */
package com.sollevel.events;

/**
 * Analytics event for a captcha login; the elapsed time is in milliseconds.
 */
public class OMConnectionCaptchaEvent extends OMEvent {

    private final String mCaptchaType;
    private final String mSsid;
    /**
     * Stored as given, with no check that it is non-negative.
     */
    private final long mTimeElapsed;

    public OMConnectionCaptchaEvent(String captchaType, String ssid, long timeElapsed) {
        mCaptchaType = captchaType;
        mSsid = ssid;
        mTimeElapsed = timeElapsed;
    }

    public String getCaptchaType() {
        return mCaptchaType;
    }

    public String getSsid() {
        return mSsid;
    }

    public long getTimeElapsed() {
        return mTimeElapsed;
    }
}
