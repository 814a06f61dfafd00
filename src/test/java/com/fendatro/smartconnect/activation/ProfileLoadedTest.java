package com.fendatro.smartconnect.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwListStore;
import com.sollevel.update.DownloadedProfile;
import com.sollevel.update.ProvisionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ProfileLoadedTest {

    /**
     * Begins behind the activation check: the server refuses every activation, so the test plays
     * the accepted activation's last steps itself. It hands ProvisionManager the downloaded profile
     * with the handler the app's activation run was given (as ResponseDownloadState does), then
     * stores the activated state as RequestDoneState does after a successful activation.
     */
    @Test
    public void downloadedProfileCompletesActivation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SolleVel.initialize("YOUR_SMARTCONNECT_APP_ID", context);
        TokenActivationTest.Outcomes listener = new TokenActivationTest.Outcomes();
        new SMCActivation("aca-token-2").activate(listener);
        assertTrue(listener.next().startsWith("fail"));
        Field statusHandler = ActivationManager.class.getDeclaredField("mStatusHandler");
        statusHandler.setAccessible(true);
        Handler activationHandler = (Handler) statusHandler.get(ActivationManager.getInstance(context));

        DownloadedProfile.download(context, "7", "Android", "Partner-Net");
        assertEquals(ProvisionManager.ProvisionResult.SUCCESS, ProvisionManager.getInstance(context)
                .processDownloadedData(false, false, true, false, activationHandler));
        ApplicationPrefs.getInstance(context).setActivatedState(2);

        // PROFILE_LOADED reaches the app's listener as success, with the new profile in force.
        assertEquals("success", listener.next());
        assertTrue(SolleVel.isActivated());
        assertNotNull(SolleVel.getSMCCredentialManager());
        Config config = Config.getInstance(context);
        assertEquals("7", config.getProfileID());
        String updateUrl = config.getUpdateUrl("dialer-1", null);
        assertTrue(updateUrl, updateUrl.startsWith(DownloadedProfile.updateUrl("7")
                + "?clientid=dialer-1&profileid=7&profileversion=2&testprofile=false"));
        assertTrue(updateUrl, updateUrl.contains("&phonebookid=" + DownloadedProfile.DIRECTORY_ID
                + ".V" + DownloadedProfile.DIRECTORY_VERSION));
        // The directory database now holds the profile's directory in place of the bundled one.
        IpassNwListStore networks = IpassNwListStore.getInstance(context);
        assertEquals(DownloadedProfile.DIRECTORY_ID,
                networks.getNetworkRecord("Partner-Net", "Open").get(0).getDirectoryId());
        assertNull(networks.getNetworkRecord("WonderFi-Hotspot", "Open"));
    }
}
