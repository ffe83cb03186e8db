// Starts the stand-in servers once for the test JVM (the tests and the start), before any test.
package lt.lanlelin.protegus.standin;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StandInListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StandIn.start();
    }
}
