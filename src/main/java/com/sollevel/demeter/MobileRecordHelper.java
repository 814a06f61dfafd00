/*
 * getMobileRecord returns null on every call, building no record.
 */
package com.sollevel.demeter;

import com.sollevel.demeter.record.MobileRecord;

class MobileRecordHelper {
	
	public MobileRecord getMobileRecord() {
		
		return null;
	}
}
