/*
 * Holds one gateway message parsed from the page's XML: the constructor reads every field once
 * from a GatewayXml, and the getters return those values unchanged. toString always lists the type
 * and code, lists Delay only when positive, and lists each location and URL only when present. Its
 * package-level append helper is also used by CGMessage, so both message kinds log in the same
 * format.
 */
package com.sollevel.auth.gis.util;

/**
 * One gateway message (WISPr-style): MessageType 100 = redirect to login (LoginURL, AbortLoginURL),
 * 110 = proxy (NextURL), 120 = authentication reply, 130 = logoff reply, 140 = authentication poll
 * reply. ResponseCode 0 = no error, 50 = login succeeded, 100 = login failed, 102 = auth server
 * error/timeout, 105 = no auth server enabled, 150 = logoff succeeded, 200 = proxy detection,
 * 201 = authentication pending, 255 = gateway internal error. Absent numbers read as -1 (Delay as 0),
 * absent URLs as null.
 */
public class GISMessage {
    private final int mMessageType;
    private final int mResponseCode;
    private final int mDelay;
    private final String mLoginURL;
    private final String mAbortLoginURL;
    private final String mLoginResultsURL;
    private final String mLogoffURL;
    private final String mRedirectionURL;
    private final String mNextURL;
    private final String mAccessLocation;
    private final String mLocationName;

    /**
     * GisUtil.getGISInfo calls this only after MessageType and ResponseCode have parsed as
     * non-negative numbers, so those two fields are at least 0 there.
     */
    GISMessage(GatewayXml xml) {
        mMessageType = xml.getInt("MessageType");
        mResponseCode = xml.getInt("ResponseCode");
        // getInt gives -1 for an absent or non-numeric Delay, so the clamp turns that into 0; for
        // example "abc" becomes -1 and then 0, and "-5" becomes 0.
        mDelay = Math.max(0, xml.getInt("Delay"));
        // Each string comes back trimmed, with CDATA unwrapped or the five XML entities decoded,
        // or null when its element is missing.
        mLoginURL = xml.get("LoginURL");
        mAbortLoginURL = xml.get("AbortLoginURL");
        mLoginResultsURL = xml.get("LoginResultsURL");
        mLogoffURL = xml.get("LogoffURL");
        mRedirectionURL = xml.get("RedirectionURL");
        mNextURL = xml.get("NextURL");
        mAccessLocation = xml.get("AccessLocation");
        mLocationName = xml.get("LocationName");
    }

    public int getMessageType() {
        return mMessageType;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Seconds to wait before the next request.
     */
    public int getDelay() {
        return mDelay;
    }

    public String getLoginURL() {
        return mLoginURL;
    }

    public String getAbortLoginURL() {
        return mAbortLoginURL;
    }

    public String getLoginResultsURL() {
        return mLoginResultsURL;
    }

    public String getLogoffURL() {
        return mLogoffURL;
    }

    public String getRedirectionURL() {
        return mRedirectionURL;
    }

    public String getNextURL() {
        return mNextURL;
    }

    public String getAccessLocation() {
        return mAccessLocation;
    }

    public String getLocationName() {
        return mLocationName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MessageType=").append(mMessageType).append(", ResponseCode=").append(mResponseCode);
        // A Delay of 0 means it was absent or clamped, so it is left out.
        if (mDelay > 0) {
            sb.append(", Delay=").append(mDelay);
        }
        append(sb, "AccessLocation", mAccessLocation);
        append(sb, "LocationName", mLocationName);
        append(sb, "LoginURL", mLoginURL);
        append(sb, "AbortLoginURL", mAbortLoginURL);
        append(sb, "NextURL", mNextURL);
        append(sb, "LoginResultsURL", mLoginResultsURL);
        append(sb, "LogoffURL", mLogoffURL);
        append(sb, "RedirectionURL", mRedirectionURL);
        return sb.toString();
    }

    /**
     * A null value adds nothing, so missing fields never print as "=null". An empty string still
     * prints as "Name=".
     */
    static void append(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append(", ").append(name).append('=').append(value);
        }
    }
}
