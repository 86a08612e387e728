/*
 * Field names follow the JSON keys in snake_case, which is why the getters carry underscores. Only
 * api and web can be replaced after parsing; the other fields are fixed when the object is parsed.
 * A copy that never saw them holds null for translation_key and 0 for is_test_device and
 * local_timestamp.
 */
package com.solrotra.sdk.oversea.na.core.init.entity;

/**
 * Init data sent by the backend's init call (Gson entity). Only api and web are cached by
 * InitManager, so a cached copy carries no translation key or test flag.
 */
public class InitData {

    private String translation_key;

    private int is_test_device;

    /**
     * Server time in epoch milliseconds.
     */
    private long local_timestamp;

    private ApiData api;

    private WebData web;

    public String getTranslation_key() {
        return translation_key;
    }

    public int getIs_test_device() {
        return is_test_device;
    }

    public long getLocal_timestamp() {
        return local_timestamp;
    }

    public ApiData getApi() {
        return api;
    }

    public void setApi(ApiData api) {
        this.api = api;
    }

    public WebData getWeb() {
        return web;
    }

    public void setWeb(WebData web) {
        this.web = web;
    }
}
