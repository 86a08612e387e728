/*
 * Shows that Google and Facebook sign-in each give a "Cancelled" toast and leave the sign-in
 * screen open while the device has no account of their type, and that Google sign-in succeeds once
 * a Google account is added.
 */
package com.veltalio.ygtw;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Google sign-in signs in the device's Google account; with no account of its type a sign-in is cancelled. */
@RunWith(RobolectricTestRunner.class)
public class SignInGoogleTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void deviceGoogleAccountSignsIn() {
        host.startGame();
        LoginSteps.openLoginDialog(host);

        host.tap("rs_us_google_btn");
        host.tap("rs_us_facebook_btn");
        // Both taps count, so exactly two "Cancelled" toasts are expected and the dialog must
        // still be on SignInFragment.
        assertEquals(2, host.toasts().stream().filter("Cancelled"::equals).count());
        assertEquals("RSLoginActivity/SignInFragment", host.screen());

        // Only the com.google account is added, so the next Google tap is the one that succeeds.
        LoginSteps.addDeviceAccount("com.google", "player@gmail.com");
        host.tap("rs_us_google_btn");

        assertTrue(LoginSteps.loggedIn(host));
        assertTrue(host.awaitGameLog("Do sdk login success. ==> RastarResult{code=2001"));
    }
}
