package com.sollevel.auth.cg.states;

import com.sollevel.accumulator.OMLeafAccumulator;
import com.sollevel.auth.cg.payload.CGCaptchaPollPayload;
import com.sollevel.auth.gis.events.CaptchaRequiredEvt;
import com.sollevel.auth.gis.payload.LoginPayload;
import com.sollevel.auth.gis.states.LookupState;
import com.sollevel.auth.gis.util.CGMessage;
import com.sollevel.auth.gis.util.GisUtil;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.util.StringUtil;

/**
 * Lookup of a CG gateway: when the login page also asks for a captcha (CaptchaURL), the captcha
 * comes before the login.
 */
public class CGLookupState extends LookupState
{
    public CGLookupState(StateMachine stateMachine)
    {
        super("CGLookupState", stateMachine);
    }

    @Override
    protected boolean startCaptcha(String page, LoginPayload loginPayload)
    {
        CGMessage cgMessage = new GisUtil(TAG).getCGInfo(page);
        if (cgMessage == null || StringUtil.isNullOrEmpty(cgMessage.getCaptchaURL()))
        {
            return false;
        }
        Log.logDiagInfoEx(TAG, "gateway asks for a captcha: ", cgMessage.toString());
        addLeafAccumulator(new OMLeafAccumulator("CaptchaURL", cgMessage.getCaptchaURL()));
        // without a limit from the gateway, only the poll count limits the captcha
        int retryLimit = cgMessage.getPreLoginRetryLimit() < 0 ? Integer.MAX_VALUE : cgMessage.getPreLoginRetryLimit();
        CGCaptchaPollPayload payload = new CGCaptchaPollPayload(cgMessage.getCaptchaURL(),
                cgMessage.getPreLoginResultsURL(), retryLimit, loginPayload);
        CaptchaRequiredEvt evt = new CaptchaRequiredEvt(payload);
        evt.setAccumulator(mAccumulator);
        postEvent(evt);
        return true;
    }
}
