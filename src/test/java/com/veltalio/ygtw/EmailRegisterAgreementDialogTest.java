/*
 * Turns on autoShowLoinAgreement in the game's ini, then opens email registration. The terms
 * window must come first, accepting it opens the register screen without agreement check boxes,
 * and registration then logs the new account in.
 */
package com.veltalio.ygtw;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        // The ini text is replaced before startGame reads it; the flag would have no effect if it
        // were set after the game had started.
        GameHost.overrideIni("autoShowLoinAgreement=false", "autoShowLoinAgreement=true");
        host.startGame();
        LoginSteps.openLoginDialog(host);
        host.tap("rs_us_email_btn");

        host.tap("rs_btn_register_account");
        // The screen text names the fragment and, after a plus sign, any open window by its title.
        assertEquals("RSLoginActivity/EmailLoginFragment + window \"Terms of service\"", host.screen());
        host.tap("rs_cd_positive_btn");
        assertEquals("RSLoginActivity/EmailRegisterFragment", host.screen());
        // With the agreement accepted in the dialog, the register screen has no agreement box at
        // all.
        assertNull(host.find("rs_cb_email_register_agreement"));

        LoginSteps.register(host);

        assertTrue(LoginSteps.loggedIn(host));
    }
}
