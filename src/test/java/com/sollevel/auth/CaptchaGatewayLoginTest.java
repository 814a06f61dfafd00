/*
 * Tests CG login at a captive portal that requires a captcha before login. setUp starts the SDK
 * behind the walled portal, allows HTTP login on the test SSID, registers a user, turns on the
 * captcha, and records authenticator results. Each test logs in until the DisplayCaptcha
 * notification gives the captcha URL, then posts answers to that URL the way the page would.
 * Results arrive in order: captcha states first, then the GIS login result.
 */
package com.sollevel.auth;

import static com.sollevel.auth.AuthHarness.SSID;
import static com.sollevel.auth.AuthHarness.next;
import static com.sollevel.errorcodes.ErrorCode.GIS_CAPTCHA_FAILED_MAX_RETRIES;
import static com.sollevel.errorcodes.ErrorCode.GIS_CONNECTION_SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sollevel.auth.gis.CaptchaNotification;
import com.sollevel.auth.gis.GisAuthNotification;
import com.sollevel.constants.EnumAuthenticationMethod;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import server.PortalService;

/**
 * CG login at a gateway that wants a captcha first: the authenticator shows the captcha (its URL
 * goes to the UI) and polls the gateway for its result while the user answers it in the page.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptchaGatewayLoginTest {
    /**
     * These credentials are registered with the portal in setUp, so with a solved captcha the
     * login itself succeeds.
     */
    private static final String NAI = "bob@wonderfi";
    private static final String PASSWORD = "pa55";

    private Context mContext;
    private BlockingQueue<AuthNotification> mResults;

    @Before
    public void setUp() throws Exception {
        mContext = AuthHarness.start();
        AuthHarness.allowHttpLogin(mContext);
        PortalService.addUser(NAI, PASSWORD);
        // With the captcha required, the gateway holds the login until a captcha answer arrives.
        PortalService.setCaptchaRequired(true);
        // Subscribing after start means the queue only holds results from this test's login.
        mResults = AuthHarness.recordResults();
    }

    /** Logs in and returns the captcha page the UI is told to show. */
    private String loginUntilCaptcha() throws Exception {
        AuthHarness.gisLogin(mContext, EnumAuthenticationMethod.CG, SSID, NAI, PASSWORD);
        // The first result after login must be the captcha to display; its URL is where answers
        // are posted.
        CaptchaNotification display = (CaptchaNotification) next(mResults);
        assertEquals(CaptchaNotification.CaptchaState.DisplayCaptcha, display.getCaptchaState());
        return display.getCaptchaUrl();
    }

    /** What the user types into the captcha page. */
    private static void answer(String captchaUrl, String text) throws Exception {
        // The answer is posted as form field "answer", and the response is closed unread because
        // only the gateway's state matters.
        new OkHttpClient().newCall(new Request.Builder().url(captchaUrl)
                .post(new FormBody.Builder().add("answer", text).build()).build()).execute().close();
    }

    @Test
    public void solvedCaptchaIsPolledToSuccessAndLoginFollows() throws Exception {
        // The correct code comes from the portal itself, so the polled result must be
        // CaptchaSuccess.
        answer(loginUntilCaptcha(), PortalService.captchaCode());

        assertEquals(CaptchaNotification.CaptchaState.CaptchaSuccess,
                ((CaptchaNotification) next(mResults)).getCaptchaState());
        // After the captcha succeeds, the login continues and its own GIS result follows as a
        // separate notification.
        GisAuthNotification login = (GisAuthNotification) next(mResults);
        assertEquals(GIS_CONNECTION_SUCCESS, login.getResponseCode());
    }

    @Test
    public void wrongAnswersUpToGatewayLimitEndLogin() throws Exception {
        String captchaUrl = loginUntilCaptcha();
        // Three wrong answers hit the gateway's limit, so the polling sees a rejection instead of
        // success.
        for (int i = 0; i < 3; i++) {
            answer(captchaUrl, "nope");
        }

        CaptchaNotification reject = (CaptchaNotification) next(mResults);
        assertEquals(CaptchaNotification.CaptchaState.GatewayReject, reject.getCaptchaState());
        assertEquals(GIS_CAPTCHA_FAILED_MAX_RETRIES, reject.getResponseCode());
        // The captcha rejection and the login result carry the same max-retries code, and the
        // portal stays walled because no login went through.
        assertEquals(GIS_CAPTCHA_FAILED_MAX_RETRIES, ((GisAuthNotification) next(mResults)).getResponseCode());
        assertTrue(PortalService.isWalled());
    }
}
