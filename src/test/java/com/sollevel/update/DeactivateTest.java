/*
 * Builds an activated state by hand, then checks that deactivate tears it down. The SDK is
 * initialized, a downloaded profile 9 with one open network is installed, activated state 2 is
 * stored, and the main looper is idled. The order matters: the profile must be extracted before
 * processDownloadedData installs it. The looper is idled so that queued work from the state change
 * has run before the network store is read.
 */
package com.sollevel.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwListStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeactivateTest {

    /** Begins behind the activation check: the test stores the activated state itself. */
    @Test
    public void deactivateRemovesTheDownloadedProfile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SolleVel.initialize("YOUR_SMARTCONNECT_APP_ID", context);
        DownloadedProfile.download(context, "9", "Android", "Partner-Net");
        // Asks for a profile install only, with no directory or policy and no handler; the fourth
        // flag is false, where ProfileUpdateTest passes true for an update.
        assertEquals(ProvisionManager.ProvisionResult.SUCCESS, ProvisionManager.getInstance(context)
                .processDownloadedData(false, false, true, false, null));
        ApplicationPrefs.getInstance(context).setActivatedState(2);
        shadowOf(Looper.getMainLooper()).idle();
        IpassNwListStore networks = IpassNwListStore.getInstance(context);
        assertNotNull(networks.getNetworkRecord("Partner-Net", "Open"));

        SolleVel.deactivate();

        // The downloaded profile, its directory and the managers are gone; the bundled profile is back.
        assertFalse(SolleVel.isActivated());
        assertNull(SolleVel.getSMCCredentialManager());
        assertNull(ProvisionManager.getInstance(context).getSMCCredentialManager());
        assertNull(networks.getNetworkRecord("Partner-Net", "Open"));
        // Profile 1 is the bundled profile's ID, the same one ProfileUpdateTest starts from.
        assertEquals("1", Config.getInstance(context).getProfileID());
        assertNotNull(networks.getNetworkRecord("WonderFi-Hotspot", "Open"));
    }
}
