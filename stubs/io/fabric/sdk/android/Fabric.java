// Stand-in for the Fabric SDK's Fabric. Crash reporting is not available here, so no kit is
// started.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static final Fabric INSTANCE = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
