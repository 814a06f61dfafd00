// Stand-in for Google Mobile Ads' MobileAds. The ads service is not available here, so
// initialization does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
