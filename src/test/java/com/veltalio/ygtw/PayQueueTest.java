/*
 * Checks the Google billing purchase delivery queue: a purchase that could not be delivered is
 * saved unconsumed to a file and delivered at the next init, and a normal purchase is delivered
 * once before it is consumed. The ordering checks read the SDK's own log through ShadowLog, which
 * Debug_Switch turns on.
 */
package com.veltalio.ygtw;

import com.android.vending.billing.PlayStoreBillingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The purchase delivery queue's rules, on Google billing (Play services: the test's own answer). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesShadow.class)
public class PayQueueTest {
    private final GameHost host = new GameHost().startBackend();

    @Before
    public void setUp() throws Exception {
        PayGame.start(host, true, "Debug_Switch=true"); // the SDK's log tells each delivery and consume
    }

    @After
    public void tearDown() throws Exception {
        // The 3 s advance clears the pay throttle and consumeOwned empties the store, so nothing
        // from this test is still owned afterwards.
        host.advance(3000);
        PayGoogleTest.consumeOwned();
        host.stop();
    }

    @Test
    public void undeliveredPurchaseIsKeptUnconsumedAndDeliveredAfterTheNextInit() throws Exception {
        String orderNo = PayGoogleTest.payWhileBackendIsDown(host);
        host.pump(1500);
        // One owned purchase shows the undelivered purchase was not consumed.
        assertEquals(1, PayGoogleTest.owned().size());

        // The queue file is parsed as UTF-8 JSON; its rs_purchase_queue_data_2 array must hold one
        // entry, still marked delivered false.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(queueFile().toPath()), StandardCharsets.UTF_8));
        assertEquals(1, saved.getJSONArray("rs_purchase_queue_data_2").length());
        assertEquals(false, saved.getJSONArray("rs_purchase_queue_data_2").getJSONObject(0).getBoolean("delivered"));

        host.backend.start();
        host.startGame(); // the next start: the SDK initialises again and reads the saved queue
        // With the backend back up, the saved entry is delivered after the restart: the order
        // becomes paid and the store then owns nothing.
        assertTrue(host.await(() -> "paid".equals(host.backend.orderStatus(orderNo)) && PayGoogleTest.owned().isEmpty()));
    }

    @Test
    public void purchaseIsDeliveredOnceAndConsumedAfterItsDelivery() {
        PlayStoreBillingService.approveNextPurchase();
        PayGame.pay("30");
        assertTrue(host.awaitNative("native onPayCallBack"));
        host.pump(3000); // the store's inventory is read again after the pay and after the consume

        List<String> steps = new ArrayList<>();
        // Log entries are scanned in the order they were written, so the expected list is exactly
        // one delivery followed by one consume; a repeated delivery or a consume before delivery
        // would change it.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("RSPurchaseDeliveryQueue : delivered")) {
                steps.add("delivered");
            } else if (item.msg.contains("consume successful.")) {
                steps.add("consumed");
            }
        }
        assertEquals(java.util.Arrays.asList("delivered", "consumed"), steps);
        assertTrue(PayGoogleTest.owned().isEmpty());
    }

    private static File queueFile() {
        // The queue file sits in a "pay" folder of the application's files directory; its name
        // starts with a dot and holds the package name.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "pay/.com.veltalio.ygtw_google_iab_data");
    }
}
