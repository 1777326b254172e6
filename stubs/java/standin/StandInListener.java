/*
 * Starts the stand-in approval server (see StandInServer) before the tests and the start run;
 * Surefire registers it as a JUnit listener.
 */
package standin;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StandInListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        StandInServer.start();
    }
}
