/*
 * Adds a Facebook account to the device, opens the login dialog, taps the Facebook button, and
 * checks the 2001 login answer and the welcome text.
 */
package com.veltalio.ygtw;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Facebook login signs in the device's Facebook account. */
@RunWith(RobolectricTestRunner.class)
public class SignInFacebookTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void deviceFacebookAccountSignsIn() {
        // The account of type com.facebook.auth.login is added before the game starts, with
        // "Player One" as its name.
        LoginSteps.addDeviceAccount("com.facebook.auth.login", "Player One");
        host.startGame();
        LoginSteps.openLoginDialog(host);

        host.tap("rs_us_facebook_btn");

        assertTrue(LoginSteps.loggedIn(host));
        assertTrue(host.awaitGameLog("Do sdk login success. ==> RastarResult{code=2001"));
        assertEquals("Signed in with Facebook", LoginSteps.text(host, "rs_lw_type_tv"));
    }
}
