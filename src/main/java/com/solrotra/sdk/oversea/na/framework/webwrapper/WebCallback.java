/*
 * A listener the web view handlers call as a page starts, makes progress, redirects, finishes or
 * fails.
 */
package com.solrotra.sdk.oversea.na.framework.webwrapper;

/**
 * Page events of an SDK web view.
 */
public interface WebCallback {

    void loadStart(String url);

    /**
     * @param progress 0..100
     */
    void loading(int progress);

    void shouldOverrideUrlLoading(String url);

    void loadFinish(String url);

    void loadError(String url, String errorMessage);
}
