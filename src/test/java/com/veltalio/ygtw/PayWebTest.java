/*
 * Checks the web pay path: when the backend marks the order for web pay, the pay dialog's WebView
 * loads the backend's pay page for that order, and the game's answer follows the URL the page is
 * sent to after its form is posted.
 */
package com.veltalio.ygtw;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An order whose device names the web pay page: the pay dialog, answered from what the page reports. */
@RunWith(RobolectricTestRunner.class)
public class PayWebTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void webPayDialogLoadsTheOrderAndAnswersWhatThePageReports() throws Exception {
        PayGame.start(host, true);
        // Web pay is switched on after login and before the pay, so this order is the one the
        // backend marks for the web page.
        host.backend.setWebPay(true);
        PayGame.pay("30");

        assertTrue(host.await(() -> host.find("rs_pay_wv") != null));
        String orderNo = host.backend.lastOrderNo();
        WebView webView = (WebView) host.find("rs_pay_wv");
        ShadowWebView page = shadowOf(webView);
        // The loaded URL must be the backend's web pay page and carry the order number the backend
        // just opened.
        assertTrue(page.getLastLoadedUrl().startsWith("http://127.0.0.1:18088/pay/web?"));
        assertTrue(page.getLastLoadedUrl().contains("order_no=" + orderNo));
        // the user pays on the page: its form posts, and the page goes where the answer leads
        page.getWebViewClient().shouldOverrideUrlLoading(webView, submitPayForm(orderNo));

        assertTrue(host.awaitNative("native onPayCallBack: {\"msg\":\"RastarResult{code=5001, data='null', "
                + "msg='Pay successfully.'}\",\"code\":1}"));
        assertEquals("paid", host.backend.orderStatus(orderNo));
        // The WebView is gone once the answer is given, so the pay dialog has closed.
        assertNull(host.find("rs_pay_wv"));
    }

    /**
     * Posts the page's pay form to the backend directly. Redirects are turned off so the 302's
     * Location header can be returned and handed to the WebViewClient as the URL the page would go
     * to next.
     */
    private static String submitPayForm(String orderNo) throws Exception {
        HttpURLConnection form = (HttpURLConnection) new URL("http://127.0.0.1:18088/pay/web/submit").openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write(("action=pay&order_no=" + orderNo).getBytes(StandardCharsets.UTF_8));
        }
        // 302 is the only answer accepted; any other status fails the test before a URL is
        // returned.
        assertEquals(302, form.getResponseCode());
        return form.getHeaderField("Location");
    }
}
