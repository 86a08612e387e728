/*
 * Logs a registered account in by email code through the login dialog. Empty and malformed
 * addresses are refused on the device, where each shows the same toast and sends no mail. A wrong
 * code is refused by the server, and the typed code then comes from the backend's outbox.
 */
package com.veltalio.ygtw;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Email login by the code the backend mailed: an empty or malformed email shows its tip and sends
 * nothing; a wrong code shows the server's message and keeps the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailCodeLoginTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void mailedCodeLogsTheAccountIn() throws Exception {
        LoginSteps.registerOnBackend(host, LoginSteps.EMAIL, LoginSteps.PASSWORD);
        // The outbox size before any send, used to show that the invalid attempts mail nothing.
        int mails = host.backend.outbox().size();
        host.startGame();
        LoginSteps.openLoginDialog(host);
        host.tap("rs_us_email_btn");

        // Three refusals: get code with an empty address, get code with player@example, and sign
        // in with that address; hence a toast count of 3.
        host.tap("rs_ecsi_get_code_btn");
        host.type("rs_esi_email_etv", "player@example");
        host.tap("rs_ecsi_get_code_btn");
        host.tap("rs_esi_sign_in_btn");
        assertEquals(3, host.toasts().stream().filter("Please enter a valid email address"::equals).count());
        assertEquals(mails, host.backend.outbox().size());

        host.type("rs_esi_email_etv", LoginSteps.EMAIL);
        host.tap("rs_ecsi_get_code_btn");
        assertTrue(LoginSteps.awaitToast(host, "A verification code has been sent to " + LoginSteps.EMAIL + "."));
        // The single digit 0 can never match a mailed code, so the server refuses it and the
        // dialog stays on the email login screen.
        host.type("rs_et_verification_code", "0");
        host.tap("rs_esi_sign_in_btn");
        assertTrue(host.await(() -> host.toasts().toString().contains("Incorrect verification code.")));
        assertEquals("RSLoginActivity/EmailLoginFragment", host.screen());

        // Typing replaces the wrong code with the latest one mailed to the address.
        host.type("rs_et_verification_code", host.backend.latestCode(LoginSteps.EMAIL));
        host.tap("rs_esi_sign_in_btn");

        assertTrue(LoginSteps.loggedIn(host));
        assertTrue(host.awaitGameLog("Do sdk login success. ==> RastarResult{code=2001"));
    }
}
