/*
 * Holds Themis probe objects in insertion order.
 */
package com.sollevel.conn.payload;

import com.sollevel.statemachine.OMPayload;
import com.sollevel.themis.probe.ThemisProbeObject;

import java.util.LinkedHashSet;

/*
 * Payload carrying a copy of the given Themis probe objects.
 */
public class ThemisProbePayload extends OMPayload 
{
	private LinkedHashSet<ThemisProbeObject> mProbeObjects = null;
	public ThemisProbePayload(LinkedHashSet<ThemisProbeObject> probeObjects)
	{
		 // Copying into a new set keeps later changes to the caller's set out of this payload, but
		 // getProbeObjects hands out this internal set itself; a null argument makes addAll throw
		 // NullPointerException.
		 mProbeObjects = new LinkedHashSet<ThemisProbeObject> ();
		 mProbeObjects.addAll(probeObjects);
		 
	}
	
	public LinkedHashSet<ThemisProbeObject> getProbeObjects()
	{
		return mProbeObjects;
	}
}
