/*
 * Exposes the device manufacturers, optionally narrowed to models and OS version bounds, that the
 * global policy file lists as excluded from probing. The context passed to the constructor is kept
 * for initialize(), which builds a fresh parser and reads the file into it.
 * getProbeExcludedManufacturers then returns what that parser holds. Manufacturer and its nested
 * Model are plain holders for the entries of that list.
 */
package com.sollevel.cmpolicy;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.data.OMFilename;
import com.sollevel.data.ProbeConfigXML;
import com.sollevel.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProbePolicy {

    private static final String TAG = "OM.ProbePolicy";

    private static final OMFilename FILENAME = new OMFilename("GlobalCMPolicy", "XML");

    private ProbeConfigXML mProbeConfigXML;

    private Context mContext;

    public ProbePolicy(Context context) {
        mContext = context;
    }

    // Returns an empty list until initialize() has been called.
    public List<Manufacturer> getProbeExcludedManufacturers() {
        return mProbeConfigXML != null ? mProbeConfigXML.getManufacturers() : new ArrayList<Manufacturer>();
    }

    public void initialize() {
        // Each call creates a new parser, so re-initializing discards what the previous parse
        // produced instead of merging with it.
        mProbeConfigXML = new ProbeConfigXML();
        load(mContext);
    }

    private void load(Context context) {
        Config.EnumFileLocation[] fileLocations = { Config.EnumFileLocation.AppProfile };
        Config config = Config.getInstance(context);
        File file = config.findConfigFile(fileLocations, FILENAME);
        // Without the file no parsing takes place, and the fresh parser is left as constructed.
        if (file != null && file.exists()) {
            FileInputStream fis = null;
            try {
                try {
                    fis = new FileInputStream(file);
                    mProbeConfigXML.readXML(fis);
                } catch (Exception e) {
                    Log.e(TAG, "Exception:", e.getMessage());
                }
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Log.e(TAG, "IOException:", e.getMessage());
                    }
                }
            }
        }
    }

    public static class Manufacturer {
        private final String mName;

        /**
         * Set once at construction, like the name; only the model list can change afterwards.
         */
        private final boolean mExcludeAll;

        /**
         * Initialized here, so it is never null. addModels appends to this list and getModels
         * returns the same list, so changes made through either are shared.
         */
        private List<Model> mModels = new ArrayList<Model>();

        public Manufacturer(String name, boolean all) {
            mName = name;
            mExcludeAll = all;
        }

        public String getName() {
            return mName;
        }

        public boolean isExcludeAll() {
            return mExcludeAll;
        }

        public void addModels(List<Model> models) {
            mModels.addAll(models);
        }

        public List<Model> getModels() {
            return mModels;
        }

        public String toString() {

            StringBuilder sb = new StringBuilder();

            // Example: name "X", excludeAll false and no models gives "Name:X, ExcludeAll:false, "
            // with a trailing separator; the Models part appears only for a non-empty list.
            sb.append("Name:").append(mName).append(", ");
            sb.append("ExcludeAll:").append(mExcludeAll).append(", ");
            if (mModels != null && mModels.size() > 0) {
                sb.append("Models:{");
                for (Model model : mModels) {
                    sb.append(model.toString()).append(" ");
                }
                sb.append("}").append(", ");
            }

            return sb.toString();
        }

        public static class Model {
            private String mName;

            /**
             * Zero counts as unset: toString leaves out any bound equal to 0.
             */
            private int mMinOsVersion;

            private int mMaxOsVersion;

            public void setName(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }

            public int getMinOsVersion() {
                return mMinOsVersion;
            }

            public void setMinOsVersion(int minOsVersion) {
                mMinOsVersion = minOsVersion;
            }

            public int getMaxOsVersion() {
                return mMaxOsVersion;
            }

            public void setMaxOsVersion(int maxOsVersion) {
                mMaxOsVersion = maxOsVersion;
            }

            public String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("[Name:").append(mName);
                // Example: name "M", min 21 and max 0 prints "[Name:M, MinSdkVersion:21]".
                if (mMinOsVersion != 0) {
                    sb.append(", ").append("MinSdkVersion:").append(mMinOsVersion);
                }
                if (mMaxOsVersion != 0) {
                    sb.append(", ").append("MaxSdkVersion:").append(mMaxOsVersion);
                }
                sb.append("]");
                return sb.toString();
            }
        }
    }
}
