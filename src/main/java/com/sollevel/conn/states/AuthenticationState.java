package com.sollevel.conn.states;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.fhis.FHISAuthNotification;
import com.sollevel.auth.flt1.FLT1AuthNotification;
import com.sollevel.auth.gis.CaptchaNotification;
import com.sollevel.auth.gis.DSAuthNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.receiver.OMEventReceiver;

/**
 * Base of the states that drive an authenticator (login, logout). While the state is current it
 * receives the authenticators' results (OMAuthenticatorEvent) and hands each one, on the state
 * machine's thread, to the handler for its kind.
 */
public abstract class AuthenticationState extends ConnectionState
{
    private final AuthResultReceiver mAuthResultReceiver = new AuthResultReceiver();

    public AuthenticationState(String name, ConnectionManagerSM owner)
    {
        super(name, owner);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        // Subscribed before the subclass starts its login or logoff, so no result is missed.
        EventCenter.getInstance().subscribe(OMAuthenticatorEvent.class, mAuthResultReceiver);
    }

    @Override
    public void onExit()
    {
        EventCenter.getInstance().unsubscribe(mAuthResultReceiver);
        super.onExit();
    }

    protected abstract void onGisAuthNotification(GisAuthNotification notification);

    protected abstract void onDSAuthNotification(DSAuthNotification notification);

    protected abstract void onCaptchaNotification(CaptchaNotification notification);

    protected abstract void onFHISAuthNotification(FHISAuthNotification notification);

    protected abstract void onFLT1AuthNotification(FLT1AuthNotification notification);

    private void dispatch(AuthNotification notification)
    {
        if (notification instanceof GisAuthNotification)
        {
            onGisAuthNotification((GisAuthNotification) notification);
        }
        else if (notification instanceof DSAuthNotification)
        {
            onDSAuthNotification((DSAuthNotification) notification);
        }
        else if (notification instanceof CaptchaNotification)
        {
            onCaptchaNotification((CaptchaNotification) notification);
        }
        else if (notification instanceof FHISAuthNotification)
        {
            onFHISAuthNotification((FHISAuthNotification) notification);
        }
        else if (notification instanceof FLT1AuthNotification)
        {
            onFLT1AuthNotification((FLT1AuthNotification) notification);
        }
    }

    private class AuthResultReceiver extends OMEventReceiver<OMAuthenticatorEvent>
    {
        @Override
        public void onEvent(OMAuthenticatorEvent event)
        {
            if (event == null)
            {
                return;
            }
            final AuthNotification notification = event.getAuthNotification();
            execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // A result that arrives after the state was left belongs to no one.
                    if (isActive())
                    {
                        dispatch(notification);
                    }
                }
            });
        }
    }
}
