/*
 * Makes the SDK's init fail, pays anyway, and checks that neither the game log nor the native side
 * got a pay result and that the backend opened no order.
 */
package com.veltalio.ygtw;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Pay before the SDK is initialised answers 1004; AppActivity has no branch for it, so the game
 * logs nothing and its native side gets no pay callback.
 */
@RunWith(RobolectricTestRunner.class)
public class PayBeforeInitTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void payBeforeInitAnswers1004WhichTheGameIgnores() throws Exception {
        // With sdk_version changed from 2.1.5 to 2.1.4 in the otherwise unchanged guest ini, the
        // test expects init to fail.
        GameHost.overrideAsset("rsdk/rastar_na_config.ini", PayGame.INI.replace("2.1.5", "2.1.4"));
        host.startGame();
        assertTrue(host.awaitGameLog("Do sdk init fail."));
        PayGame.pay("30");
        // No answer is expected, so none is awaited; pumping for 1500 ms gives any late result
        // time to show before the empty checks.
        host.pump(1500);

        assertEquals(0, PayGame.results(host).size());
        assertNull(host.backend.lastOrderNo());
    }
}
