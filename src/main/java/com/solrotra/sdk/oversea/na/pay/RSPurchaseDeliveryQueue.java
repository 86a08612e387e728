/*
 * Queues store purchases, delivers each once to the game server, and only then has them consumed.
 * The holder is the store side: new purchases and inventory lists come in through inQueue, and
 * doNotifyDelivery fetches a token and POSTs the purchase. finishDelivery marks the entry
 * delivered, saves it and asks the holder to consume, and setConsumed removes entries that are
 * both delivered and consumed. Three pieces of state work together: entries is saved on every
 * change, delivering tracks in-flight orders in memory, and listedByStore gates the one consume a
 * notifyAllDeliveryDelay pass may start. readFromStorage skips orders already queued, so the live
 * entry wins when it runs after inQueue.
 */
package com.solrotra.sdk.oversea.na.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrotra.sdk.library.utils.FileUtils;
import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.library.utils.StringUtils;
import com.solrotra.sdk.oversea.na.framework.model.http.HttpClient;
import com.solrotra.sdk.oversea.na.framework.model.http.callback.ApiCallback;
import com.solrotra.sdk.oversea.na.framework.model.http.entity.ResponseData;
import com.solrotra.sdk.oversea.na.module.token.TokenApi;
import com.solrotra.sdk.oversea.na.pay.entry.RSPayloadData;
import com.solrotra.sdk.oversea.na.pay.entry.RSPurchaseData;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Persistent queue of store purchases to deliver to the game server. A purchase is delivered once,
 * by a POST to the notify url of its payload; only a delivered purchase is handed back to the
 * holder to consume, and a consumed one leaves the queue. The queue is saved in its data file
 * (under the app's files folder), so a purchase left undelivered is delivered after the next init.
 * Used on the main thread.
 *
 * @param <T> the store's purchase type
 */
public class RSPurchaseDeliveryQueue<T> {

    private static final String LOG_TAG = "RSPurchaseDeliveryQueue : ";
    /**
     * Wait before a delayed delivery or inventory read, so the store has settled.
     */
    private static final long DELAY_MS = 1000;

    /**
     * Every store operation (delivery, consume, inventory read and result) goes through this
     * holder.
     */
    private final RSPurchaseHolder<T> holder;
    /**
     * Absolute path, resolved once in the constructor.
     */
    private final String dataFilePath;
    private final String queueStorageKey;
    private final String purchaseStorageKey;
    /**
     * Needed because T is erased at run time; without it Gson could not rebuild the saved
     * purchases as T.
     */
    private final Type purchaseType;
    private final Gson gson = new Gson();
    /**
     * Bound to the main looper, so every delayed run (delivery, pass, inventory read) happens on
     * the main thread, matching the queue's single-thread use.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Queued purchases by order id, in the order they came.
     */
    private final LinkedHashMap<String, Entry<T>> entries = new LinkedHashMap<>();
    /**
     * Order ids being delivered now, each with whether its result goes to the holder.
     */
    private final Map<String, Boolean> delivering = new HashMap<>();
    /**
     * Order ids the store listed in its inventory since the last delivery pass.
     */
    private final Set<String> listedByStore = new HashSet<>();

    /**
     * A single shared instance, so removeCallbacks can drop a pending pass and several calls
     * within DELAY_MS end in one pass.
     */
    private final Runnable deliverAll = new Runnable() {
        @Override
        public void run() {
            deliverAllNow();
        }
    };

    /**
     * A single shared instance for the same reason: a new queryInventory call cancels the pending
     * delayed read.
     */
    private final Runnable inventoryQuery = new Runnable() {
        @Override
        public void run() {
            holder.queryInventoryAsync();
        }
    };

    /**
     * @param dataFilePath       the data file, relative to the app's files folder
     * @param queueStorageKey    key of the queue records in the data file
     * @param purchaseStorageKey key of the store purchases (by order id) in the data file
     * @param purchaseType       the type of T, to read the saved purchases back
     */
    public RSPurchaseDeliveryQueue(Context context, RSPurchaseHolder<T> holder, String dataFilePath,
                                   String queueStorageKey, String purchaseStorageKey, Type purchaseType) {
        this.holder = holder;
        // Joins the relative path to the app's files folder, e.g. "pay/queue.json" becomes
        // <filesDir>/pay/queue.json.
        this.dataFilePath = new File(context.getFilesDir(), dataFilePath).getPath();
        this.queueStorageKey = queueStorageKey;
        this.purchaseStorageKey = purchaseStorageKey;
        this.purchaseType = purchaseType;
    }

    /**
     * Loads the purchases saved by an earlier session into the queue.
     */
    public void readFromStorage() {
        // A null or empty read leaves the queue unchanged.
        String text = FileUtils.readFile2String(dataFilePath, "UTF-8");
        if (TextUtils.isEmpty(text)) {
            return;
        }
        try {
            // Any error here throws a RuntimeException, which the catch below handles. That covers
            // a syntax error, a non-object root, a missing record key (get returns null) or a
            // wrong value type. Entries read before the failing record stay in the queue.
            JsonObject root = JsonParser.parseString(text).getAsJsonObject();
            JsonArray queue = root.getAsJsonArray(queueStorageKey);
            JsonObject purchases = root.getAsJsonObject(purchaseStorageKey);
            // Both sections must be present; a file holding only one of them is ignored as a
            // whole.
            if (queue == null || purchases == null) {
                return;
            }
            for (JsonElement element : queue) {
                JsonObject record = element.getAsJsonObject();
                String orderId = record.get("order_id").getAsString();
                JsonElement purchase = purchases.get(orderId);
                // A record whose purchase is missing is dropped. An order already in memory keeps
                // its live entry rather than the saved one.
                if (purchase == null || entries.containsKey(orderId)) {
                    continue;
                }
                T data = gson.fromJson(purchase, purchaseType);
                Entry<T> entry = new Entry<>(new RSPurchaseData<>(data, orderId, record.get("product_id").getAsString()));
                // Restoring the flags means a purchase delivered before a restart is not posted
                // again.
                entry.delivered = record.get("delivered").getAsBoolean();
                entry.consumed = record.get("consumed").getAsBoolean();
                entries.put(orderId, entry);
            }
            LogUtils.d(LOG_TAG + "read " + entries.size() + " queued purchases");
        } catch (RuntimeException e) {
            // a damaged file leaves the queue as it is; the store's inventory still lists what it holds
            LogUtils.e(LOG_TAG + "read queue failed: " + e);
        }
    }

    /**
     * Saves the queue to its data file.
     */
    public void writeToStorage() {
        // Rebuilds the whole file from the map each time, so removed entries vanish from it and
        // the array keeps the map's insertion order.
        JsonArray queue = new JsonArray();
        JsonObject purchases = new JsonObject();
        for (Entry<T> entry : entries.values()) {
            JsonObject record = new JsonObject();
            record.addProperty("order_id", entry.data.getOrderId());
            record.addProperty("product_id", entry.data.getProductId());
            record.addProperty("delivered", entry.delivered);
            record.addProperty("consumed", entry.consumed);
            queue.add(record);
            // The purchase is stored apart from its record, keyed by order id, which is how
            // readFromStorage pairs them again.
            purchases.add(entry.data.getOrderId(), gson.toJsonTree(entry.data.getPurchaseData(), purchaseType));
        }
        JsonObject root = new JsonObject();
        root.add(queueStorageKey, queue);
        root.add(purchaseStorageKey, purchases);
        // A failed write is only logged; the in-memory queue is unchanged and the next write tries
        // again with the full queue.
        if (!FileUtils.writeFileFromString(dataFilePath, root.toString(), false, "UTF-8")) {
            LogUtils.e(LOG_TAG + "write queue failed: " + dataFilePath);
        }
    }

    /**
     * Has the holder read the store's purchases: now, or after a short delay (after a consume, so
     * the store has dropped the consumed purchase).
     */
    public void queryInventory(boolean delay) {
        // Cancels any pending delayed read first, so at most one stays pending; an immediate read
        // also drops it.
        handler.removeCallbacks(inventoryQuery);
        if (delay) {
            handler.postDelayed(inventoryQuery, DELAY_MS);
        } else {
            holder.queryInventoryAsync();
        }
    }

    /**
     * Queues the purchases of the store's inventory; the next delivery pass consumes those of them
     * already delivered.
     */
    public void inQueue(List<RSPurchaseData<T>> purchases) {
        // add keeps the existing entry for a known order id, so an inventory that repeats a queued
        // purchase adds no duplicate, but its id is still marked as listed.
        for (RSPurchaseData<T> purchase : purchases) {
            add(purchase);
            listedByStore.add(purchase.getOrderId());
        }
        // One write after the whole list; an empty list still rewrites the file.
        writeToStorage();
    }

    /**
     * Queues one purchase (a new one, before its delivery).
     */
    public void inQueue(RSPurchaseData<T> purchase) {
        add(purchase);
        writeToStorage();
    }

    /**
     * After a short delay, delivers every queued purchase not yet delivered, and consumes one
     * delivered purchase the store still lists (the store runs one operation at a time; the end
     * of that consume reads the inventory again, and the next pass takes the next one).
     */
    public void notifyAllDeliveryDelay() {
        // Removing first restarts the wait, e.g. calls at 0 ms and 600 ms give a single pass at
        // 1600 ms.
        handler.removeCallbacks(deliverAll);
        handler.postDelayed(deliverAll, DELAY_MS);
    }

    private void deliverAllNow() {
        Entry<T> toConsume = null;
        // Iterates over a copy, since the holder may call back into doNotifyDelivery, which can
        // add or remove entries while the loop runs.
        for (Entry<T> entry : new ArrayList<>(entries.values())) {
            if (!entry.delivered) {
                // Retries go out with insightRefresh false, so a failed retry reaches no pay flow.
                holder.doNotifyDelivery(entry.data, false);
            } else if (toConsume == null && !entry.consumed && listedByStore.contains(entry.data.getOrderId())) {
                toConsume = entry;
            }
        }
        // Clearing on every pass means the next consume needs a fresh inventory list through
        // inQueue before a later pass.
        listedByStore.clear();
        if (toConsume != null) {
            holder.consumeItem(toConsume.data);
        }
    }

    /**
     * @return the queued purchases of that product
     */
    public List<RSPurchaseData<T>> getPurchaseByProductId(String productId) {
        // TextUtils.equals lets a null productId match entries whose product id is null. The list
        // holds the queue's own RSPurchaseData objects, and it is empty when none match.
        List<RSPurchaseData<T>> list = new ArrayList<>();
        for (Entry<T> entry : entries.values()) {
            if (TextUtils.equals(productId, entry.data.getProductId())) {
                list.add(entry.data);
            }
        }
        return list;
    }

    /**
     * Has the holder deliver the purchase, now or after a short delay.
     *
     * @param insightRefresh true when the pay flow the user is waiting on ends with this delivery
     */
    public void notifyDelivery(final RSPurchaseData<T> purchaseData, final boolean insightRefresh, boolean immediately) {
        // Each call posts its own Runnable, so delayed deliveries are not merged or cancelled.
        // Duplicates are stopped later by the delivering and delivered checks.
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                holder.doNotifyDelivery(purchaseData, insightRefresh);
            }
        };
        if (immediately) {
            delivery.run();
        } else {
            handler.postDelayed(delivery, DELAY_MS);
        }
    }

    /**
     * Records the store's consume of a purchase (matched on its order id); a delivered and
     * consumed purchase leaves the queue.
     */
    public void setConsumed(RSPurchaseData<T> purchaseData, boolean consumed) {
        // An order not in the queue, whether already removed or never queued, is ignored and
        // nothing is written.
        Entry<T> entry = entries.get(purchaseData.getOrderId());
        if (entry == null) {
            return;
        }
        entry.consumed = consumed;
        // An entry consumed before its delivery stays so it is still delivered; finishDelivery
        // removes it on success.
        if (entry.delivered && entry.consumed) {
            entries.remove(purchaseData.getOrderId());
        }
        // Writes even when consumed is false, so a failed consume is saved too.
        writeToStorage();
    }

    /**
     * Delivers the purchase to the notify url of its payload: POST token, order_no, product_id,
     * purchase_data (the store's original JSON), signature and payload. A purchase delivered before
     * is not posted again. On success the holder consumes it; when insightRefresh is set the
     * holder gets the result (5001, or the failure code).
     */
    public void doNotifyDelivery(RSPurchaseData<T> purchaseData, final RSPayloadData payloadData, final String originalJson,
                                 final String signature, boolean insightRefresh) {
        // Queues the purchase if it is new; otherwise the existing entry and its flags are used,
        // not the passed object.
        final Entry<T> entry = add(purchaseData);
        String orderId = purchaseData.getOrderId();
        // Already delivered: nothing is posted. Only the consume is retried, and the waiting pay
        // flow, if any, gets 5001.
        if (entry.delivered) {
            if (!entry.consumed) {
                holder.consumeItem(entry.data);
            }
            if (insightRefresh) {
                holder.onDeliveryResult(5001, "Purchase already delivered.", entry.data);
            }
            return;
        }
        // An in-flight order is never posted twice. A later caller that waits on it upgrades the
        // report flag. For example, a retry pass (false) followed by the pay flow (true) gives one
        // post whose result reaches the holder.
        if (delivering.containsKey(orderId)) {
            // already on its way: its result goes to the holder too when asked for
            if (insightRefresh) {
                delivering.put(orderId, true);
            }
            return;
        }
        // Marked in flight before the early return below, so finishDelivery always has a mark to
        // read and clear.
        delivering.put(orderId, insightRefresh);
        // Without a payload there is no notify url. The delivery fails at once with 5007 and stays
        // undelivered for a later pass.
        if (null == payloadData) {
            finishDelivery(entry, 5007, "Purchase carries no developer payload.");
            return;
        }

        // Two async steps: fetch a token, then post with it. Each failure ends in finishDelivery
        // with 5007, so the order always leaves delivering.
        TokenApi.requestToken(new ApiCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, ResponseData data) {
                String token = data.getData();
                // An empty token counts as a failure even though the token call itself succeeded.
                if (StringUtils.isEmpty(token)) {
                    finishDelivery(entry, 5007, "Get token failed: " + data.getMsg());
                    return;
                }
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                params.put("order_no", payloadData.getOrder_no());
                params.put("product_id", payloadData.getProduct_id());
                params.put("purchase_data", originalJson);
                params.put("signature", signature);
                // The whole payload object goes along as JSON, besides the order and product ids
                // taken from it.
                params.put("payload", payloadData.toString());
                HttpClient.getInstance().post(payloadData.getNotify_url(), params, new ApiCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int statusCode, ResponseData data) {
                        // The server's code decides the outcome: only 200 marks the purchase
                        // delivered, and any other code, e.g. 500, becomes the failure code given
                        // to the holder.
                        finishDelivery(entry, data.getCode(), data.getMsg());
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        finishDelivery(entry, 5007, throwable.toString());
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                finishDelivery(entry, 5007, throwable.toString());
            }
        });
    }

    /**
     * @param code the server's code: 200 when delivered
     */
    private void finishDelivery(Entry<T> entry, int code, String message) {
        String orderId = entry.data.getOrderId();
        // Clears the in-flight mark in every case; Boolean.TRUE.equals turns a missing mark (null)
        // into false.
        boolean report = Boolean.TRUE.equals(delivering.remove(orderId));
        // A failed entry stays queued and undelivered, so notifyAllDeliveryDelay or the next init
        // retries it.
        if (code != 200) {
            LogUtils.d(LOG_TAG + "delivery failed: " + code + " " + message + " -> " + entry.data);
            if (report) {
                holder.onDeliveryResult(code, message, entry.data);
            }
            return;
        }
        LogUtils.d(LOG_TAG + "delivered: " + entry.data);
        // Delivered is saved before the consume is asked for, so a crash between the two does not
        // repost the purchase after restart.
        entry.delivered = true;
        // Consumed before delivery finished: the entry is complete and leaves the queue now.
        if (entry.consumed) {
            entries.remove(orderId);
        }
        writeToStorage();
        if (!entry.consumed) {
            holder.consumeItem(entry.data);
        }
        if (report) {
            // Success reaches the holder as 5001 with the server's message, not as 200.
            holder.onDeliveryResult(5001, message, entry.data);
        }
    }

    /**
     * The first RSPurchaseData seen for an order is the one kept. Nothing is written here; each
     * caller saves.
     */
    private Entry<T> add(RSPurchaseData<T> purchase) {
        Entry<T> entry = entries.get(purchase.getOrderId());
        if (entry == null) {
            entry = new Entry<>(purchase);
            entries.put(purchase.getOrderId(), entry);
        }
        return entry;
    }

    /**
     * A purchase with its two flags; it leaves the map once both are true.
     */
    private static class Entry<T> {
        final RSPurchaseData<T> data;
        boolean delivered;
        boolean consumed;

        Entry(RSPurchaseData<T> data) {
            this.data = data;
        }
    }
}
