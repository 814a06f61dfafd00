// Stand-in for Google Play services' LocationSettingsResult: success when the device settings
// allow the requested locations, RESOLUTION_REQUIRED when a location provider must be turned on.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult implements Result {

    private final Status mStatus;

    public LocationSettingsResult(Status status) {
        mStatus = status;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }
}
