// Stand-in for the Devicescape hotspot SDK's CoreUtils. Only the members the project calls.
package com.devicescape.hotspot.core;

import java.util.Locale;

public class CoreUtils {

    /**
     * BSSID without separators, lower case ("00:1A:2b:.." -> "001a2b..").
     */
    public static String stripBssid(String bssid) {
        return bssid == null ? null : bssid.replace(":", "").replace("-", "").toLowerCase(Locale.US);
    }
}
