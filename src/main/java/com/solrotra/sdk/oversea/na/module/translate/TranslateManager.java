/*
 * Posts translate, detect and supported-language requests to the backend, each carrying the key
 * that init stored in this singleton, and turns every answer into a RastarResult. init must come
 * before the first request, because keyParams reads the key at call time and an earlier request
 * goes out with no key set. The three public calls share keyParams for the key and request for the
 * posting and the answer mapping.
 */
package com.solrotra.sdk.oversea.na.module.translate;

import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.api.RastarResult;
import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;
import com.solrotra.sdk.oversea.na.framework.model.http.HttpClient;
import com.solrotra.sdk.oversea.na.framework.model.http.callback.ApiCallback;
import com.solrotra.sdk.oversea.na.framework.model.http.entity.ResponseData;

import java.util.HashMap;

/**
 * Text translation through the backend's translation service, with the key from the init data.
 * Each call answers once: 200 with the service's data, 400 with its message or the error.
 */
public class TranslateManager {

    private static TranslateManager instance;

    /**
     * Set by init and read by every request; a later init changes it only for the requests made
     * after it.
     */
    private String translationKey;

    private TranslateManager() {
    }

    public static synchronized TranslateManager getInstance() {
        if (instance == null) {
            instance = new TranslateManager();
        }
        return instance;
    }

    /**
     * @param key the decoded translation_key of the init data
     */
    public void init(String key) {
        this.translationKey = key;
    }

    /**
     * Answers the translated text. sourceLang may be empty to let the service detect it.
     */
    public void translateText(String text, String targetLang, String sourceLang, RastarCallback callback) {
        HashMap<String, String> params = keyParams();
        params.put("text", text);
        params.put("target", targetLang);
        params.put("source", sourceLang);
        request(ApiEndpoints.TRANSLATE, params, callback);
    }

    /**
     * Answers the language code of the text.
     */
    public void detectTextLanguage(String text, RastarCallback callback) {
        HashMap<String, String> params = keyParams();
        params.put("text", text);
        request(ApiEndpoints.DETECT_LANGUAGE, params, callback);
    }

    /**
     * Answers the JSON array of the language codes the service translates.
     */
    public void getSupportedLanguage(RastarCallback callback) {
        request(ApiEndpoints.SUPPORTED_LANGUAGES, keyParams(), callback);
    }

    /**
     * A new map on each call, so the params one request adds never reach another.
     */
    private HashMap<String, String> keyParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("key", translationKey);
        return params;
    }

    private void request(final String url, HashMap<String, String> params, final RastarCallback callback) {
        HttpClient.getInstance().post(url, params, new ApiCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, ResponseData responseData) {
                // With a null callback the request still goes out, but its answer is ignored.
                if (callback == null) {
                    return;
                }
                // Any server code other than 200 becomes 400 with the server's message, so callers
                // only ever see 200 or 400; for example, a server 401 reaches the game as 400.
                if (responseData.getCode() == 200) {
                    callback.onResult(new RastarResult(200, responseData.getData(), "success"));
                } else {
                    callback.onResult(new RastarResult(400, null, responseData.getMsg()));
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // Transport failures are logged with the url and also answered as 400, with the
                // exception text as the message.
                LogUtils.d("translate request " + url + " failed -> " + e.toString());
                if (callback != null) {
                    callback.onResult(new RastarResult(400, null, e.toString()));
                }
            }
        });
    }
}
