/*
 * Runs the forgotten-password flow end to end: the account is registered on the backend first,
 * then the game opens the login dialog and the reset pages are driven by typing into and tapping
 * views found by id name. The mailed code is read back from the backend's record for that email,
 * and it is polled with await because it only arrives after a round trip. A mismatched repeat is
 * submitted first to check the inline tip, then the matching pair, and the final login with the
 * new password shows that the backend kept it.
 */
package com.veltalio.ygtw;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Forgotten password: email and mailed code, the new password twice, the done page; the new password logs in. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void newPasswordLogsIn() throws Exception {
        LoginSteps.registerOnBackend(host, LoginSteps.EMAIL, LoginSteps.PASSWORD);
        host.startGame();
        LoginSteps.openLoginDialog(host);
        host.tap("rs_us_email_btn");
        host.tap("rs_esi_forget_btn");

        host.type("rs_et_reset_pwd_verify_email", LoginSteps.EMAIL);
        host.tap("rs_btn_reset_pwd_verify_get_code");
        // Polled, since the code only exists on the backend once the get-code request has gone
        // through.
        assertTrue(host.await(() -> host.backend.latestCode(LoginSteps.EMAIL) != null));
        host.type("rs_et_reset_pwd_verify_code", host.backend.latestCode(LoginSteps.EMAIL));
        host.tap("rs_btn_reset_pwd_verify_next");
        assertTrue(host.await(() -> host.screen().equals("RSLoginActivity/ResetPasswordSubmitFragment")));

        host.type("rs_et_reset_pwd_submit_pwd", "newpass");
        // Differs from the first entry only in the last letter, so the page stays put and shows
        // the mismatch tip; tap pumps 300 ms, so the tip is already set when it is read.
        host.type("rs_et_reset_pwd_submit_repeat", "newpasx");
        host.tap("rs_btn_reset_pwd_submit_submit");
        assertEquals("The two passwords do not match", LoginSteps.text(host, "rs_tv_reset_pwd_submit_tips"));
        host.type("rs_et_reset_pwd_submit_repeat", "newpass");
        host.tap("rs_btn_reset_pwd_submit_submit");
        assertTrue(host.await(() -> host.screen().equals("RSLoginActivity/PasswordResetDoneFragment")));

        host.tap("rs_btn_reset_pwd_done_sign_in");
        assertEquals("RSLoginActivity/EmailLoginFragment", host.screen());
        host.tap("rs_btn_change_login_type");
        host.type("rs_esi_email_etv", LoginSteps.EMAIL);
        host.type("rs_esi_pwd_etv", "newpass");
        // Signing in with the new password, not the registered one, is what shows the reset took
        // effect.
        host.tap("rs_esi_sign_in_btn");

        assertTrue(LoginSteps.loggedIn(host));
    }
}
