package com.sollevel.auth.gis;

import android.content.Context;

/**
 * GIS login for GC networks: the same gateway protocol as GIS under its own name.
 */
public class GCAuthenticator extends GISAuthenticator {
    private static final String TAG = "OM.GCAuthenticator";

    public GCAuthenticator(Context context) {
        super(context, TAG, TAG);
    }
}
