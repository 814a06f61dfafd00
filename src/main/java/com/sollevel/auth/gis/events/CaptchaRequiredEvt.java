package com.sollevel.auth.gis.events;

import com.sollevel.auth.gis.payload.CaptchaPollPayload;
import com.sollevel.statemachine.StateMachineEvent;

/**
 * The gateway wants a captcha solved before the login.
 */
public class CaptchaRequiredEvt extends StateMachineEvent {

    public CaptchaRequiredEvt(CaptchaPollPayload payload) {
        super("CaptchaRequiredEvt");
        mPayload = payload;
    }
}
