/*
 * Has a guest bind an email from the account page, using the code the backend mailed, and checks
 * that the game and its native side hear of it. The first attempt exercises a dropped token call,
 * then a wrong code, and backs out to the game. A second attempt goes through bindEmail, which
 * AccountSecurityTest also uses. nativeLine scans the native lines the host recorded and is shared
 * by the other bind tests.
 */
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

/** A guest binds an email from the account page with the code the backend mailed. */
@RunWith(RobolectricTestRunner.class)
public class BindEmailTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    /** The last line the native side received with that prefix, once there is one. */
    static String nativeLine(GameHost host, String prefix) {
        // Waits until some line with the prefix has arrived; the loop then keeps the last match,
        // because each later match overwrites found.
        assertTrue(host.awaitNative(prefix));
        String found = null;
        for (String line : host.nativeLines()) {
            found = line.startsWith(prefix) ? line : found;
        }
        return found;
    }

    /** From the account page: email row, address, code from the outbox, password, bind. */
    static void bindEmail(GameHost host, String email, String password) {
        assertTrue(host.tap("rs_ba_email_ly"));
        assertEquals("RSFloatWindowActivity/BindEmailFragment", host.screen());
        host.type("rs_be_input_email_etv", email);
        assertTrue(host.tap("rs_be_get_vcode_btn"));
        // Waits until the outbox holds a code for the address before typing it.
        assertTrue(host.await(() -> host.backend.latestCode(email) != null));
        host.type("rs_be_input_vcode_etv", host.backend.latestCode(email));
        host.type("rs_be_input_pwd_etv", password);
        assertTrue(host.tap("rs_be_binding_btn"));
        assertTrue(host.await(() -> host.screen().endsWith("/SuccessFragment")));
    }

    @Test
    public void guestBindsAnEmailAndTheGameHearsOfIt() throws Exception {
        FloatBallTest.loginAsGuest(host);
        FloatBallTest.openWindow(host);
        // a wrong code first: the backend's tip, nothing bound
        assertTrue(host.tap("rs_ba_email_ly"));
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((EditText) host.find("rs_be_input_email_etv")).getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((EditText) host.find("rs_be_input_vcode_etv")).getInputType());
        host.type("rs_be_input_email_etv", "player@example.com");
        // the network drops the send request's token: the tip tells, and the button asks again
        host.backend.dropCall(ApiEndpoints.PATH_TOKEN, 1);
        assertTrue(host.tap("rs_be_get_vcode_btn"));
        assertTrue(host.await(() -> "Network error, please try again later".equals(text(host, "rs_be_exist_tip_tv"))));
        assertTrue(host.tap("rs_be_get_vcode_btn"));
        assertTrue(host.await(() -> host.backend.latestCode("player@example.com") != null));
        // A leading x makes the typed code always differ from the mailed one.
        host.type("rs_be_input_vcode_etv", "x" + host.backend.latestCode("player@example.com"));
        host.type("rs_be_input_pwd_etv", "secret1");
        assertTrue(host.tap("rs_be_binding_btn"));
        assertTrue(host.await(() -> "Incorrect verification code.".equals(text(host, "rs_be_exist_tip_tv"))));
        // Back leaves the float window for the game's AppActivity, so the window has to be opened
        // again before binding.
        host.back();
        assertTrue(host.screen().startsWith("AppActivity"));
        FloatBallTest.openWindow(host);

        bindEmail(host, "player@example.com", "secret1");

        // A successful bind shows in the game log as result code 2007.
        assertTrue(host.awaitGameLog("Do sdk bind account success. ==> RastarResult{code=2007"));
        // The native bind callback carries code 1 in its JSON.
        assertTrue(nativeLine(host, "native onBindCallBack").contains("\"code\":1"));
        assertEquals("Email bound successfully", text(host, "rs_fw_tv_fragment_success_title"));
        assertTrue(host.tap("rs_fw_btn_fragment_success_confirm"));
        // Confirming lands on the bind account page, where the email row now reads as bound.
        assertEquals("RSFloatWindowActivity/BindAccountFragment", host.screen());
        assertEquals("Email(Bound)", text(host, "rs_ba_email_tv"));
    }
}
