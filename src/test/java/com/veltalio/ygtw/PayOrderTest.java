/*
 * Pays as a logged-in guest without Play services and checks the three answers the order path
 * gives: billing not available, busy on a second pay within 3 s, and a tips dialog for an amount
 * over the backend's limit.
 */
package com.veltalio.ygtw;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A logged-in guest pays: the backend's order decides the way (Play services are not available
 * here, their true answer), a second pay within 3 s is refused, an order over the limit shows tips.
 */
@RunWith(RobolectricTestRunner.class)
public class PayOrderTest {
    private final GameHost host = new GameHost().startBackend();

    @Before
    public void setUp() throws Exception {
        PayGame.start(host, true);
    }

    @After
    public void tearDown() {
        host.advance(3000); // the pay throttle's 3 s pass before the next game's pay
        host.stop();
    }

    @Test
    public void googleBillingWithoutPlayServicesAnswers5002() {
        // No PlayServicesShadow is configured here, so the availability check fails and the game
        // gets 5002 with both its log line and its native callback.
        PayGame.pay("30");

        assertTrue(host.awaitNative("native onPayCallBack"));
        assertEquals(Arrays.asList(
                "Do sdk pay fail. ==> RastarResult{code=5002, data='null', msg='Google iab billing service not available.'}",
                "native onPayCallBack: {\"msg\":\"RastarResult{code=5002, data='null', msg='Google iab billing service not available.'}\",\"code\":0}"),
                PayGame.results(host));
    }

    @Test
    public void secondPayWithin3sIsBusy() {
        // Both pays go out back to back: one gets the full callback, the other hits the 3 s
        // throttle and logs 5004.
        PayGame.pay("30");
        PayGame.pay("30");

        assertTrue(host.awaitNative("native onPayCallBack"));
        assertTrue(host.awaitGameLog("Do sdk pay busy. ==> RastarResult{code=5004, data='null', msg='please try again later.'}"));
    }

    @Test
    public void orderOverTheLimitShowsTipsAndAnswers5002WhenClosed() {
        // With a limit of 10, the pay of 30 is over it, so the backend's order leads to the tips
        // dialog.
        host.backend.setOrderLimit(10);
        PayGame.pay("30");

        assertTrue(host.await(() -> host.find("rs_tips_confirm_btn") != null));
        // No result is logged while the tips dialog is open; the 5002 callback comes only after
        // the confirm button is tapped.
        assertTrue(PayGame.results(host).isEmpty());
        assertTrue(host.tap("rs_tips_confirm_btn"));
        assertTrue(host.awaitNative("native onPayCallBack: {\"msg\":\"RastarResult{code=5002, data='null', "
                + "msg='A single payment cannot exceed 10.'}\",\"code\":0}"));
    }
}
