package com.sollevel.conn.events;

/**
 * Ends the Themis probing; the machine goes back to idle.
 */
public class AbortThemisProbeEvent extends ConnectivityEvent
{
    public AbortThemisProbeEvent()
    {
        super("AbortThemisProbeEvent");
    }
}
