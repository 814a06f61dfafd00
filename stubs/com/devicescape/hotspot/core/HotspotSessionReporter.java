// Stand-in for the Devicescape hotspot SDK's HotspotSessionReporter. The real one reports the
// ended hotspot session to Devicescape; the stand-in has no session to report.
package com.devicescape.hotspot.core;

import android.content.Context;

public class HotspotSessionReporter {

    public HotspotSessionReporter(Context context, boolean wifi) {
    }

    public void sessionEnded() {
    }
}
