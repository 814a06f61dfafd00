package com.sollevel.auth;

import com.sollevel.net.http.HttpResponse;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

/**
 * Login input of the GIS family (GIS, GC, CG): the AmIOn response that showed the captive page,
 * the text an online AmIOn answer contains, and the credentials.
 */
public class GisLoginInfo extends BaseLoginInfo {
    private final String mExpectedText;
    private final String mUserName;
    private final String mPassword;

    public GisLoginInfo(HttpResponse amIOnResponse, String expectedText, String userName, String password,
            ArrayList<AmIOnEntry> amIOnList) {
        super(amIOnResponse, amIOnList);
        mExpectedText = expectedText;
        mUserName = userName;
        mPassword = password;
    }

    public String getExpectedText() {
        return mExpectedText;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }
}
