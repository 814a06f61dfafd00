/*
 * Checks the provisioning service against a local profile server. A URL whose pid the server does
 * not offer for the pin is refused, and a matching URL installs the server's profile and stores
 * the credentials from its query. The server starts first and the SDK is marked activated before
 * any request. A broadcast receiver collects each result code, and Sdk.next waits for them one by
 * one.
 */
package com.sollevel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.fendatro.smartconnect.Sdk;
import com.sollevel.conn.Platform;
import com.sollevel.data.Config;
import com.sollevel.data.IpassNwListStore;
import com.sollevel.data.UserPref;
import com.sollevel.update.DownloadedProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import server.ProfileService;

@RunWith(RobolectricTestRunner.class)
public class ClientProvisioningTest {

    /** Begins behind the activation check: the test stores the activated state itself. */
    @Test
    public void provisioningUrlInstallsTheServersProfileWithItsCredentials() throws Exception {
        Platform.startServer();
        Context context = Sdk.start();
        Platform.activate(context);
        // The server offers profile 9 (Android, with the network Partner-Net) only under pin 4321.
        ProfileService.addProfile("4321", DownloadedProfile.files("9", "Android", "Partner-Net"));
        final BlockingQueue<Integer> results = new LinkedBlockingQueue<Integer>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // If a result broadcast lacks the extra, -1 is queued, which matches neither
                // expected code.
                results.add(intent.getIntExtra(ClientProvisioning.EXTRA_RESULT, -1));
            }
        }, new IntentFilter(ClientProvisioning.ACTION_PROVISION_RESULT));
        // onHandleWork is called directly on the built service, so each request runs on the test
        // thread.
        ClientProvisioning service = Robolectric.buildService(ClientProvisioning.class).create().get();

        // The pin is known, but pid 77 is not a profile the server holds for it, so the result is
        // INVALID_PROFILE.
        service.onHandleWork(new Intent().setData(Uri.parse("wonderfi://provision?pid=77&pin=4321")));
        assertEquals(ClientProvisioning.PROVISION_RESULT_INVALID_PROFILE, (int) Sdk.next(results));

        // The pid matches profile 9, and username, password and domain come from the query.
        service.onHandleWork(new Intent().setData(
                Uri.parse("wonderfi://provision?pid=9&pin=4321&username=bob&password=pw2&domain=partner")));
        assertEquals(ClientProvisioning.PROVISION_RESULT_SUCCESS, (int) Sdk.next(results));
        // The server's profile is in force with its directory, and the URL's credentials are stored.
        assertEquals("9", Config.getInstance(context).getProfileID());
        // The Open record for Partner-Net shows that the profile's network directory was installed
        // along with its id.
        assertNotNull(IpassNwListStore.getInstance(context).getNetworkRecord("Partner-Net", "Open"));
        UserPref user = UserPref.getInstance(context);
        assertEquals("bob", user.getUserName());
        assertEquals("partner", user.getDomain());
        assertEquals("pw2", user.getPassword());
    }
}
