/*
 * Gson entity filled through setters and read by the delivery queue. order_no, product_id and
 * notify_url feed the POST, and toString sends the whole object as the "payload" field. Field
 * names are the JSON keys, and Gson's defaults leave null fields out.
 */
package com.solrotra.sdk.oversea.na.pay.entry;

import com.google.gson.Gson;

/**
 * The developer payload a store purchase carries: who bought which order, and where it is
 * delivered (Gson entity; toString is its JSON).
 */
public class RSPayloadData {

    private String uid;
    private String order_no;
    /**
     * Kept as text, so the amount goes into the JSON exactly as it was set.
     */
    private String order_amt;
    private String product_id;
    private String product_name;
    /**
     * The url RSPurchaseDeliveryQueue posts the delivery to; without it no delivery can be made.
     */
    private String notify_url;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setOrder_no(String order_no) {
        this.order_no = order_no;
    }

    public String getOrder_no() {
        return order_no;
    }

    public void setOrder_amt(String order_amt) {
        this.order_amt = order_amt;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public void setNotify_url(String notify_url) {
        this.notify_url = notify_url;
    }

    public String getNotify_url() {
        return notify_url;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
