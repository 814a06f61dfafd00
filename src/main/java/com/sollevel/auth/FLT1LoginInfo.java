/*
 * Login data for FLT1 holding two inflight URLs. The no-argument superclass constructor leaves the
 * response and AmIOn list null.
 */
package com.sollevel.auth;

import com.sollevel.data.InflightUrl;

public class FLT1LoginInfo extends BaseLoginInfo {
	private InflightUrl mActivateDeviceUrl;
	private InflightUrl mActivationStateUrl;

	public FLT1LoginInfo(InflightUrl activateDeviceUrl, InflightUrl activationStateUrl) {
		mActivateDeviceUrl = activateDeviceUrl;
		mActivationStateUrl = activationStateUrl;
	}

	public InflightUrl getActivateDeviceUrl() {
		return mActivateDeviceUrl;
	}

	public InflightUrl getActivationStateUrl() {
		return mActivationStateUrl;
	}
}
