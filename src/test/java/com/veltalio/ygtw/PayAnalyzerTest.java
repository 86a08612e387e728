/*
 * Starts the game with a guest login and reads the backend's run log to check the pay analyzer's
 * event order: the session start must come before the user login.
 */
package com.veltalio.ygtw;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertTrue;

/** The pay analyzer, started with the SDK, reports the session after init and then the login. */
@RunWith(RobolectricTestRunner.class)
public class PayAnalyzerTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void payAnalyzerSendsTheSessionAfterInitAndThenTheLogin() throws Exception {
        PayGame.start(host, true);

        // Waiting for the login event means both events are logged before the list is read.
        // indexOf gives -1 for a missing event, so the next check keeps a missing session start
        // from passing the order comparison.
        assertTrue(host.await(() -> host.backend.runLog().contains("pay_user_login")));
        List<String> events = host.backend.runLog();
        assertTrue(events.indexOf("pay_session_start") >= 0);
        assertTrue(events.indexOf("pay_user_login") > events.indexOf("pay_session_start"));
    }
}
