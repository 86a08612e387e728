/*
 * Checks that an account registered on the test backend and stored on the device is logged in
 * silently when the game next asks to log in. The host's backend starts when each test instance is
 * built and stops in tearDown.
 */
package com.veltalio.ygtw;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A later launch with the account an earlier session stored logs it in silently, without the dialog. */
@RunWith(RobolectricTestRunner.class)
public class LoginStoredAccountTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void laterLaunchLogsTheStoredAccountInSilently() throws Exception {
        // Registration and storage both come before startGame, so the SDK starts with the account
        // already saved on the device.
        LoginSteps.storeOnDevice(LoginSteps.registerOnBackend(host, LoginSteps.EMAIL, LoginSteps.PASSWORD));
        host.startGame();
        assertTrue(host.awaitGameLog("Do sdk init success."));

        // The empty JSON object is the whole login request; no dialog is opened by the test.
        AppActivity.jniLogin("{}");

        assertTrue(LoginSteps.loggedIn(host));
        assertTrue(host.gameLog().toString().contains("Login account with silent successfully."));
        assertEquals("Signed in with your last account", LoginSteps.text(host, "rs_lw_type_tv"));
        // No onActivityResult entry in the game log shows that no screen was opened for a result
        // during this login.
        assertFalse(host.gameLog().toString().contains("onActivityResult"));
    }
}
