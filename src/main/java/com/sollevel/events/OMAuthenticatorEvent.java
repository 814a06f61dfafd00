package com.sollevel.events;

import com.sollevel.auth.AuthNotification;

/**
 * Carries a notification from an authenticator; receivers check its concrete type.
 */
public class OMAuthenticatorEvent extends OMEvent {

    private final AuthNotification mAuthNotification;

    public OMAuthenticatorEvent(AuthNotification authNotification) {
        mAuthNotification = authNotification;
    }

    public AuthNotification getAuthNotification() {
        return mAuthNotification;
    }
}
