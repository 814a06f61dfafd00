/*
 * Tests GIS login and logout at the replacement server's captive portal, calling the authenticator
 * as the login and logout states do. setUp starts the SDK behind the walled portal, allows HTTP
 * login on the test SSID, registers one user, and records results. The tests cover good and bad
 * credentials, a login answered as pending before its result, logout through the logoff URL stored
 * after login, and refusal of the HTTP login URL on an SSID the policy does not list.
 */
package com.sollevel.auth;

import static com.sollevel.auth.AuthHarness.SSID;
import static com.sollevel.auth.AuthHarness.next;
import static com.sollevel.errorcodes.ErrorCode.GIS_CONNECTION_SUCCESS;
import static com.sollevel.errorcodes.ErrorCode.GIS_LOGIN_AUTH_REJECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollevel.auth.gis.GISAuthenticator;
import com.sollevel.auth.gis.IGisAuthenticator;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.LogoutStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;

import server.PortalService;
import server.ReplacementServer;

/**
 * GIS (WISPr-style gateway) login and logout at the replacement server's captive portal, driven
 * as LoggingInState and LoggingOutState drive the GIS authenticator.
 */
@RunWith(RobolectricTestRunner.class)
public class GisLoginTest {
    private static final String NAI = "alice@wonderfi";
    private static final String PASSWORD = "s3cret";

    private Context mContext;
    private BlockingQueue<AuthNotification> mResults;

    @Before
    public void setUp() throws Exception {
        mContext = AuthHarness.start();
        AuthHarness.allowHttpLogin(mContext);
        PortalService.addUser(NAI, PASSWORD);
        mResults = AuthHarness.recordResults();
    }

    /**
     * The SSID decides which policies apply, so passing another SSID changes whether the HTTP
     * login URL is allowed.
     */
    private IAuthenticator login(String ssid, String password) throws Exception {
        return AuthHarness.gisLogin(mContext, EnumAuthenticationMethod.GIS, ssid, NAI, password);
    }

    /** LoggingInState.storeLogOutUrl, on a 17050. */
    private void storeLogOutUrl(IAuthenticator authenticator) {
        // Only the GIS authenticator gives a logoff URL, so the cast below depends on this check.
        assertTrue(authenticator instanceof GISAuthenticator);
        LogoutStore store = new LogoutStore();
        store.load(mContext);
        store.add(SSID, ((IGisAuthenticator) authenticator).getLogOffURL());
    }

    /**
     * A new store is loaded each time, so this reads what add saved, not what is held in a store
     * object.
     */
    private String storedLogOffUrl() {
        LogoutStore store = new LogoutStore();
        store.load(mContext);
        return store.getLogOffUrl(SSID);
    }

    @Test
    public void loginWithGoodCredentialsOpensPortalAndGivesLogoffUrl() throws Exception {
        IAuthenticator gis = login(SSID, PASSWORD);

        assertEquals(GIS_CONNECTION_SUCCESS, next(mResults).getResponseCode());
        assertFalse(PortalService.isWalled());
        storeLogOutUrl(gis);
        // The logoff URL saved for the SSID is the one the portal gave at login.
        assertEquals("http://localhost:8080/portal/logoff", storedLogOffUrl());
    }

    @Test
    public void loginWithBadCredentialsIsRejected() throws Exception {
        login(SSID, "wrong");

        assertEquals(GIS_LOGIN_AUTH_REJECTED, next(mResults).getResponseCode());
        assertTrue(PortalService.isWalled());
    }

    @Test
    public void pendingLoginIsPolledToItsResult() throws Exception {
        // The portal answers the first two polls as pending, yet only one POST reaches
        // /portal/login: the result is reached by polling, not by logging in again.
        PortalService.setPendingAnswers(2);
        login(SSID, PASSWORD);

        assertEquals(GIS_CONNECTION_SUCCESS, next(mResults).getResponseCode());
        assertEquals(1, ReplacementServer.received("/portal/login").size());
        assertFalse(PortalService.isWalled());
    }

    @Test
    public void logoutGoesThroughStoredLogoffUrl() throws Exception {
        IAuthenticator gis = login(SSID, PASSWORD);
        assertEquals(GIS_CONNECTION_SUCCESS, next(mResults).getResponseCode());
        storeLogOutUrl(gis);

        // LoggingOutState.doLogout for GIS
        gis.setTLSProtocols(CMPolicyManager.getInstance().getTLSProtocols(SSID));
        // Logoff uses the stored URL under the SSID's TLS protocols; code 150 and the walled
        // portal show the session ended.
        gis.logoff(storedLogOffUrl());

        assertEquals(150, next(mResults).getResponseCode());
        assertTrue(PortalService.isWalled());
    }

    @Test
    public void httpLoginUrlIsRefusedOnNetworkNotAllowed() throws Exception {
        // "Other-Hotspot" is missing from the CustomCMPolicy allowed list, so the HTTP login URL
        // is refused with 17503 and no POST reaches /portal/login.
        login("Other-Hotspot", PASSWORD);

        assertEquals(17503, next(mResults).getResponseCode());
        assertTrue(ReplacementServer.received("/portal/login").isEmpty());
    }
}
