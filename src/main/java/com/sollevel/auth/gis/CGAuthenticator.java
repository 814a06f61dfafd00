/*
 * Adds captcha handling to the GIS login by swapping in the CG lookup and captcha polling states,
 * which makes GISAuthenticator add the captcha transitions. It also lets the UI restart the
 * captcha poll limit while the user is still solving the captcha.
 */
package com.sollevel.auth.gis;

import android.content.Context;

import com.sollevel.auth.cg.states.CGCaptchaPollingState;
import com.sollevel.auth.cg.states.CGLookupState;
import com.sollevel.auth.gis.states.CaptchaPollingState;
import com.sollevel.auth.gis.states.LookupState;

/**
 * GIS login at gateways that may ask for a captcha before the credentials (CG).
 */
public class CGAuthenticator extends GISAuthenticator implements ICaptchaAuthenticator {
    private static final String TAG = "OM.CGAuthenticator";

    public CGAuthenticator(Context context) {
        super(context, TAG, TAG);
    }

    @Override
    protected LookupState createLookupState() {
        return new CGLookupState(this);
    }

    @Override
    protected CaptchaPollingState createCaptchaPollingState() {
        return new CGCaptchaPollingState(this);
    }

    @Override
    public void resetCaptchaTimeOut() {
        // The field is null until createStates has run, so a reset before the states exist does
        // nothing.
        if (mCaptchaPollingState != null) {
            mCaptchaPollingState.resetCaptchaPollCount();
        }
    }
}
