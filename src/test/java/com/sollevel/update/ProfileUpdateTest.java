/*
 * Runs a full profile update against a local test server. The server is seeded with the fixture
 * profile, and the config's update URL is requested. Each returned resource is downloaded and
 * extracted into the profile-update folder, and ProvisionManager installs the result, taking its
 * flags from the update response with the update flag set. A second request then confirms that the
 * server has nothing newer than the installed version.
 */
package com.sollevel.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.conn.Platform;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwListStore;
import com.sollevel.data.ResourceXml;
import com.sollevel.data.UpdateResponseXml;
import com.sollevel.util.Constants;
import com.sollevel.util.ZipUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ProfileService;

@RunWith(RobolectricTestRunner.class)
public class ProfileUpdateTest {

    /**
     * The bundled profile (1, version 1) asks the update URL its ServiceInterface.xml names; the
     * server holds version 2 and hands it, and ProvisionManager installs it as an update.
     */
    @Test
    public void updateFetchesTheServersNewerVersion() throws Exception {
        Platform.startServer();
        Context context = RuntimeEnvironment.getApplication();
        SolleVel.initialize("YOUR_SMARTCONNECT_APP_ID", context);
        // The files carry ID 1, the bundled profile's ID, so the install counts as a newer version
        // of that profile and not as a different profile.
        ProfileService.addProfile("", DownloadedProfile.files("1", "Android", "Partner-Net"));

        // Both requests pass the same arguments, so any difference in the answers comes from the
        // installed version.
        UpdateResponseXml update =
                new UpdateResponseXml(Config.getInstance(context).getUpdateUrl("12345678", null), null);
        for (ResourceXml resource : update.getResourceList()) {
            // Each resource is downloaded and then extracted in the same folder, the layout
            // DownloadedProfile leaves for the other tests.
            assertTrue(resource.downloadToInternalMemory(context, Constants.MEM_PROFILE_UPDATE_DIR));
            assertTrue(ZipUtil.extractZipFile(context, Constants.MEM_PROFILE_UPDATE_DIR, resource.getFilename(),
                    Constants.MEM_PROFILE_UPDATE_DIR));
        }
        assertEquals(ProvisionManager.ProvisionResult.SUCCESS, ProvisionManager.getInstance(context)
                .processDownloadedData(update.hasDirectory(), update.hasPolicy(), update.hasProfile(), true, null));

        // Version 2 comes from the fixture's profile.xml.
        assertEquals("2", Config.getInstance(context).getProfileVersion());
        assertNotNull(IpassNwListStore.getInstance(context).getNetworkRecord("Partner-Net", "Open"));
        // Version 2 is the server's newest: the next update hands nothing.
        update = new UpdateResponseXml(Config.getInstance(context).getUpdateUrl("12345678", null), null);
        assertTrue(update.isValid() && update.getResourceList().isEmpty());
    }
}
