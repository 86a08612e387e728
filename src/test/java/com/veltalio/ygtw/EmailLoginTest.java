/*
 * Logs a registered account in by email and password through the login dialog. A wrong password
 * first brings the server's toast and leaves the dialog on the email login screen. The right
 * password then logs the account in, and the login window names email as the sign-in type.
 */
package com.veltalio.ygtw;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Email login by password in the dialog: a wrong password shows the server's message and keeps the dialog. */
@RunWith(RobolectricTestRunner.class)
public class EmailLoginTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void passwordLogsTheAccountIn() throws Exception {
        // The account must exist on the backend before the game starts, since this flow only logs
        // in.
        LoginSteps.registerOnBackend(host, LoginSteps.EMAIL, LoginSteps.PASSWORD);
        host.startGame();
        LoginSteps.openLoginDialog(host);
        LoginSteps.openPasswordLogin(host);

        host.type("rs_esi_email_etv", LoginSteps.EMAIL);
        host.type("rs_esi_pwd_etv", "wrong");
        host.tap("rs_esi_sign_in_btn");
        // The server's message arrives as a toast, so the test waits for it rather than reading a
        // view.
        assertTrue(host.await(() -> host.toasts().toString().contains("Incorrect email or password.")));
        assertEquals("RSLoginActivity/EmailLoginFragment", host.screen());

        host.type("rs_esi_pwd_etv", LoginSteps.PASSWORD);
        host.tap("rs_esi_sign_in_btn");

        assertTrue(LoginSteps.loggedIn(host));
        assertTrue(host.awaitGameLog("Do sdk login success. ==> RastarResult{code=2001"));
        // The login window names the sign-in type of the account just used.
        assertEquals("Signed in with email", LoginSteps.text(host, "rs_lw_type_tv"));
    }
}
