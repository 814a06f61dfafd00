/*
 * Authentication notification with a numeric response code, plus the FLT1 response codes in the
 * 26000 range.
 */
package com.sollevel.auth.flt1;

import com.sollevel.auth.AuthNotification;

public class FLT1AuthNotification extends AuthNotification
{
    
    /**
     * FLT1Authenticator builds these from the success or failure event codes. The code is passed
     * on as is and need not be one of the constants below.
     */
    public FLT1AuthNotification(int responseCode) {
        super(responseCode);
    }
    
    //RESPONSE CODES thrown by FLT1 Authenticator.
    public static final int FLT1_DEVICE_ALREADY_ACTIVATED    = 26000;
    public static final int FLT1_INTERNAL_ERROR              = 26001;
    public static final int FLT1_ACTIVATE_DEVICE_URL_UNAVAILABLE = 26003;
    public static final int FLT1_ACTIVATION_STATE_URL_UNAVAILABLE = 26004;
    public static final int FLT1_LOGIN_FAILED=                 26005;
    public static final int FLT1_PROTOCOL_ERROR              = 26010;
    public static final int FLT1_AUTHENICATION_TIMEOUT = 26102;
    public static final int FLT1_CONNECTION_SUCCESS = 26050;
}
