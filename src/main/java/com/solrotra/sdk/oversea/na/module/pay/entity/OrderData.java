/*
 * Holds the create-order answer as Gson fills it; the field names match the JSON keys, so renaming
 * a field breaks parsing unless an annotation maps it. Only getters exist, and each may return
 * null when the backend leaves its key out.
 */
package com.solrotra.sdk.oversea.na.module.pay.entity;

import java.util.Map;

/**
 * The order the backend answers on create-order (Gson entity).
 */
public class OrderData {

    private String r_order_no;

    /**
     * Empty for store billing, or the encoded {"id":..,"rs_url":..} naming a web pay page.
     */
    private String device;

    /**
     * Query parameters for the web pay page; SdkPayManager adds to it.
     */
    private Map<String, String> trade_data;

    /**
     * Null when the answer has no cch_data object; callers must check before reading its urls.
     */
    private CchData cch_data;

    public String getR_order_no() {
        return r_order_no;
    }

    public String getDevice() {
        return device;
    }

    public Map<String, String> getTrade_data() {
        return trade_data;
    }

    public CchData getCch_data() {
        return cch_data;
    }

    /**
     * The store product and the backend urls that deliver and check the order.
     */
    public static class CchData {

        private String product_id;

        private String notify_url;

        private String check_bills_url;

        public String getProduct_id() {
            return product_id;
        }

        public String getNotify_url() {
            return notify_url;
        }

        public String getCheck_bills_url() {
            return check_bills_url;
        }
    }
}
