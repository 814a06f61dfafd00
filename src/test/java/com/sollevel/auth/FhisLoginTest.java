package com.sollevel.auth;

import static com.sollevel.auth.AuthHarness.SSID;
import static com.sollevel.auth.AuthHarness.next;
import static com.sollevel.errorcodes.ErrorCode.FHIS_SSID_DOES_NOT_EXISTS;
import static com.sollevel.errorcodes.ErrorCode.FHIS_WEBVIEW_LOAD_FAIL;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.sollevel.auth.fhis.data.FhisLoginData;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.Config;
import com.sollevel.statemachine.StateMachine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;

/**
 * FHIS login: the network's entry in the profile's FHIS database says how to get through its
 * captive page; without an entry, a connectivity check decides between the "no FHIS data" codes.
 */
@RunWith(RobolectricTestRunner.class)
public class FhisLoginTest {
    private static final String CAFE = "WonderFi-Cafe";

    private Context mContext;
    private BlockingQueue<AuthNotification> mResults;

    @Before
    public void setUp() throws Exception {
        mContext = AuthHarness.start();
        mResults = AuthHarness.recordResults();
    }

    /** The FHIS branch of LoggingInState.login, without FHIS data from the directory. */
    private StateMachine login(String ssid) {
        FhisLoginData data = new FhisLoginData();
        data.setSsid(ssid);
        data.setBssid("00:11:22:33:44:55");
        IAuthenticator fhis = AuthHarness.authenticator(mContext, EnumAuthenticationMethod.FHIS);
        fhis.login(new FhisLoginInfo(data, Config.getInstance(mContext).getAmIOnList()));
        return (StateMachine) fhis;
    }

    @Test
    public void loginWithoutDatabaseEntryReportsNoDataOnWalledNetwork() throws Exception {
        login(SSID);

        assertEquals(FHIS_SSID_DOES_NOT_EXISTS, next(mResults).getResponseCode());
    }

    @Test
    public void capturedPageOfDatabaseEntryIsOpenedForItsAction() throws Exception {
        Config config = Config.getInstance(mContext);
        File file = new File(config.makeConfigPath(Config.EnumLocation.Custom, Config.EnumSubStore.None, "fhis.db"));
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE fhis_info(version TEXT)");
        db.execSQL("CREATE TABLE fhis_network(ssid TEXT, regex TEXT, action_id TEXT)");
        db.execSQL("CREATE TABLE fhis_action(action_id TEXT, script TEXT)");
        db.execSQL("INSERT INTO fhis_info VALUES('1')");
        db.execSQL("INSERT INTO fhis_network VALUES(?, 'WonderFi hotspot', 'submit')", new Object[] { CAFE });
        db.execSQL("INSERT INTO fhis_action VALUES('submit', 'document.forms[0].submit();')");
        db.close();

        StateMachine fhis = login(CAFE);

        // The page is matched and opened in a WebView to run the action; Robolectric's WebView
        // never finishes loading it, so the login's time (40 s) runs out.
        for (int i = 0; i < 500 && !"FHISLoginState".equals(fhis.getCurrentState().getName()); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        // The 40 s count from when the authenticator's thread arms the timeout, just after the
        // state shows as current: the clock runs on until the result comes.
        for (int i = 0; i < 40 && mResults.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(FHIS_WEBVIEW_LOAD_FAIL, next(mResults).getResponseCode());
    }
}
