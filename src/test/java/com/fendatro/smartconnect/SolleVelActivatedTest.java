package com.fendatro.smartconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fendatro.smartconnect.connection.SMCWiFiNetwork;
import com.fendatro.smartconnect.connection.reporting.SMCVpnInfo;
import com.fendatro.smartconnect.credential.ISMCCredentialManager;
import com.fendatro.smartconnect.credential.SMCCredential;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.networksvc.SdkHarness;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;

/**
 * Begins behind the activation check: the replacement server refuses every activation, so the test
 * plays an accepted activation's last steps itself (the profile stays, the activated state is
 * stored as RequestDoneState stores it), and the SDK loads its managers. The SDK's singletons
 * keep the first test's context (and its broadcast receivers), so the tests run in name order and
 * suspend/resume, which unregisters receivers, runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class SolleVelActivatedTest {

    private static Context sContext;

    private static Context startActivated() throws Exception {
        if (sContext == null) {
            sContext = Sdk.start();
            // The activated profile's preference profiles, in the profile's Custom folder.
            File custom = new File(sContext.getDir("Profile", Context.MODE_PRIVATE), Constants.MEM_CUSTOM_DIR);
            custom.mkdirs();
            FileWriter writer = new FileWriter(new File(custom, "PreferenceProfiles.XML"));
            writer.write("<PreferenceProfiles default=\"balanced\" allowModify=\"true\">"
                    + "<PreferenceProfile id=\"balanced\" name=\"Balanced\" description=\"Wi-Fi first\" type=\"wifiFirst\"/>"
                    + "<PreferenceProfile id=\"best\" name=\"Best\" description=\"Best connection\" type=\"alwaysBestConnected\"/>"
                    + "</PreferenceProfiles>");
            writer.close();
            // The accepted activation's last steps: ResponseDownloadState with nothing to
            // download, then RequestDoneState storing the activated state.
            ProvisionManager.getInstance(sContext).processDownloadedData(false, false, false, false, null);
            ApplicationPrefs.getInstance(sContext).setActivatedState(2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return sContext;
    }

    @Test
    public void managersServeTheActivatedSdk() throws Exception {
        startActivated();

        ISMCPreferenceProfileManager profiles = SolleVel.getSMCPreferenceProfileManager();
        assertEquals(2, profiles.getPreferenceProfiles().size());
        assertEquals("balanced", profiles.getActive().getID());
        assertTrue(profiles.getAllowModifyFlag());
        ISMCPreferenceProfile best = null;
        for (ISMCPreferenceProfile profile : profiles.getPreferenceProfiles()) {
            if (profile.getID().equals("best")) {
                best = profile;
            }
        }
        assertTrue(profiles.setActive(best));
        assertEquals(ISMCPreferenceProfile.EnumPreferenceType.ALWAYS_BEST_CONNECTED,
                SolleVel.getSMCPreferenceProfileManager().getActive().getType());

        ISMCCredentialManager credentials = SolleVel.getSMCCredentialManager();
        credentials.setDefaultCredentials(new SMCCredential("ann", "secret", "example.com", ""));
        assertEquals("ann", SolleVel.getSMCCredentialManager().getUserName());
    }

    @Test
    public void ratingAndVpnSessionAreRecordedForUpload() throws Exception {
        Context context = startActivated();

        // The device is on mobile data (Robolectric's default network), so the rating is one of
        // the cellular network.
        SolleVel.getSMCRatingManager().submit(EnumHotspotRating.FOUR_STARS);
        SolleVel.getSMCReporting().reportVPNSessionStart(
                new SMCVpnInfo("vpn.example.com", "Office", "Acme", SMCVpnInfo.EnumVpnSource.USER), true, null);
        SolleVel.getSMCReporting().reportVPNSessionEnd(60, 1000, 2000);

        // DemeterManager keeps both for its next record upload.
        SharedPreferences records = context.getSharedPreferences("demeter_usage_pref", Context.MODE_PRIVATE);
        for (int i = 0; i < 1500 && !records.contains("vpn_records"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(4, records.getInt("inactive_cellular_rating", -1));
        JSONArray vpnRecords = new JSONArray(records.getString("vpn_records", "[]"));
        assertEquals(1, vpnRecords.length());
        JSONObject vpn = vpnRecords.getJSONObject(0);
        assertEquals("vpn.example.com", vpn.getString("h"));
        assertEquals("user", vpn.getString("cs"));
        assertEquals(60, vpn.getInt("dr"));
    }

    @Test
    public void activatedSdkSuspendsAndResumes() throws Exception {
        Context context = startActivated();
        assertEquals(4, SolleVel.getActivationStatus());
        assertFalse(SolleVel.isSuspended());
        // An open network in range, as the SDK lists it.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(
                Collections.singletonList(SdkHarness.accessPoint("Cafe", "00:00:00:00:00:01", "[ESS]", -50)));
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        SMCWiFiNetwork cafe = null;
        for (int i = 0; i < 1500 && cafe == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (SMCWiFiNetwork network : SolleVel.getConnectionManager().getNetworks().getNetworkList()) {
                cafe = network.getSsid().equals("Cafe") ? network : cafe;
            }
            Thread.sleep(10);
        }

        // Suspended: still activated, but the profile's directories are dropped.
        SolleVel.suspend();
        assertTrue(SolleVel.isSuspended());
        assertTrue(SolleVel.isActivated());
        assertEquals(4, SolleVel.getActivationStatus());
        assertTrue(Config.getInstance(context).getDirectoryList().isEmpty());

        SolleVel.resume();
        assertFalse(SolleVel.isSuspended());
        // The app hands back its assessment of the network at once: the environment check passes
        // and the SDK goes on to join it.
        assertTrue(SolleVel.getConnectionManager().onNetworkAssessmentCompleted(cafe));
        assertTrue(SolleVel.isActivated());
        assertEquals("100", Config.getInstance(context).getDirectoryList().get(0).getDirectoryId());
    }
}
