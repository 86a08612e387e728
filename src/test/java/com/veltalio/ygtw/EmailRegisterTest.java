/*
 * Registers a new account by email in the login dialog and checks that it ends up logged in. Both
 * agreement boxes start checked and the address field is typed as an email address. The game log
 * must then report login result 2001, with the registered address as bindVinfo.
 */
package com.veltalio.ygtw;

import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Email registration with the mailed code, a password and the agreement check boxes logs the new account in. */
@RunWith(RobolectricTestRunner.class)
public class EmailRegisterTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void registrationLogsTheNewAccountIn() {
        host.startGame();
        LoginSteps.openLoginDialog(host);
        host.tap("rs_us_email_btn");
        host.tap("rs_btn_register_account");
        // Both boxes are already ticked, so register can submit without touching them.
        assertTrue(((CheckBox) host.find("rs_cb_email_register_agreement")).isChecked());
        assertTrue(((CheckBox) host.find("rs_cb_email_register_private")).isChecked());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((EditText) host.find("rs_et_email_register_email")).getInputType());

        LoginSteps.register(host);

        assertTrue(LoginSteps.loggedIn(host));
        assertTrue(host.awaitGameLog("Do sdk login success. ==> RastarResult{code=2001"));
        // The login result the game receives names the registered address as its bound value.
        assertTrue(host.gameLog().toString().contains("\"bindVinfo\":\"" + LoginSteps.EMAIL + "\""));
    }
}
