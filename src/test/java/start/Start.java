package start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import server.ReplacementServer;

/**
 * Starts the app as a device would: the replacement server, then the launcher activity under
 * Robolectric (Launch). Prints the screen the app reaches.
 */
public class Start {

    public static void main(String[] args) {
        ReplacementServer.ensureStarted();
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
