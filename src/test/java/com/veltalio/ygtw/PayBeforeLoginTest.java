/*
 * Pays after a successful init but with no login, and checks the 5002 answer, that no order was
 * opened, and which pay analyzer events reached the backend.
 */
package com.veltalio.ygtw;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Pay before login answers 5002; the pay analyzer's session opened with the SDK is sent after init. */
@RunWith(RobolectricTestRunner.class)
public class PayBeforeLoginTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void payBeforeLoginAnswers5002() throws Exception {
        // The false flag skips the guest login that PayGame.start would otherwise do.
        PayGame.start(host, false);
        PayGame.pay("30");

        assertTrue(host.awaitNative("native onPayCallBack"));
        // PayGame.results lists game log lines before native lines, so this order groups the lines
        // by source and does not show timing.
        assertEquals(Arrays.asList(
                "Do sdk pay fail. ==> RastarResult{code=5002, data='null', msg='please login first.'}",
                "native onPayCallBack: {\"msg\":\"RastarResult{code=5002, data='null', msg='please login first.'}\",\"code\":0}"),
                PayGame.results(host));
        // A null order number shows the refusal came before any order request reached the backend.
        assertNull(host.backend.lastOrderNo());
        assertTrue(host.backend.runLog().contains("pay_session_start"));
        // The session event is sent after init without any login, so only the login event is
        // missing.
        assertFalse(host.backend.runLog().contains("pay_user_login"));
    }
}
