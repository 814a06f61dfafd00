package com.sollevel.conn.events;

import com.sollevel.events.OMEvent;
import com.smcui.captcha.OnCaptchaResultCallback;

/**
 * Event sent to communicate between conn and ui layers when captcha is completed
 */
public class HumanVerifyEvent extends OMEvent {
    private OnCaptchaResultCallback.Result mResult;

    public HumanVerifyEvent(OnCaptchaResultCallback.Result result) {
	mResult = result;
    }

    public OnCaptchaResultCallback.Result getResult() {
	return mResult;
    }
}
