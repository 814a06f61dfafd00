/*
 * Pairs the FHIS login data with the AmIOn entry list, which goes to BaseLoginInfo. Unlike
 * GisLoginInfo, it passes no AmIOn response to the superclass.
 */
package com.sollevel.auth;

import com.sollevel.auth.fhis.data.FhisLoginData;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

/**
 * Login input of the FHIS authenticator.
 */
public class FhisLoginInfo extends BaseLoginInfo {
    private final FhisLoginData mFhisLoginData;

    public FhisLoginInfo(FhisLoginData fhisLoginData, ArrayList<AmIOnEntry> amIOnList) {
        super(amIOnList);
        mFhisLoginData = fhisLoginData;
    }

    public FhisLoginData getFhisLoginData() {
        return mFhisLoginData;
    }
}
