package com.sollevel.util;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.uicallbacks.ICoreCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs the bundled omconfig and partnerconfig files, freshly extracted into temporary
 * directories, into the app's bundle store (Config's Bundle/OmConfig and Bundle/PartnerConfig
 * folders), replacing what an earlier app version left there.
 */
public class OMConfigMigrator
{
    private static final String TAG = "OM.OMConfigMigrator";

    /**
     * The temporary directories are deleted afterwards. Files of the old partnerconfig that the
     * new one lacks are kept only when the callback names them among the partner files the app
     * depends on (getDependentPartnerFiles, asked with the app's package name).
     */
    public static void migrateFiles(Context context, Config config, iPassFile omConfigDir,
            iPassFile partnerConfigDir, ICoreCallback callback)
    {
        iPassFile omDst = new iPassFile(
                config.makeConfigPath(Config.EnumLocation.Bundle, Config.EnumSubStore.OmConfig, ""));
        iPassFile partnerDst = new iPassFile(
                config.makeConfigPath(Config.EnumLocation.Bundle, Config.EnumSubStore.PartnerConfig, ""));

        keepDependentFiles(context, partnerDst, partnerConfigDir, callback);
        replace(omConfigDir, omDst);
        replace(partnerConfigDir, partnerDst);
    }

    /**
     * Copies the old files the app still depends on into the new directory, so they survive the
     * replacement.
     */
    private static void keepDependentFiles(Context context, File oldDir, File newDir,
            ICoreCallback callback)
    {
        File[] oldFiles = oldDir.listFiles();
        if (oldFiles == null)
        {
            return;
        }
        List<String> missing = new ArrayList<String>();
        for (File file : oldFiles)
        {
            if (!new File(newDir, file.getName()).exists())
            {
                missing.add(file.getName());
            }
        }
        if (missing.isEmpty())
        {
            return;
        }
        List<String> dependent = callback.getDependentPartnerFiles(context.getPackageName(), missing);
        if (dependent == null)
        {
            return;
        }
        for (String name : dependent)
        {
            if (!missing.contains(name))
            {
                continue;
            }
            File src = new File(oldDir, name);
            iPassFile dst = new iPassFile(new File(newDir, name).getPath());
            try
            {
                if (src.isDirectory())
                {
                    dst.copyDir(src);
                } else
                {
                    dst.copyFile(src);
                }
                Log.i(TAG, "kept partner file", name);
            } catch (IOException e)
            {
                Log.e(TAG, "cannot keep", name, e.getMessage());
            }
        }
    }

    private static void replace(iPassFile srcDir, iPassFile dstDir)
    {
        iPassFile backup = new iPassFile(dstDir.getPath() + ".old");
        backup.delete();
        if (!dstDir.renameTo(backup))
        {
            dstDir.delete();
        }
        try
        {
            dstDir.copyDir(srcDir);
        } catch (IOException e)
        {
            Log.e(TAG, "cannot install", dstDir.getPath(), e.getMessage());
            dstDir.delete();
            backup.renameTo(dstDir);
            return;
        }
        backup.delete();
        srcDir.delete();
    }
}
