// Stand-in for Crashlytics' Crashlytics kit (Fabric SDK). Crash reporting is not available here.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
