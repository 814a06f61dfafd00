/*
 * Checks that a downloaded profile built for another platform is refused. The fixture writes
 * profile 8 for iOS, processDownloadedData must return INVALID_PROFILEID, and a handler on the
 * main looper records any message the manager sends. The profile ID in force is read before the
 * download, so the test can show that it is unchanged afterwards.
 */
package com.sollevel.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fendatro.smartconnect.SolleVel;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwListStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProvisionManagerTest {

    @Test
    public void profileForAnotherPlatformIsRejected() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SolleVel.initialize("YOUR_SMARTCONNECT_APP_ID", context);
        String profileInForce = Config.getInstance(context).getProfileID();
        final List<Integer> messages = new ArrayList<Integer>();
        // Recording only msg.what is enough to tell whether anything was sent.
        Handler activationHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        DownloadedProfile.download(context, "8", "iOS", "Other-Net");

        assertEquals(ProvisionManager.ProvisionResult.INVALID_PROFILEID, ProvisionManager.getInstance(context)
                .processDownloadedData(false, false, true, false, activationHandler));
        // Idling the looper delivers any posted message first, so an empty list really means none
        // was sent.
        shadowOf(Looper.getMainLooper()).idle();
        // The activation hears nothing (it reports the failure itself); the profile in force stays.
        assertTrue(messages.isEmpty());
        assertEquals(profileInForce, Config.getInstance(context).getProfileID());
        // The rejected profile's network must not reach the network store.
        assertNull(IpassNwListStore.getInstance(context).getNetworkRecord("Other-Net", "Open"));
    }
}
