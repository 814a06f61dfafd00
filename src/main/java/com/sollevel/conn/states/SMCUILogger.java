package com.sollevel.conn.states;

import com.sollevel.util.Log;
import com.smcui.captcha.CaptchaActivity;

/**
 * Log sink handed to the captcha screen: its lines go to the SDK log.
 */
public class SMCUILogger implements CaptchaActivity.Logger
{
    private static final long serialVersionUID = 1L;

    @Override
    public void log(String tag, String message)
    {
        Log.i(tag, message);
    }
}
