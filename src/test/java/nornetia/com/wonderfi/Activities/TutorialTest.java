/*
 * Runs Main twice with the RealTabHost shadows and checks that the first run starts Tutorial,
 * while the second, after that Tutorial has been created, starts no screen at all.
 */
package nornetia.com.wonderfi.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import nornetia.com.wonderfi.Application.App;
import nornetia.com.wonderfi.RealTabHost;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class TutorialTest {

    /** Main starts the tutorial on the first run; the tutorial marks itself seen (SnappyDb). */
    @Test
    public void firstRunShowsTutorialOnce() {
        Robolectric.buildActivity(Main.class).setup();
        // Idling the main looper runs whatever Main posted, so its start of Tutorial is queued
        // before the started-activity queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent tutorial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Tutorial.class.getName(), tutorial.getComponent().getClassName());
        // Tutorial is created from the very intent Main sent, so that it can record itself as seen
        // before Main is built again.
        Robolectric.buildActivity(Tutorial.class, tutorial).setup();

        Robolectric.buildActivity(Main.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Null means nothing new was started; the first run's intent was already taken from the
        // queue above.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
