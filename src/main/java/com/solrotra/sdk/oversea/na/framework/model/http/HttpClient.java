/*
 * Every request follows one path. A runnable posted to the main thread calls onStart and then
 * hands the network work to a pool of four threads. There each attempt opens a connection, sends
 * the form body or the query, and reads the status and body; only an IOException leads to another
 * attempt. The first body that parses as ResponseData goes to onSuccess whatever its status. An
 * unparseable body, or running out of attempts, goes to onFailure, also posted to the main thread.
 */
package com.solrotra.sdk.oversea.na.framework.model.http;

import android.os.Handler;
import android.os.Looper;

import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.framework.model.http.callback.ApiCallback;
import com.solrotra.sdk.oversea.na.framework.model.http.entity.ResponseData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests to the SDK server. Parameters go form-encoded (POST) or as the query (GET); the request
 * runs on a background thread and the {@link ApiCallback} is called on the main thread.
 */
public class HttpClient {

    /**
     * A stalled connect or read fails after 15 s, so with retries 2 each of the three attempts can
     * stall that long before onFailure.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 15000;

    private static volatile HttpClient instance;

    /**
     * At most four requests run at once; further ones wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Bound to the main looper, so every runnable posted through it runs on the UI thread,
     * whichever thread called request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private HttpClient() {
    }

    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * POST without retry.
     */
    public void post(String url, Map<String, String> params, ApiCallback callback) {
        post(0, url, params, callback);
    }

    /**
     * POST; a request that gets no answer is sent again up to {@code retries} times.
     */
    public void post(int retries, String url, Map<String, String> params, ApiCallback callback) {
        request("POST", retries, url, params, callback);
    }

    /**
     * GET with the params (may be null) as the query; retried like {@link #post(int, String, Map, ApiCallback)}.
     */
    public void getRequest(int retries, String url, Map<String, String> params, ApiCallback callback) {
        request("GET", retries, url, params, callback);
    }

    private void request(final String method, final int retries, final String url,
                         final Map<String, String> params, final ApiCallback callback) {
        final Runnable send = new Runnable() {
            @Override
            public void run() {
                // Encoded once, outside the loop, so every retry sends identical parameters.
                String query = encode(params);
                IOException lastError = null;
                // attempt runs from 0 up to and including retries: retries 2 gives three tries,
                // logged as attempts 1, 2 and 3.
                for (int attempt = 0; attempt <= retries; attempt++) {
                    int status;
                    String body;
                    try {
                        HttpURLConnection connection = open(method, url, query);
                        try {
                            status = connection.getResponseCode();
                            // For error statuses getInputStream throws, so 4xx and 5xx bodies are
                            // read from the error stream instead; that stream may be null, which
                            // gives an empty body.
                            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                            body = in == null ? "" : read(in);
                        } finally {
                            connection.disconnect();
                        }
                    } catch (IOException e) {
                        // Only IOExceptions land here (timeouts, refused connections, malformed
                        // urls, failed reads). The loop moves on to the next attempt and keeps the
                        // last error for onFailure.
                        LogUtils.d(String.format("%s %s failed (attempt %d): %s", method, url, attempt + 1, e));
                        lastError = e;
                        continue;
                    }
                    LogUtils.d(String.format("%s %s -> %d %s", method, url, status, body));
                    final ResponseData data;
                    // A parse failure is not retried, because the server did answer. An empty
                    // body, e.g. a 500 with no error stream, fails here because it is not a JSON
                    // object.
                    try {
                        data = ResponseData.parse(body);
                    } catch (RuntimeException e) {
                        deliverFailure(callback, new IOException("Unexpected answer " + status + ": " + body, e));
                        return;
                    }
                    final int statusCode = status;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // onSuccess also receives 4xx and 5xx answers whose body parses, so
                            // callers must check statusCode as well as data.getCode().
                            callback.onSuccess(statusCode, data);
                        }
                    });
                    // Ends the runnable at the first parsed answer, skipping the remaining
                    // attempts and the failure call below.
                    return;
                }
                // Reached only when every attempt threw an IOException; the last of them is passed
                // on.
                deliverFailure(callback, lastError);
            }
        };
        // onStart runs on the main thread, then the request is sent
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
                // The request is queued only after onStart returns, so onStart always runs before
                // any network work; if onStart throws, the request is never sent.
                executor.execute(send);
            }
        });
    }

    private HttpURLConnection open(String method, String url, String query) throws IOException {
        boolean get = "GET".equals(method);
        String target = get && !query.isEmpty() ? url + (url.contains("?") ? "&" : "?") + query : url;
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        if (!get) {
            // The POST body is the same encoded string; URL encoding leaves only ASCII, so its
            // UTF-8 byte count equals its length.
            byte[] bytes = query.getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Must be set before getOutputStream; it sends a Content-Length and streams the body
            // without buffering it.
            connection.setFixedLengthStreamingMode(bytes.length);
            // The body is written here, before getResponseCode, and a write failure throws
            // IOException into the retry loop.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
        }
        return connection;
    }

    /**
     * key=value pairs, URL-encoded in UTF-8 and joined with "&"; a null value is sent empty.
     */
    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            // Pairs follow the map's iteration order. Keys and values are both encoded: {"name":"a
            // b"} gives "name=a+b".
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // every Java runtime has UTF-8
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Always decoded as UTF-8, whatever charset the server declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Both failure paths come through here, so onFailure runs on the main thread just as onSuccess
     * does.
     */
    private void deliverFailure(final ApiCallback callback, final Throwable error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(error);
            }
        });
    }
}
