package com.veltalio.ygtw;

import android.text.InputType;
import android.widget.EditText;

import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.veltalio.ygtw.LoginSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A bound email's security page: change the bound email and change the password, each after a
 * code mailed to the bound address; a wrong code and mismatched passwords show their tips.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSecurityTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own host with a started
     * backend, stopped in tearDown.
     */
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    /** On the verify page: asks for a code and types it, wrong first when asked. */
    private void verify(String boundEmail, String wrongFirst) {
        // String.valueOf turns a missing code into the text null, so the wait below also works
        // when no code has been sent yet.
        String before = String.valueOf(host.backend.latestCode(boundEmail));
        assertTrue(host.tap("rs_btn_verify_code_get"));
        // The code captured before the tap must change, which proves a new mail was sent and keeps
        // the older code from being typed.
        assertTrue(host.await(() -> !before.equals(String.valueOf(host.backend.latestCode(boundEmail)))));
        if (wrongFirst != null) {
            host.type("rs_et_verify_code_input", wrongFirst);
            assertTrue(host.tap("rs_btn_verify_code_next"));
            assertTrue(host.await(() -> "Incorrect verification code.".equals(text(host, "rs_tv_verify_code_error_tips"))));
            // After a wrong code the next button stays enabled, so the right code can be sent on
            // the same page.
            assertTrue(host.find("rs_btn_verify_code_next").isEnabled());
        }
        host.type("rs_et_verify_code_input", host.backend.latestCode(boundEmail));
        assertTrue(host.tap("rs_btn_verify_code_next"));
    }

    @Test
    public void boundEmailChangesItsAddressAndItsPassword() throws Exception {
        FloatBallTest.loginAsGuest(host);
        FloatBallTest.openWindow(host);
        BindEmailTest.bindEmail(host, "old@example.com", "secret1");
        assertTrue(host.tap("rs_fw_btn_fragment_success_confirm"));
        assertTrue(host.tap("rs_ba_email_ly"));
        assertEquals("RSFloatWindowActivity/AccountSecurityFragment", host.screen());
        assertEquals("old@example.com", text(host, "rs_fw_tv_account_security_email"));

        // change the bound email: verify the old address, then bind the new one
        assertTrue(host.tap("rs_fw_btn_account_security_change_email"));
        assertEquals("Change bound email", text(host, "rs_tv_verify_code_title"));
        // The code field masks its input like a password field.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((EditText) host.find("rs_et_verify_code_input")).getInputType());
        // The wrong code is 000000 unless the old address's latest code, read before verify asks
        // for a new one, is 000000, in which case it is 111111.
        verify("old@example.com", "000000".equals(host.backend.latestCode("old@example.com")) ? "111111" : "000000");
        assertTrue(host.await(() -> host.screen().endsWith("/BindEmailFragment")));
        host.type("rs_be_input_email_etv", "new@example.com");
        assertTrue(host.tap("rs_be_get_vcode_btn"));
        assertTrue(host.await(() -> host.backend.latestCode("new@example.com") != null));
        host.type("rs_be_input_vcode_etv", host.backend.latestCode("new@example.com"));
        host.type("rs_be_input_pwd_etv", "secret2");
        // the network drops the change's token request: the tip tells, and the next tap changes it
        host.backend.dropCall(ApiEndpoints.PATH_TOKEN, 0);
        assertTrue(host.tap("rs_be_binding_btn"));
        assertTrue(host.await(() -> "Network error, please try again later".equals(text(host, "rs_be_exist_tip_tv"))));
        // The second tap sends the change again, and this time it goes through.
        assertTrue(host.tap("rs_be_binding_btn"));
        assertTrue(host.await(() -> host.screen().endsWith("/SuccessFragment")));
        assertEquals("Bound email changed successfully", text(host, "rs_fw_tv_fragment_success_title"));
        assertTrue(host.tap("rs_fw_btn_fragment_success_confirm"));
        assertEquals("RSFloatWindowActivity/AccountSecurityFragment", host.screen());
        // Confirming returns to the security page, which now shows the new address.
        assertEquals("new@example.com", text(host, "rs_fw_tv_account_security_email"));

        // change the password: verify the bound address, then two matching entries
        assertTrue(host.tap("rs_fw_btn_account_security_change_pwd"));
        assertEquals("Change password", text(host, "rs_tv_verify_code_title"));
        verify("new@example.com", null);
        assertTrue(host.await(() -> host.screen().endsWith("/ChangePasswordFragment")));
        host.type("rs_eprep_pwd_etv", "secret3");
        host.type("rs_eprep_pwd_repeat_etv", "secret4");
        assertTrue(host.tap("rs_eprep_confirm_btn"));
        // Checked without waiting, so the mismatch tip appears before any request is sent.
        assertEquals("The two passwords do not match", text(host, "rs_eprep_tips_tv"));
        // Only the repeat field is retyped; the first field still holds secret3.
        host.type("rs_eprep_pwd_repeat_etv", "secret3");
        assertTrue(host.tap("rs_eprep_confirm_btn"));
        assertTrue(host.await(() -> host.screen().endsWith("/SuccessFragment")));
        assertEquals("Password changed successfully", text(host, "rs_fw_tv_fragment_success_title"));
        assertTrue(host.tap("rs_fw_btn_fragment_success_confirm"));
        assertEquals("RSFloatWindowActivity/AccountSecurityFragment", host.screen());
    }
}
