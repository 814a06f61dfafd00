package com.sollevel.conn.states;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.conn.events.CaptchaLaunchEvent;
import com.sollevel.conn.events.LoginEvent;
import com.sollevel.conn.events.WalledGardenEvent;
import com.sollevel.conn.payload.LoginPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMFalsePositiveEvent;
import com.sollevel.events.OMFindThemisStatusResultEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.receiver.OMEventReceiver;

/**
 * Waits for NetworkService to retrieve the Themis status associated with the connecting network.
 */

public class WaitForThemisStatusState extends ConnectionState
{
    FindThemisStatusResultEventHandler mThemisStatusResultEventHandler = new FindThemisStatusResultEventHandler();
    private WiFiNetwork mClonedNetwork;

    public WaitForThemisStatusState(ConnectionManagerSM connSM)
    {
        super("WaitForThemisStatusState" , connSM);
    }

    @Override
    public void onEnter()
    {
        super.onEnter();
        LoginPayload payload = (LoginPayload)getPayload();
        WiFiNetwork network = (WiFiNetwork)payload.getNetwork();
        // A copy taken on entry, so that onTimeout has a network to continue with even if no
        // result event arrives.
        mClonedNetwork = network.clone();

        // When the status is already known it is handled immediately and no result event is
        // subscribed. onExit still unsubscribes, whichever branch ran.
        if (network.isThemisStatusKnown()) {
            handleThemisStatusFound(network);
        } else {
            // subscribe for OMFindThemisStatusResultEvent
            EventCenter.getInstance().subscribe(OMFindThemisStatusResultEvent.class, mThemisStatusResultEventHandler);
        }
    }

    @Override
    public void onExit()
    {
        super.onExit();
        EventCenter.getInstance().unsubscribe(mThemisStatusResultEventHandler);
    }

    @Override
    public void onTimeout()
    {
        super.onTimeout();
        Log.i(TAG, new Object[]{"Timeout occurred while waiting for Themis status... Checking status with NetworkService"} );
        // A timeout is treated like a failed lookup, so the connection proceeds to login with the
        // copied network.
        handleStatusFound(mClonedNetwork, false);
    }

    private class FindThemisStatusResultEventHandler extends OMEventReceiver<OMFindThemisStatusResultEvent>
    {
        @Override
        public void onEvent(OMFindThemisStatusResultEvent event)
        {
            // The network carried by the event is used, not the one in the payload.
            WiFiNetwork network = event.getNetwork();
            boolean isStatusFound = event.isThemisStatusFound();
            handleStatusFound(network, isStatusFound);
        }
    }

    /**
     * Handles the Themis status for the given network. If failed to determine the Themis status, then continue
     * connection by proceeding to login. Otherwise if Themis is false positive, then do not proceed
     * to login, and broadcast false positive event.
     * @param network
     * @param isStatusFound
     */
    public void handleStatusFound(WiFiNetwork network, boolean isStatusFound)
    {

        if (isStatusFound) {
            Log.i(TAG, new Object[]{"Successfully determined Themis status... "} );
            handleThemisStatusFound(network);
        } else {
            Log.i(TAG, new Object[]{"Failed to determine Themis status... continuing, logging in..."} );
            proceedToLogin(network);
        }
    }

    /**
     * Second part of handleStatusFound() that is called when Themis status has been determined. If Themis is false
     * positive, then do not proceed to login, and broadcast false positive event. Otherwise, login or launch captcha
     * depending on access type.
     * @param network
     */
    private void handleThemisStatusFound(WiFiNetwork network)
    {
        LoginPayload payload = (LoginPayload)super.getPayload();
        // A network that does not support authentication is treated as a false positive and routed
        // to the walled garden state instead of login.
        if (!network.supportsAuthentication()) {
            Log.i(TAG, new Object[]{"Moving to walled garden state as Themis says network is false positive."} );
            // send false positive event
            EventCenter.getInstance().broadcast(new OMFalsePositiveEvent(network.mSsid, network.mBssid));
            WalledGardenEvent event = new WalledGardenEvent(payload.getConnectionMode(), network);
            event.setAccumulator(mAccumulator);
            super.postEvent(event);
        } else {
            proceedToLogin(network);
        }
    }

    /**
     * Proceed to perform login or launch captcha, depending on the access type.
     * @param network
     */
    private void proceedToLogin(WiFiNetwork network)
    {
        LoginPayload payload = (LoginPayload)super.getPayload();

        // FLT1 access launches the captcha with the whole payload. All other access types build a
        // LoginEvent from the network passed in, which may differ from the payload's network.
        if (network.getAccessType() == EnumAuthenticationMethod.FLT1) {
            LoginPayload loginPayload = (LoginPayload)super.getPayload();
        	CaptchaLaunchEvent captchaLaunchEvent = new CaptchaLaunchEvent(loginPayload);
        	captchaLaunchEvent.setAccumulator(mAccumulator);
            super.postEvent(captchaLaunchEvent);
        }
        else {
	        LoginEvent event = new LoginEvent(payload.getConnectionMode(), network,
	                payload.getCredentials(), payload.getAmIOnResult(), payload.getPreAuthProbeResponse());
	        event.setAccumulator(mAccumulator);
	        // The DS-login-after-AmIOn flag is carried over from the payload to the login step.
	        event.setDSLoginAfterAmIon(payload.isDSLoginAfterAmIon());
	        postEvent(event);
        }
    }
}
