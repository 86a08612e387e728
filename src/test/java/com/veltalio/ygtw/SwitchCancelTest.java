/*
 * Starts a switch with the backend stopped, so the guest login fails and the dialog shows its
 * network tip and stays open; backing out of the dialog then answers 2006 and returns to
 * AppActivity.
 */
package com.veltalio.ygtw;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A failed switch shows its tip and keeps the switch dialog; backing out of it answers 2006. */
@RunWith(RobolectricTestRunner.class)
public class SwitchCancelTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void backingOutOfTheSwitchAnswers2006() {
        host.startGame();
        assertTrue(host.awaitGameLog("Do sdk init success."));
        AppActivity.jniLogout("{}");
        assertTrue(host.await(() -> host.screen().equals("RSLoginActivity/SignInFragment")));

        // Stopping the host here takes the backend down before the guest tap; tearDown calls stop
        // again after the test.
        host.stop();
        host.tap("rs_us_guest_btn");
        assertTrue(host.await(() -> host.find("rs_us_tips_tv") != null));
        // The tip is read from rs_us_tips_tv once it appears, while the dialog stays on screen.
        assertEquals("Network error, please try again later", LoginSteps.text(host, "rs_us_tips_tv"));

        // Back on the switch dialog is what the game sees as a cancel, so the 2006 line is awaited
        // next.
        host.back();

        assertTrue(host.awaitGameLog("Do sdk switch account cancel. ==> RastarResult{code=2006"));
        assertEquals("AppActivity", host.screen());
    }
}
