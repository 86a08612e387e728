package com.veltalio.ygtw;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** With the agreement in a dialog (autoShowLoinAgreement), registration asks for it first and shows no check boxes. */
@RunWith(RobolectricTestRunner.class)
public class EmailRegisterAgreementDialogTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void agreementDialogLeadsToRegistration() throws Exception {
        String ini = new String(Files.readAllBytes(Paths.get("src/main/assets/rsdk/rastar_na_config.ini")), StandardCharsets.UTF_8);
        GameHost.overrideAsset("rsdk/rastar_na_config.ini", ini.replace("autoShowLoinAgreement=false", "autoShowLoinAgreement=true"));
        host.startGame();
        LoginSteps.openLoginDialog(host);
        host.tap("rs_us_email_btn");

        host.tap("rs_btn_register_account");
        assertEquals("RSLoginActivity/EmailLoginFragment + window \"Terms of service\"", host.screen());
        host.tap("rs_cd_positive_btn");
        assertEquals("RSLoginActivity/EmailRegisterFragment", host.screen());
        assertNull(host.find("rs_cb_email_register_agreement"));

        host.type("rs_et_email_register_email", LoginSteps.EMAIL);
        host.tap("rs_btn_email_register_get_code");
        assertTrue(host.await(() -> host.backend.latestCode(LoginSteps.EMAIL) != null));
        host.type("rs_et_email_register_verification_code", host.backend.latestCode(LoginSteps.EMAIL));
        host.type("rs_et_email_register_pwd", LoginSteps.PASSWORD);
        host.tap("rs_btn_email_register_register");

        assertTrue(LoginSteps.loggedIn(host));
    }
}
