package com.sollevel.auth.gis.util;

/**
 * Gateway captcha message of CG networks, in the same XML as GISMessage. The gateway asks for a
 * captcha with a message carrying CaptchaURL (page to show), PreLoginResultsURL (where to poll the
 * captcha result) and PreLoginRetryLimit; its poll replies have MessageType 201 and ResponseCode
 * 50 (solved), 100 (failed), 102, 105 or 201 (pending, with PreLoginRetryCount and Delay).
 * Absent numbers read as -1 (Delay as 0), absent URLs as null.
 */
public class CGMessage {
    private final int mMessageType;
    private final int mResponseCode;
    private final int mDelay;
    private final int mPreLoginRetryCount;
    private final int mPreLoginRetryLimit;
    private final String mPreLoginResultsURL;
    private final String mCaptchaURL;

    CGMessage(GatewayXml xml) {
        mMessageType = xml.getInt("MessageType");
        mResponseCode = xml.getInt("ResponseCode");
        mDelay = Math.max(0, xml.getInt("Delay"));
        mPreLoginRetryCount = xml.getInt("PreLoginRetryCount");
        mPreLoginRetryLimit = xml.getInt("PreLoginRetryLimit");
        mPreLoginResultsURL = xml.get("PreLoginResultsURL");
        mCaptchaURL = xml.get("CaptchaURL");
    }

    public int getMessageType() {
        return mMessageType;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Seconds to wait before the next poll.
     */
    public int getDelay() {
        return mDelay;
    }

    public int getPreLoginRetryCount() {
        return mPreLoginRetryCount;
    }

    public int getPreLoginRetryLimit() {
        return mPreLoginRetryLimit;
    }

    public String getPreLoginResultsURL() {
        return mPreLoginResultsURL;
    }

    /**
     * Null unless the gateway asks for a captcha.
     */
    public String getCaptchaURL() {
        return mCaptchaURL;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MessageType=").append(mMessageType).append(", ResponseCode=").append(mResponseCode);
        if (mDelay > 0) {
            sb.append(", Delay=").append(mDelay);
        }
        if (mPreLoginRetryCount >= 0) {
            sb.append(", PreLoginRetryCount=").append(mPreLoginRetryCount);
        }
        if (mPreLoginRetryLimit >= 0) {
            sb.append(", PreLoginRetryLimit=").append(mPreLoginRetryLimit);
        }
        GISMessage.append(sb, "CaptchaURL", mCaptchaURL);
        GISMessage.append(sb, "PreLoginResultsURL", mPreLoginResultsURL);
        return sb.toString();
    }
}
