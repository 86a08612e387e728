/*
 * Asks for an account switch right after init with no one logged in: the game's native side gets a
 * logout callback with code 1, the login dialog opens as a switch, and a guest login then answers
 * 2004.
 */
package com.veltalio.ygtw;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Switching account with no account logged in: the logout reaches the game, the dialog opens as a switch. */
@RunWith(RobolectricTestRunner.class)
public class SwitchAccountTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void switchLoginAnswers2004() {
        host.startGame();
        assertTrue(host.awaitGameLog("Do sdk init success."));

        AppActivity.jniLogout("{}");

        assertTrue(host.awaitNative("native onLoginOutCallBack: {"));
        // The code 1 is searched for across all native lines, so it could also match another line
        // that holds that text.
        assertTrue(host.nativeLines().toString().contains("\"code\":1"));
        assertTrue(host.await(() -> host.screen().equals("RSLoginActivity/SignInFragment")));
        // A dialog type extra of 2 marks the login dialog as opened for a switch; 0 is the default
        // when the extra is missing.
        assertEquals(2, host.top().getIntent().getIntExtra("extra_login_dialog_type", 0));

        host.tap("rs_us_guest_btn");

        assertTrue(host.awaitGameLog("Do sdk switch account success. ==> RastarResult{code=2004"));
        assertTrue(LoginSteps.loggedIn(host));
    }
}
