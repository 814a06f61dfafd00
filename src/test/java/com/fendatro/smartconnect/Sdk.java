package com.fendatro.smartconnect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sollevel.conn.ConnectionManagerSM;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the SDK as App.onCreate does and runs the main looper for the SDK's public API tests
 * (see SdkStartTest).
 */
public final class Sdk {

    private Sdk() {
    }

    /**
     * Initializes the SDK and waits until the start-up provisioning has brought up Wi-Fi handling.
     */
    public static Context start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SolleVel.initialize("YOUR_SMARTCONNECT_APP_ID", context);
        ConnectionManagerSM connectionManager = ConnectionManagerSM.getInstance(context);
        for (int i = 0; i < 1500 && !connectionManager.isInitialized(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!connectionManager.isInitialized()) {
            throw new AssertionError("SDK not provisioned");
        }
        shadowOf(Looper.getMainLooper()).idle();
        return context;
    }

    /**
     * Runs the main looper (the SDK's threads post their callbacks to it) until the queue has an
     * item.
     */
    public static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T item = queue.poll(10, TimeUnit.MILLISECONDS);
            if (item != null) {
                return item;
            }
        }
        throw new AssertionError("timed out");
    }
}
