/*
 * Plain data for one float menu item, filled by Gson from server JSON or built locally with only a
 * title. Fields keep the JSON's snake_case names, since Gson matches fields by name, and the
 * getters expose them in camelCase.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.entity;

/**
 * One float menu entry. Server items carry a key ("gift_display", "kefu_display" or a custom
 * one), a page url and icon urls; the local Account and More entries carry only a title.
 */
public class FloatItemData {

    private String key;

    private String title;

    private String url;

    private String icon_url;

    private String selected_icon_url;

    /**
     * Used by Gson.
     */
    public FloatItemData() {
    }

    /**
     * Local entries leave key, url and both icon urls null.
     */
    public FloatItemData(String title) {
        this.title = title;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getIconUrl() {
        return icon_url;
    }

    public String getSelectedIconUrl() {
        return selected_icon_url;
    }
}
