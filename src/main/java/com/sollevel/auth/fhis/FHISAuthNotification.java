package com.sollevel.auth.fhis;

import com.sollevel.auth.AuthNotification;

/**
 * Login result of the FHIS authenticator. 22000 is a login through the captive page; 22100,
 * 22200 and 22300 mean the network had no usable FHIS entry (SSID, page pattern, action) but
 * turned out to be open anyway. Other codes are failures.
 */
public class FHISAuthNotification extends AuthNotification
{
    public FHISAuthNotification(int responseCode)
    {
        super(responseCode);
    }

    public static boolean isLoginSucceeded(int responseCode)
    {
        return responseCode == 22000 || responseCode == 22100 || responseCode == 22200 || responseCode == 22300;
    }
}
