/*
 * Shows a six-character random code drawn into a noisy bitmap, checks the typed answer, and
 * reports one result to the caller's OnCaptchaResultCallback. onCreate reads the callback, the
 * optional logger and the network name from the intent, draws the first challenge and starts the
 * timeout on a main-thread handler. Every path that ends the screen goes through sendResult, whose
 * mResultSent flag lets only the first of SUCCESS, FAILED or TIMEOUT through. Because of that
 * flag, finishing after a result does not also report FAILED from onDestroy.
 */
package com.smcui.captcha;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollevel.R;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 * Human verification screen: shows a distorted random code and asks the user to type it. The
 * outcome goes to the OnCaptchaResultCallback given in EXTRA_CAPTCHA_RESULT: SUCCESS for a right
 * answer, FAILED after MAX_ATTEMPTS wrong answers or when the user leaves, TIMEOUT when no answer
 * came within TIMEOUT_MILLIS. Started for the action "com.smcui.captcha.action.LAUNCH".
 */
public class CaptchaActivity extends Activity {

    /** String: name of the network the verification is for. */
    public static final String EXTRA_NETWORK_NAME = "com.smcui.captcha.extra.NETWORK_NAME";
    /** OnCaptchaResultCallback: told the result. */
    public static final String EXTRA_CAPTCHA_RESULT = "com.smcui.captcha.extra.CAPTCHA_RESULT";
    /** CaptchaActivity.Logger: optional, receives the screen's log lines. */
    public static final String EXTRA_LOGGER = "com.smcui.captcha.extra.LOGGER";

    /**
     * Log sink handed in by the host, since this screen has no logging of its own.
     */
    public interface Logger extends Serializable {
        /**
         * Receives each of this screen's messages, tagged with TAG.
         */
        void log(String tag, String message);
    }

    private static final String TAG = "SMCUI.CaptchaActivity";
    /**
     * 32 characters, with I, O, 0 and 1 left out; six of them give 32^6, about 1.07 billion
     * possible codes.
     */
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int CODE_LENGTH = 6;
    /**
     * Counts wrong answers only; pressing refresh does not use up an attempt.
     */
    private static final int MAX_ATTEMPTS = 3;
    // below the engine's own 300 s wait, so the engine hears the timeout from here
    private static final long TIMEOUT_MILLIS = 270 * 1000L;
    private static final int IMAGE_WIDTH = 480;
    private static final int IMAGE_HEIGHT = 160;

    /**
     * Supplies both the code characters and all of the drawing noise.
     */
    private final SecureRandom mRandom = new SecureRandom();
    /**
     * Bound to the main looper so the timeout runs on the UI thread, the same thread as the click
     * handlers.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            finishWithResult(OnCaptchaResultCallback.Result.TIMEOUT);
        }
    };

    private OnCaptchaResultCallback mCallback;
    private Logger mLogger;
    private String mCode;
    private int mWrongAttempts;
    /**
     * Set by the first sendResult; any later result, including the FAILED sent from onDestroy, is
     * dropped.
     */
    private boolean mResultSent;

