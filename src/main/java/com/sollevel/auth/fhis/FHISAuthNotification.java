package com.sollevel.auth.fhis;

import com.sollevel.auth.AuthNotification;
import com.sollevel.errorcodes.ErrorCode;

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
        return responseCode == ErrorCode.FHIS_LOGIN_SUCCEEDED
                || responseCode == ErrorCode.FHIS_SSID_DOES_NOT_EXISTS_LOGIN_SUCCEEDED
                || responseCode == ErrorCode.FHIS_REGEX_DOES_NOT_EXISTS_LOGIN_SUCCEEDED
                || responseCode == ErrorCode.FHIS_ACTION_ID_DOES_NOT_EXISTS_LOGIN_SUCCEEDED;
    }
}
