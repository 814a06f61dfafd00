/*
 * Drives the captcha screen directly, launched with the same intent the verification state builds,
 * and checks which result reaches the EventCenter as a HumanVerifyEvent. setUp subscribes a
 * receiver before any screen is launched, so that no result is missed. Each test then ends the
 * screen, either with repeated wrong answers or by letting the device clock run, and reads the
 * first queued event.
 */
package com.sollevel.auth;

import static com.sollevel.auth.AuthHarness.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.smcui.captcha.CaptchaActivity;
import com.smcui.captcha.OnCaptchaResultCallback;
import com.sollevel.R;
import com.sollevel.conn.events.HumanVerifyEvent;
import com.sollevel.conn.states.CaptchaCallbackListener;
import com.sollevel.conn.states.SMCUILogger;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.receiver.OMEventReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The human verification screen HumanVerifyState launches before an FLT1 login: its result comes
 * back, through the callback the state hands it, as the HumanVerifyEvent the state waits for.
 */
@RunWith(RobolectricTestRunner.class)
public class HumanVerifyCaptchaTest {
    private Context mContext;
    /**
     * A blocking FIFO queue, so next(mResults) takes events in the order the subscriber added
     * them.
     */
    private final BlockingQueue<HumanVerifyEvent> mResults = new LinkedBlockingQueue<HumanVerifyEvent>();

    @Before
    public void setUp() throws Exception {
        mContext = AuthHarness.start();
        // Subscribed before launch(), so a result the screen reports at any point after it starts
        // is still queued.
        EventCenter.getInstance().subscribe(HumanVerifyEvent.class, new OMEventReceiver<HumanVerifyEvent>() {
            @Override
            public void onEvent(HumanVerifyEvent event) {
                mResults.add(event);
            }
        });
    }

    /** Launches the screen with the intent HumanVerifyState.onEnter builds. */
    private CaptchaActivity launch() {
        Intent intent = new Intent("com.smcui.captcha.action.LAUNCH");
        // Fails the test if the manifest declares no activity for the action the state uses.
        // setClass below then names CaptchaActivity explicitly, so the launch itself does not
        // depend on this resolution.
        assertNotNull(mContext.getPackageManager().resolveActivity(intent, 0));
        intent.setClass(mContext, CaptchaActivity.class);
        intent.putExtra(CaptchaActivity.EXTRA_NETWORK_NAME, "WonderFi-Air");
        // The screen reports its result through this listener. Per the class comment, that result
        // comes back as the HumanVerifyEvent the subscriber in setUp queues.
        intent.putExtra(CaptchaActivity.EXTRA_CAPTCHA_RESULT, new CaptchaCallbackListener());
        intent.putExtra(CaptchaActivity.EXTRA_LOGGER, new SMCUILogger());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() takes the activity through create, start and resume, so its input and submit
        // views exist and can be clicked.
        return Robolectric.buildActivity(CaptchaActivity.class, intent).setup().get();
    }

    @Test
    public void threeWrongAnswersReportFailed() throws Exception {
        CaptchaActivity screen = launch();
        EditText input = (EditText) screen.findViewById(R.id.smcui_captcha_input);
        // Two wrong answers must leave the screen open. The third, below, is expected to end it.
        for (int i = 0; i < 2; i++) {
            input.setText("WRONG1");
            screen.findViewById(R.id.smcui_captcha_submit).performClick();
            assertFalse(screen.isFinishing());
        }
        input.setText("WRONG1");
        screen.findViewById(R.id.smcui_captcha_submit).performClick();

        // The first queued event must be FAILED, since the two earlier submits left the screen
        // running.
        assertEquals(OnCaptchaResultCallback.Result.FAILED, next(mResults).getResult());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unansweredScreenReportsTimeout() throws Exception {
        CaptchaActivity screen = launch();

        // Moves the main looper's clock 270 seconds ahead with no answer given. The test relies on
        // the screen's own timeout firing within that span and reporting TIMEOUT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(270));

        assertEquals(OnCaptchaResultCallback.Result.TIMEOUT, next(mResults).getResult());
        assertTrue(screen.isFinishing());
    }
}
