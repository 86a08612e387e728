/*
 * Runs Google billing pays against the PlayStoreBillingService store, with the PlayServicesShadow
 * reporting Play services available. Each test logs in a guest in setUp, decides through the store
 * what the next purchase does, pays, and checks the game's answer code, the backend's order status
 * and what the store still owns. The static helpers are shared with PayQueueTest.
 */
package com.veltalio.ygtw;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStoreBillingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Google billing on a device with Play services (the test's own answer), against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesShadow.class)
public class PayGoogleTest {
    private final GameHost host = new GameHost().startBackend();

    @Before
    public void setUp() throws Exception {
        PayGame.start(host, true);
    }

    @After
    public void tearDown() throws Exception {
        host.advance(3000); // the pay throttle's 3 s pass before the next game's pay
        // Consuming after the throttle has passed leaves the store with nothing owned from this
        // test before the host stops.
        consumeOwned();
        host.stop();
    }

    /** The store forgets what this game left owned. */
    static void consumeOwned() throws Exception {
        for (String purchase : owned()) {
            // The purchase token is read from each owned purchase's JSON text; API version 3 and
            // the game's package match what owned() queried.
            store().consumePurchase(3, "com.veltalio.ygtw", new JSONObject(purchase).getString("purchaseToken"));
        }
    }

    @Test
    public void unpaidPurchaseScreenAnswers5003() {
        PayGame.pay("30");

        assertTrue(host.awaitGameLog("Do sdk pay cancel. ==> RastarResult{code=5003, data='null', "
                + "msg='Google in-app billing purchase user canceled.'}"));
        assertEquals("open", host.backend.orderStatus(host.backend.lastOrderNo()));
    }

    @Test
    public void approvedPurchaseIsDeliveredConsumedAndAnswers5001() {
        // Approval applies to the next purchase only; the test awaits the native callback with
        // code 1 and then waits until the store owns nothing, which shows the purchase was
        // consumed after delivery.
        PlayStoreBillingService.approveNextPurchase();
        PayGame.pay("30");

        assertTrue(host.awaitNative("native onPayCallBack: {\"msg\":\"RastarResult{code=5001, data='null', "
                + "msg='Pay successfully.'}\",\"code\":1}"));
        assertEquals("paid", host.backend.orderStatus(host.backend.lastOrderNo()));
        assertTrue(host.await(() -> owned().isEmpty()));
    }

    @Test
    public void ownedItemAnswers5004AndDeliversWhatIsQueued() throws Exception {
        // This leaves the first purchase owned but undelivered, and the backend stopped; the 1500
        // ms pump lets that failure settle before the backend starts again.
        String first = payWhileBackendIsDown(host);
        host.pump(1500);
        host.backend.start();

        // Advancing 3 s clears the pay throttle, so the second pay reaches the store instead of
        // being refused as busy.
        host.advance(3000);
        PayGame.pay("30"); // the same product: the store answers "already owned"

        assertTrue(host.awaitGameLog("Do sdk pay busy. ==> RastarResult{code=5004, data='null', "
                + "msg='Google in-app billing purchase busy, item already owned'}"));
        // The queued first purchase is delivered once the backend is back: its order turns paid
        // and the store's owned list empties.
        assertTrue(host.await(() -> "paid".equals(host.backend.orderStatus(first)) && owned().isEmpty()));
    }

    @Test
    public void damagedPayloadAnswers5007() {
        // The approved purchase carries the payload "order 42" in place of the game's own, so
        // delivery fails with the payload error and the order stays open.
        PlayStoreBillingService.approveNextPurchaseWithPayload("order 42");
        PayGame.pay("30");

        assertTrue(host.awaitGameLog("Do sdk pay failed. ==> RastarResult{code=5007, data='null', "
                + "msg='Pay failed: notify delivery failed, developer payload data error.'}"));
        assertEquals("open", host.backend.orderStatus(host.backend.lastOrderNo()));
    }

    /** The store sells, but the backend is down (and stays down) when the purchase is delivered: 5007. */
    static String payWhileBackendIsDown(GameHost host) throws Exception {
        PlayStoreBillingService.approveNextPurchase();
        PayGame.pay("30");
        // A non-null order number shows the backend opened the order before it is stopped.
        assertTrue(host.await(() -> host.backend.lastOrderNo() != null));
        Thread.sleep(300); // the order's answer reaches the game before the backend goes
        host.backend.stop();
        assertTrue(host.awaitGameLog("Do sdk pay failed. ==> RastarResult{code=5007, data='null', "
                + "msg='Pay failed: notify delivery failed.'}"));
        // The host still returns the last order number after the backend is stopped, so the caller
        // can check that order once the backend restarts.
        return host.backend.lastOrderNo();
    }

    static IInAppBillingService store() {
        // The store is bound afresh on each call, against the Robolectric application.
        return PlayStoreBillingService.bind(RuntimeEnvironment.getApplication());
    }

    /** The purchases the store holds for the game. */
    static List<String> owned() {
        // A null continuation token asks for the first page of in-app purchases; each entry of the
        // returned list is one purchase's JSON text, which includes its purchaseToken.
        Bundle purchases = store().getPurchases(3, "com.veltalio.ygtw", "inapp", null);
        return purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }
}
