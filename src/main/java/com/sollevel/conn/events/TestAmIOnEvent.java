package com.sollevel.conn.events;

import com.sollevel.cmpolicy.TimeoutPolicy;
import com.sollevel.conn.payload.TestAmIOnPayload;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.util.AmIOnEntry;

import java.util.List;

/**
 * Starts the AmIOn (internet) test on the connected network.
 */
public class TestAmIOnEvent extends ConnectivityEvent
{
    /**
     * The policy values the connection manager attaches. TestAmIOnState reads the policies itself,
     * so these are kept with the event only.
     */
    private boolean mAutoRedirectEnabled;
    private TimeoutPolicy.Timeout mTimeout;

    public TestAmIOnEvent(List<AmIOnEntry> amIOnUrlList, EnumConnectionMode connectionMode, WiFiNetwork network)
    {
        super("TestAmIOnEvent");
        mPayload = new TestAmIOnPayload(amIOnUrlList, connectionMode, network, false);
    }

    public void setAutoRedirectEnabled(boolean autoRedirectEnabled)
    {
        mAutoRedirectEnabled = autoRedirectEnabled;
    }

    public void setTimeoutPolicy(TimeoutPolicy.Timeout timeout)
    {
        mTimeout = timeout;
    }
}
