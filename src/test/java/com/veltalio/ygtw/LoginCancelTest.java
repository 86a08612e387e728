/*
 * Opens the login dialog and presses back. It expects the cancel result 2003 in the game log and
 * the game's own activity on top again.
 */
package com.veltalio.ygtw;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Backing out of the login dialog answers 2003, and the game can ask for the dialog again. */
@RunWith(RobolectricTestRunner.class)
public class LoginCancelTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void backingOutOfTheDialogAnswers2003() {
        host.startGame();
        LoginSteps.openLoginDialog(host);

        host.back();

        assertTrue(host.awaitGameLog("Do sdk login cancel. ==> RastarResult{code=2003"));
        assertEquals("AppActivity", host.screen());
        // openLoginDialog asserts on its own, so this second call is the check that the dialog
        // opens again after a cancel.
        LoginSteps.openLoginDialog(host);
    }
}
