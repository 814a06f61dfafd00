/*
 * Loads preference profiles from an XML file when constructed and keeps them in a table keyed by
 * profile ID. The parser calls back into addPreferenceProfile to fill that table. It also tracks
 * which profile is active, saving its ID in ApplicationPrefs, and broadcasts a change event when
 * the active profile is set while the app is in an activated state.
 */
package com.sollevel.update;

import android.content.Context;

import com.fendatro.smartconnect.ISMCPreferenceProfile;
import com.fendatro.smartconnect.ISMCPreferenceProfileManager;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.OMFilename;
import com.sollevel.data.PreferenceProfile;
import com.sollevel.data.PreferenceProfilesXml;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMPreferenceProfileChangeEvent;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * SMCPreferenceProfileManager class provides interface to set and get preference profiles.
 */
public class SMCPreferenceProfileManager implements ISMCPreferenceProfileManager,
                                                    PreferenceProfilesXml.PreferenceProfilesCallBack {

    private Context mContext;
    private static final String TAG = "SMCPreferenceProfileManager";
    /**
     * Keyed by profile ID, so a later profile with the same ID replaces an earlier one.
     */
    private Hashtable<String, PreferenceProfile> mSMCPreferenceProfilesTable;
    private ApplicationPrefs mApplicationPrefs;
    /**
     * Restored from ApplicationPrefs and not checked against the loaded profiles, so it may name
     * an ID that is missing from the table.
     */
    private String mActiveID;
    private static final String PREFERENCE_PROFILES_FILE_NAME = "PreferenceProfiles";
    private PreferenceProfilesXml mPreferenceProfilesXml;
    private Config mConfig;
    private boolean mIsAllowModify;


    /**
    *
    * @param context - Context
    */
    SMCPreferenceProfileManager(Context context) {
        mContext = context;
        mConfig = Config.getInstance(context);
        // The table must exist before load runs, because the parser reports each profile through
        // addPreferenceProfile on this object.
        mSMCPreferenceProfilesTable = new Hashtable<>();
        mApplicationPrefs = ApplicationPrefs.getInstance(context);
        mActiveID = mApplicationPrefs.getActivePreferenceProfileIdID();

        // Load the preference profiles; each parsed profile is added through the callback.
        mPreferenceProfilesXml = new PreferenceProfilesXml(this);
        // The custom profile location is passed to findConfigFile before the default profile
        // location.
        Config.EnumFileLocation[] locs = new Config.EnumFileLocation[] {
                Config.EnumFileLocation.AppProfile_Custom,
                Config.EnumFileLocation.AppProfile,
        };
        load(locs, PREFERENCE_PROFILES_FILE_NAME);
    }

    private void load(Config.EnumFileLocation[] locs, String fileNameWithoutExtn) {

        File file;

        file = mConfig.findConfigFile(locs, new OMFilename(fileNameWithoutExtn, "XML"));

        // If no file is found, the table stays empty and getActive returns null.
        if (file != null && file.exists()) {

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                mPreferenceProfilesXml.readXML(fis);
            } catch (Exception e) {
                // Parse and read errors are logged and not rethrown, so construction still
                // completes.
                Log.e(TAG, "Exception:", e.getMessage());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    }
                    catch (IOException e) {
                        Log.e(TAG, "IOException:", e.getMessage());
                    }
                }
            }
        }
    }


    @Override
    public ArrayList<ISMCPreferenceProfile> getPreferenceProfiles() {

        // A new list is copied from the table values, in Hashtable iteration order rather than
        // file order; changing the list does not change the table.
        ArrayList<ISMCPreferenceProfile> preferenceProfiles = new
                ArrayList<ISMCPreferenceProfile>(mSMCPreferenceProfilesTable.values());

        Log.i(TAG, "PreferenceProfile size  ", preferenceProfiles.size());

        return preferenceProfiles;
    }

    @Override
    public boolean setDefaultPreferenceProfile(String preferenceProfileID) {
        boolean success = true;
        // An already valid active profile wins over the requested one. For example, with "A"
        // active and present, a call with "B" leaves "A" active, still fires the event and returns
        // true.
        if (mActiveID != null && mSMCPreferenceProfilesTable.get(mActiveID) != null) {
           Log.w(TAG, "Default active profile already exist");
           //Active preference profile already exist therefor fire preference profile change event
           postPreferenceProfileChangeEvent();
        } else if (mSMCPreferenceProfilesTable.get(preferenceProfileID) != null) {
            mActiveID = preferenceProfileID;
            mApplicationPrefs.setActivePreferenceProfileIdID(mActiveID);
            postPreferenceProfileChangeEvent();
        } else {
            Log.e(TAG, "Default preference profile doesn't match with any exist profile");
            // The active profile is left unchanged.
            success = false;
        }
        return success;

    }

    @Override
    public void setAllowModifyFlag(boolean isAllowModify) {
        // Only stored here and returned by getAllowModifyFlag; nothing else in this class reads
        // it.
        mIsAllowModify = isAllowModify;
    }

    // Help to fire preference profile change event
    private void postPreferenceProfileChangeEvent() {
        int state = ApplicationPrefs.getInstance(mContext).getAppActivatedState();
        // only fire the event in the activated states (2 and 3)
        if (state == 2
                || state == 3) {
            // The event carries no profile data, so listeners call getActive to learn the new
            // profile.
            EventCenter.getInstance().broadcast(new OMPreferenceProfileChangeEvent());
        }
    }

    @Override
    public boolean setActive(ISMCPreferenceProfile preferenceProfile) {
        boolean success = false;
        if (preferenceProfile == null) {
            Log.e(TAG, "Provided preference profile is null");
        } else if (mSMCPreferenceProfilesTable.get(preferenceProfile.getID()) != null) {
            mActiveID = preferenceProfile.getID();
            mApplicationPrefs.setActivePreferenceProfileIdID(mActiveID);
            // Fire preference profile change event
            postPreferenceProfileChangeEvent();
            success = true;
        } else {
            Log.e(TAG, "Preference profile doesn't match with any exist profile");
        }
        return success;
    }

    @Override
    public ISMCPreferenceProfile getActive() {
        // Returns null when the table is empty, the ID is null or empty, or the ID has no entry.
        if (!mSMCPreferenceProfilesTable.isEmpty() && !StringUtil.isNullOrEmpty(mActiveID)) {
            return mSMCPreferenceProfilesTable.get(mActiveID);

        } else {
            return null;
        }
    }

    @Override
    public boolean getAllowModifyFlag() {
        return mIsAllowModify;
    }

    @Override
    public void addPreferenceProfile(PreferenceProfile preferenceProfile) {
        // Hashtable rejects null keys and values, so a profile with a null ID makes this throw
        // NullPointerException.
        mSMCPreferenceProfilesTable.put(preferenceProfile.getID(), preferenceProfile);
    }


}
