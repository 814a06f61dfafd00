package com.sollevel.conn.states;

import com.sollevel.conn.events.HumanVerifyEvent;
import com.sollevel.eventcenter.EventCenter;
import com.smcui.captcha.OnCaptchaResultCallback;

/**
 * Handed to the captcha screen; its result goes back to HumanVerifyState as a HumanVerifyEvent.
 */
public class CaptchaCallbackListener implements OnCaptchaResultCallback
{
    private static final long serialVersionUID = 1L;

    @Override
    public void onCaptchaResult(Result result)
    {
        EventCenter.getInstance().broadcast(new HumanVerifyEvent(result));
    }
}
