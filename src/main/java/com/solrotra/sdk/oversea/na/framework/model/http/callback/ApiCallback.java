package com.solrotra.sdk.oversea.na.framework.model.http.callback;

import com.solrotra.sdk.oversea.na.framework.model.http.entity.ResponseData;

/**
 * Callback of an {@link com.solrotra.sdk.oversea.na.framework.model.http.HttpClient} request,
 * called on the main thread.
 */
public interface ApiCallback {

    /** Before the request is sent. */
    void onStart();

    /**
     * The server answered with a body that parses.
     *
     * @param statusCode the HTTP status
     * @param data       the body: code, msg, data
     */
    void onSuccess(int statusCode, ResponseData data);

    /** No answer (after the retries), or an answer that doesn't parse. */
    void onFailure(Throwable throwable);
}
