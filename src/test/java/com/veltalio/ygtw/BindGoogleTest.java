/*
 * Checks a guest's account page in three steps: the two agreement links load their backend pages
 * in the in-app WebView, a Google bind succeeds through the device's Google account, and a second
 * tap on the bound row only toasts. openLink taps a link, checks the URL and closes the page.
 */
package com.veltalio.ygtw;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.veltalio.ygtw.BindEmailTest.nativeLine;
import static com.veltalio.ygtw.LoginSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A guest's account page: the agreement links, a Google bind through the sign-in stand-in, then its toast. */
@RunWith(RobolectricTestRunner.class)
public class BindGoogleTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Reads the last URL the WebView was asked to load, closes the page, and pumps the host for
     * 1100 ms before the next tap.
     */
    private void openLink(String idName, String url) {
        assertTrue(host.tap(idName));
        assertEquals(url, shadowOf((WebView) host.find("rs_wd_web")).getLastLoadedUrl());
        assertTrue(host.tap("rs_wd_close_btn"));
        host.pump(1100);
    }

    @Test
    public void guestBindsGoogleAndABoundGoogleShowsItsToast() throws Exception {
        LoginSteps.addDeviceAccount("com.google", "player@gmail.com");
        FloatBallTest.loginAsGuest(host);
        FloatBallTest.openWindow(host);
        // Both pages are served by the backend on the same host and port the API uses.
        openLink("rs_ba_user_agreement", "http://127.0.0.1:18088/web/agreement");
        openLink("rs_ba_user_private", "http://127.0.0.1:18088/web/privacy");

        assertTrue(host.tap("rs_ba_google_ly"));
        assertTrue(host.await(() -> host.screen().endsWith("/SuccessFragment")));
        assertEquals("Google account bound successfully", text(host, "rs_fw_tv_fragment_success_title"));
        assertTrue(host.awaitGameLog("Do sdk bind account success. ==> RastarResult{code=2007"));
        assertTrue(nativeLine(host, "native onBindCallBack").contains("\"code\":1"));

        assertTrue(host.tap("rs_fw_btn_fragment_success_confirm"));
        assertEquals("Google(Bound)", text(host, "rs_ba_google_tv"));
        // once bound, the page lists only bound identities
        assertNull(host.find("rs_ba_facebook_ly"));
        assertNull(host.find("rs_ba_user_agreement"));
        assertTrue(host.tap("rs_ba_google_ly"));
        // Tapping a bound row gives a toast and starts no new bind.
        assertTrue(host.toasts().contains("This account is already bound to Google"));
    }
}
