package com.sollevel.util;

import android.content.Context;

import java.io.File;

public class StorageUtil
{
    /**
     * Absolute path of the app's external files directory, or null when no external storage is
     * available.
     */
    public static String getDefaultExternalFilesDir(Context context)
    {
        File dir = context.getExternalFilesDir(null);
        return dir == null ? null : dir.getAbsolutePath();
    }
}
