/*
 * Registers a Facebook-typed account on the device, logs in as a guest, and binds Facebook from
 * the account page. The bind must reach the success screen, log result code 2007 in the game, send
 * code 1 to the native bind callback and mark the row as bound.
 */
package com.veltalio.ygtw;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.veltalio.ygtw.BindEmailTest.nativeLine;
import static com.veltalio.ygtw.LoginSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A guest binds Facebook from the account page through the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BindFacebookTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void guestBindsFacebook() throws Exception {
        // The sign-in step picks this device account, so it must be added before the bind button
        // is tapped.
        LoginSteps.addDeviceAccount("com.facebook.auth.login", "Facebook Player");
        FloatBallTest.loginAsGuest(host);
        FloatBallTest.openWindow(host);

        assertTrue(host.tap("rs_ba_facebook_ly"));
        assertTrue(host.await(() -> host.screen().endsWith("/SuccessFragment")));
        assertEquals("Facebook account bound successfully", text(host, "rs_fw_tv_fragment_success_title"));
        assertTrue(host.awaitGameLog("Do sdk bind account success. ==> RastarResult{code=2007"));
        assertTrue(nativeLine(host, "native onBindCallBack").contains("\"code\":1"));
        assertTrue(host.tap("rs_fw_btn_fragment_success_confirm"));
        // Read after confirming, when the account page shows again.
        assertEquals("Facebook(Bound)", text(host, "rs_ba_facebook_tv"));
    }
}
