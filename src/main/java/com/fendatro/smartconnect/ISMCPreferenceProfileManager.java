package com.fendatro.smartconnect;

import java.util.ArrayList;

/**
 * Gives access to the preference profiles of the activated profile and to the active one.
 */
public interface ISMCPreferenceProfileManager {

    /**
     * @return all loaded preference profiles
     */
    ArrayList<ISMCPreferenceProfile> getPreferenceProfiles();

    /**
     * Makes the given profile the active one.
     *
     * @return true if the profile was made active
     */
    boolean setActive(ISMCPreferenceProfile preferenceProfile);

    /**
     * @return the active preference profile, or null if there is none
     */
    ISMCPreferenceProfile getActive();

    /**
     * @return whether the user may change the active preference profile
     */
    boolean getAllowModifyFlag();
}
