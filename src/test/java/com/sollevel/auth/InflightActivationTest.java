package com.sollevel.auth;

import static com.sollevel.auth.AuthHarness.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.conn.Platform;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.InflightUrlMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;

import server.PortalService;
import server.ReplacementServer;

/**
 * FLT1 (in-flight portal) login: the device is activated with the credentials and the activation
 * is polled until the portal reports its final state. The portal's URLs come from the profile's
 * GlobalCMPolicy InflightPolicy, as the connection manager hands them to LoggingInState.
 */
@RunWith(RobolectricTestRunner.class)
public class InflightActivationTest {
    private static final String SSID = "WonderFi-Air";
    private static final String NAI = "carol@wonderfi";
    private static final String PASSWORD = "fly";

    private Context mContext;
    private BlockingQueue<AuthNotification> mResults;

    @Before
    public void setUp() throws Exception {
        mContext = AuthHarness.start();
        String portal = "http://localhost:8080/portal/v1/";
        Platform.installProfileFile(mContext, "", "GlobalCMPolicy.XML", "<CMPolicy><CannedPolicy><InflightPolicy>"
                + "<Network ssid=\"" + SSID + "\">"
                + "<Url type=\"ActivateDevice\" url=\"" + portal + "activatedevice\" userAgent=\"PortalConnect\" id=\"15\"/>"
                + "<Url type=\"ActivationState\" url=\"" + portal + "activationstate\" userAgent=\"PortalConnect\" id=\"15\"/>"
                + "</Network></InflightPolicy></CannedPolicy></CMPolicy>");
        // policies are read again as on start-up; these tests show no roaming alert
        CMPolicyManager.getInstance().initialize(mContext, null);
        PortalService.addUser(NAI, PASSWORD);
        mResults = AuthHarness.recordResults();
    }

    /** The FLT1 branch of LoggingInState.login. */
    private void login(String password) {
        InflightUrlMap urls = CMPolicyManager.getInstance().getUrlMap(SSID);
        IAuthenticator authenticator = AuthHarness.authenticator(mContext, EnumAuthenticationMethod.FLT1);
        authenticator.setUserCreds(NAI, password, false);
        authenticator.login(new FLT1LoginInfo(urls.getActivateDevice(), urls.getActivationState()));
    }

    @Test
    public void activationIsPolledUntilActive() throws Exception {
        PortalService.setPendingAnswers(1);
        login(PASSWORD);

        assertEquals(26050, next(mResults).getResponseCode());
        assertFalse(PortalService.isWalled());

        // a reconnect logs in again with the same authenticator: already activated (5500)
        login(PASSWORD);
        assertEquals(26050, next(mResults).getResponseCode());
        assertEquals(2, ReplacementServer.received("/portal/v1/activatedevice").size());
    }

    @Test
    public void activationWithBadCredentialsEndsInError() throws Exception {
        login("wrong");

        assertEquals(26005, next(mResults).getResponseCode());
        assertTrue(PortalService.isWalled());
    }
}
