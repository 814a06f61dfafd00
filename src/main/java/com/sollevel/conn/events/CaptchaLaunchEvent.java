package com.sollevel.conn.events;

import com.sollevel.conn.payload.LoginPayload;

/**
 * Event which is sent to launch activity with captcha html page
 */
public class CaptchaLaunchEvent extends ConnectivityEvent {

    /**
     * Constructor for Connectivity CaptchaLaunchEvent
     * @param payload: LoginPayload which gets forward from login action
     */
    public CaptchaLaunchEvent(LoginPayload payload) {
        super("CaptchaLaunchEvent");
        mPayload = payload;
    }
}
