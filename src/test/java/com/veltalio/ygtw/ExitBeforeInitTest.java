/*
 * Calls showExitDialog before the game has started, and so before init, then starts the game. Init
 * must still succeed, and the game log must never report an exit.
 */
package com.veltalio.ygtw;

import android.os.Looper;

import com.solrotra.sdk.oversea.na.api.RastarSDKPoxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An exit asked for before init has a game callback to answer: nothing is answered, and the game still starts. */
@RunWith(RobolectricTestRunner.class)
public class ExitBeforeInitTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void anExitBeforeInitAnswersNothingAndInitStillSucceeds() {
        RastarSDKPoxy.getInstance().showExitDialog();
        shadowOf(Looper.getMainLooper()).idle(); // runs the posted exit (the game has no screen yet)

        host.startGame();
        // Init succeeds even though an exit was asked for earlier.
        assertTrue(host.awaitGameLog("Do sdk init success."));
        // The early exit request reaches the game as no callback at all.
        assertFalse(host.gameLog().toString().contains("exit game success"));
    }
}