    private ImageView mImage;
    private EditText mInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smcui_captcha);

        Serializable callback = getIntent().getSerializableExtra(EXTRA_CAPTCHA_RESULT);
        // A missing extra or one of another type leaves mCallback null; the screen still works,
        // but the result is then only logged.
        if (callback instanceof OnCaptchaResultCallback) {
            mCallback = (OnCaptchaResultCallback) callback;
        }
        Serializable logger = getIntent().getSerializableExtra(EXTRA_LOGGER);
        if (logger instanceof Logger) {
            mLogger = (Logger) logger;
        }
        String networkName = getIntent().getStringExtra(EXTRA_NETWORK_NAME);
        log("captcha shown for network " + networkName);

        TextView networkView = (TextView) findViewById(R.id.smcui_captcha_network);
        // A null network name is shown as empty text.
        networkView.setText(networkName == null ? "" : networkName);
        mImage = (ImageView) findViewById(R.id.smcui_captcha_image);
        mInput = (EditText) findViewById(R.id.smcui_captcha_input);
        Button submit = (Button) findViewById(R.id.smcui_captcha_submit);
        Button refresh = (Button) findViewById(R.id.smcui_captcha_refresh);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newChallenge();
            }
        });

        newChallenge();
        // The timer starts once per onCreate; new challenges, refreshes and wrong answers do not
        // restart it.
        mHandler.postDelayed(mTimeoutRunnable, TIMEOUT_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Removed here so the timeout cannot fire after the activity is gone. A destroy that is
        // not finishing, such as for a configuration change, sends no result.
        mHandler.removeCallbacks(mTimeoutRunnable);
        // leaving the screen without an answer counts as a failed verification
        if (isFinishing() && !mResultSent) {
            log("captcha closed by the user");
            sendResult(OnCaptchaResultCallback.Result.FAILED);
        }
        super.onDestroy();
    }

    private void onSubmit() {
        String answer = mInput.getText().toString().trim();
        // The comparison ignores case and surrounding spaces, so " ab3kq9 " matches the code
        // AB3KQ9, while an empty answer never matches a six-character code.
        if (answer.equalsIgnoreCase(mCode)) {
            log("captcha solved");
            finishWithResult(OnCaptchaResultCallback.Result.SUCCESS);
            return;
        }
        mWrongAttempts++;
        log("wrong captcha answer, attempt " + mWrongAttempts);
        // Example: the third wrong answer makes mWrongAttempts 3 and ends with FAILED; the first
        // two draw a fresh code and show the error.
        if (mWrongAttempts >= MAX_ATTEMPTS) {
            finishWithResult(OnCaptchaResultCallback.Result.FAILED);
        } else {
            newChallenge();
            mInput.setError(getString(R.string.smcui_captcha_wrong));
        }
    }

    private void newChallenge() {
        StringBuilder code = new StringBuilder(CODE_LENGTH);
        for (int i = 0; i < CODE_LENGTH; i++) {
            // Each character is picked independently, so repeated characters can occur.
            code.append(ALPHABET.charAt(mRandom.nextInt(ALPHABET.length())));
        }
        mCode = code.toString();
        // Clearing the input discards an answer typed for the previous code.
        mInput.setText("");
        mImage.setImageBitmap(drawCode(mCode));
    }

    /**
     * Each character gets its own size, tilt and height, over and under random lines.
     */
    private Bitmap drawCode(String code) {
        Bitmap bitmap = Bitmap.createBitmap(IMAGE_WIDTH, IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(235, 235, 235));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setStrokeWidth(2);
        // Six thin lines are drawn first, so the characters are painted over them.
        for (int i = 0; i < 6; i++) {
            paint.setColor(randomDarkColor());
            canvas.drawLine(mRandom.nextInt(IMAGE_WIDTH), mRandom.nextInt(IMAGE_HEIGHT),
                    mRandom.nextInt(IMAGE_WIDTH), mRandom.nextInt(IMAGE_HEIGHT), paint);
        }

        paint.setFakeBoldText(true);
        // With six characters the step is 480 / 7 ≈ 68.6 px, placing the first character at x ≈ 41
        // and the last at x ≈ 377, which leaves room for glyph width on the right.
        float step = (float) IMAGE_WIDTH / (code.length() + 1);
        for (int i = 0; i < code.length(); i++) {
            paint.setColor(randomDarkColor());
            // Text size ranges from 70 to 99 px.
            paint.setTextSize(70 + mRandom.nextInt(30));
            float x = step * (i + 0.6f);
            // The baseline is 96 px plus -20 to 19, so it falls between 76 and 115.
            float y = IMAGE_HEIGHT * 0.6f + mRandom.nextInt(40) - 20;
            canvas.save();
            // Tilts by -25 to 24 degrees around the character's own anchor; save and restore keep
            // one tilt from carrying over to the next character.
            canvas.rotate(mRandom.nextInt(50) - 25, x, y);
            canvas.drawText(String.valueOf(code.charAt(i)), x, y, paint);
            canvas.restore();
        }

        paint.setStrokeWidth(3);
        // Three thicker lines span the full width and are drawn last, over the characters.
        for (int i = 0; i < 3; i++) {
            paint.setColor(randomDarkColor());
            canvas.drawLine(0, mRandom.nextInt(IMAGE_HEIGHT), IMAGE_WIDTH, mRandom.nextInt(IMAGE_HEIGHT), paint);
        }
        return bitmap;
    }

    private int randomDarkColor() {
        // Each channel stays below 120 so the colors contrast with the light gray (235)
        // background.
        return Color.rgb(mRandom.nextInt(120), mRandom.nextInt(120), mRandom.nextInt(120));
    }

    private void finishWithResult(OnCaptchaResultCallback.Result result) {
        // Cancelled first so the pending timeout cannot fire while finish is in progress;
        // mResultSent would drop it anyway.
        mHandler.removeCallbacks(mTimeoutRunnable);
        sendResult(result);
        finish();
    }

    private void sendResult(OnCaptchaResultCallback.Result result) {
        if (mResultSent) {
            return;
        }
        mResultSent = true;
        log("captcha result " + result);
        // The result is marked sent and logged even when no callback was supplied.
        if (mCallback != null) {
            mCallback.onCaptchaResult(result);
        }
    }

    private void log(String message) {
        // Without a logger from the intent, messages are dropped.
        if (mLogger != null) {
            mLogger.log(TAG, message);
        }
    }
}
