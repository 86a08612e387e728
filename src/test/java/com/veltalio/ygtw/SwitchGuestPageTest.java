/*
 * Asks a logged-in guest to switch twice. The first time the guest page's bind button opens the
 * bind screen and back closes it; the second time its switch button logs out, opens the switch
 * dialog without the float ball, and a guest login answers 2004 and brings the ball back.
 */
package com.veltalio.ygtw;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.veltalio.ygtw.BindEmailTest.nativeLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The game asks a logged-in guest to switch account: the guest page warns first. */
@RunWith(RobolectricTestRunner.class)
public class SwitchGuestPageTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void guestBindsFirstOrSwitchesThroughTheLoginDialog() throws Exception {
        FloatBallTest.loginAsGuest(host);
        AppActivity.jniLogout("{}");
        assertTrue(host.await(() -> host.screen().equals("RSFloatWindowActivity/GuestSwitchAccountFragment")));
        assertTrue(host.tap("rs_fw_btn_fragment_guest_switch_account_bind"));
        // The bind button opens BindAccountFragment in the same float window activity at once;
        // back then leaves it.
        assertEquals("RSFloatWindowActivity/BindAccountFragment", host.screen());
        host.back();

        AppActivity.jniLogout("{}");
        assertTrue(host.await(() -> host.screen().equals("RSFloatWindowActivity/GuestSwitchAccountFragment")));
        assertTrue(host.tap("rs_fw_btn_fragment_guest_switch_account_switch"));
        // nativeLine gives the native logout line, which must carry code 1.
        assertTrue(nativeLine(host, "native onLoginOutCallBack").contains("\"code\":1"));
        assertTrue(host.await(() -> host.screen().equals("RSLoginActivity/SignInFragment")));
        assertEquals(2, host.top().getIntent().getIntExtra("extra_login_dialog_type", 0));
        assertNull(host.find("rs_fl_logo_btn"));

        assertTrue(host.tap("rs_us_guest_btn"));
        assertTrue(host.awaitGameLog("Do sdk switch account success. ==> RastarResult{code=2004"));
        assertTrue(LoginSteps.loggedIn(host));
        assertTrue(host.await(() -> host.find("rs_fl_logo_btn") != null));
    }
}
