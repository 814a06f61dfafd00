/*
 * Starts a signed-in Main and follows two help paths through the activities it launches. The FAQ
 * adapter is asked for views directly to check the first question's prefixed title and its answer.
 * The answer at position 6 is clicked to confirm that it starts an email to the support address
 * from the string resources. The VPN tab's learn-more link opens Web, whose web view must load the
 * fixed video address.
 */
package nornetia.com.wonderfi.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import nornetia.com.wonderfi.AppRun;
import nornetia.com.wonderfi.Application.App;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.RealTabHost;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class HelpScreensTest {

    /**
     * Settings' FAQ row opens the questions with their answers, the support one writing to the
     * support address; the VPN tab's "learn more" opens Web on the VPN video.
     */
    @Test
    public void faqAndWebOpenWithTheirContent() throws Exception {
        Main main = SignedInStart.main();

        AppRun.click(main, R.id.faq_rl);
        FAQ faq = (FAQ) AppRun.next();
        ListView questions = faq.findViewById(R.id.faqLv);
        // Rows are built straight from the adapter with no recycled view, so the check does not
        // depend on layout or scrolling.
        View first = questions.getAdapter().getView(0, null, questions);
        assertEquals("Q: " + faq.getString(R.string.help_one_title), ((TextView) first.findViewById(R.id.faqLvQ)).getText().toString());
        assertEquals(faq.getString(R.string.help_one_answer), ((TextView) first.findViewById(R.id.faqLvA)).getText().toString());
        questions.getAdapter().getView(6, null, questions).findViewById(R.id.faqLvA).performClick();
        // The started activity wraps the email intent as EXTRA_INTENT, as a chooser intent does;
        // the address is the scheme-specific part of the wrapped intent's data.
        Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(faq.getString(R.string.support_email), email.getData().getSchemeSpecificPart());
        // Finishing FAQ returns to Main before the next click.
        faq.finish();

        AppRun.click(main, R.id.tvLearnMoreVpn);
        Web web = (Web) AppRun.next();
        assertEquals("https://youtu.be/LjxmRK4HQGY", shadowOf(web.webview).getLastLoadedUrl());
    }
}
