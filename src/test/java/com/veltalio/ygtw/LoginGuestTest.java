/*
 * Starts with nothing stored, opens the login dialog and taps the guest button. Success means the
 * dialog closed with an access token sent to native and code 1 in the native lines. It also needs
 * 2001 in the game log, the guest welcome text, and the float ball's logo button on screen.
 */
package com.veltalio.ygtw;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A first login opens the login dialog; a guest logs in, is welcomed and gets the float ball. */
@RunWith(RobolectricTestRunner.class)
public class LoginGuestTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void firstLoginOpensTheDialogAndAGuestLogsIn() {
        host.startGame();
        LoginSteps.openLoginDialog(host);

        host.tap("rs_us_guest_btn");

        assertTrue(LoginSteps.loggedIn(host));
        assertTrue(host.nativeLines().toString().contains("\"code\":1"));
        assertTrue(host.awaitGameLog("Do sdk login success. ==> RastarResult{code=2001"));
        assertEquals("Signed in as guest", LoginSteps.text(host, "rs_lw_type_tv"));
        assertTrue(host.await(() -> host.find("rs_fl_logo_btn") != null));
    }
}
