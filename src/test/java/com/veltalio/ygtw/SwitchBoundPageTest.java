/*
 * Logs in a guest, binds an email through the float window, then asks twice to switch account: the
 * bound page's cancel button returns to the game, and its switch button opens the login dialog as
 * a switch, where a guest login answers 2004.
 */
package com.veltalio.ygtw;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The game asks a player with a bound account to switch: the bound page just confirms. */
@RunWith(RobolectricTestRunner.class)
public class SwitchBoundPageTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void boundPlayerCancelsOrSwitchesThroughTheLoginDialog() throws Exception {
        FloatBallTest.loginAsGuest(host);
        FloatBallTest.openWindow(host);
        BindEmailTest.bindEmail(host, "player@example.com", "secret1");
        // Shrinking the float window first means the switch request starts from the game screen.
        assertTrue(host.tap("rs_ibtn_fw_shrink"));

        AppActivity.jniLogout("{}");
        assertTrue(host.await(() -> host.screen().equals("RSFloatWindowActivity/BoundSwitchAccountFragment")));
        assertTrue(host.tap("rs_fw_btn_fragment_bound_switch_account_cancel"));
        // Cancel goes straight back to AppActivity, with nothing to await.
        assertTrue(host.screen().startsWith("AppActivity"));

        AppActivity.jniLogout("{}");
        assertTrue(host.await(() -> host.screen().equals("RSFloatWindowActivity/BoundSwitchAccountFragment")));
        assertTrue(host.tap("rs_fw_btn_fragment_bound_switch_account_switch"));
        assertTrue(host.await(() -> host.screen().equals("RSLoginActivity/SignInFragment")));
        // The bound page's switch leads to the same switch-type dialog, extra value 2, as a switch
        // with no one logged in.
        assertEquals(2, host.top().getIntent().getIntExtra("extra_login_dialog_type", 0));

        assertTrue(host.tap("rs_us_guest_btn"));
        assertTrue(host.awaitGameLog("Do sdk switch account success. ==> RastarResult{code=2004"));
        assertTrue(LoginSteps.loggedIn(host));
    }
}
