package com.sollevel.conn.events;

import com.sollevel.conn.payload.ThemisProbePayload;
import com.sollevel.themis.probe.ThemisProbeObject;

import java.util.LinkedHashSet;

/**
 *  This event issued by connectivity state machine to start/trigger themis probes
 */

public class StartThemisProbeEvent extends ConnectivityEvent {
	
	public StartThemisProbeEvent( LinkedHashSet<ThemisProbeObject> probeObjectList) {
        super("StartThemisProbeEvent");
        mPayload = new ThemisProbePayload( probeObjectList);
    }
}
