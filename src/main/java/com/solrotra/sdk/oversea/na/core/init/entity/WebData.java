/*
 * Read-only target for the web part of the init data, with field names that match the JSON keys.
 * ApiEndpoints.applyInitData copies the two agreement urls out of it. float_items is null when the
 * data has no such list.
 */
package com.solrotra.sdk.oversea.na.core.init.entity;

import com.solrotra.sdk.oversea.na.module.floatwindow.entity.FloatItemData;

import java.util.List;

/**
 * The web part of the init data: agreement pages and the float menu items.
 */
public class WebData {

    private String user_agreement;

    private String privacy_policy;

    private List<FloatItemData> float_items;

    public String getUser_agreement() {
        return user_agreement;
    }

    public String getPrivacy_policy() {
        return privacy_policy;
    }

    public List<FloatItemData> getFloat_items() {
        return float_items;
    }
}
