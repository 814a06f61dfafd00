/*
 * Holds the login inputs in a LoginPayload while the machine waits for the Themis status: mode,
 * network, credentials, the AmIOn result and the pre-auth probe response.
 */
package com.sollevel.conn.events;

import com.sollevel.conn.Credentials;
import com.sollevel.conn.payload.AmIOnResult;
import com.sollevel.conn.payload.LoginPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.net.http.HttpResponse;

/**
 * Sent before login, to wait for the Themis status of the network; carries what the login needs.
 */
public class WaitForThemisStatusEvent extends ConnectivityEvent
{
    public WaitForThemisStatusEvent(EnumConnectionMode connectionMode, WiFiNetwork network, Credentials creds,
            AmIOnResult amIOnResult, HttpResponse preAuthProbeResponse)
    {
        super("WaitForThemisStatusEvent");
        mPayload = new LoginPayload(connectionMode, network, creds, amIOnResult, preAuthProbeResponse);
    }

    /**
     * Passes value to the LoginPayload's setDSLoginAfterAmIon; the cast holds since the
     * constructor always builds a LoginPayload.
     */
    public void setDSLoginAfterAmIon(boolean value)
    {
        ((LoginPayload) mPayload).setDSLoginAfterAmIon(value);
    }
}
