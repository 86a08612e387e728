/*
 * Test double for ApiCallback: each callback appends its name to events and folds a main-thread
 * check into allOnMainThread, and success and failure store what they got. await pumps the paused
 * main looper until a result arrives or time runs out, so callbacks posted to the main thread get
 * to run.
 */
package com.solrotra.sdk.oversea.na.framework.model.http;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solrotra.sdk.oversea.na.framework.model.http.callback.ApiCallback;
import com.solrotra.sdk.oversea.na.framework.model.http.entity.ResponseData;

import java.util.ArrayList;
import java.util.List;

/**
 * Records what an {@link ApiCallback} receives and on which thread; {@link #await()} runs the
 * paused main looper until the request ends (10 s at most).
 */
class ApiRecorder implements ApiCallback {

    final List<String> events = new ArrayList<>();
    boolean allOnMainThread = true;
    int statusCode;
    ResponseData data;
    Throwable failure;

    @Override
    public void onStart() {
        record("start");
    }

    @Override
    public void onSuccess(int statusCode, ResponseData data) {
        record("success");
        this.statusCode = statusCode;
        this.data = data;
    }

    @Override
    public void onFailure(Throwable throwable) {
        record("failure");
        this.failure = throwable;
    }

    private void record(String event) {
        // &= keeps false once any callback ran off the main thread.
        allOnMainThread &= Looper.myLooper() == Looper.getMainLooper();
        events.add(event);
    }

    ApiRecorder await() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Stops at the first stored result; a success with null data keeps it waiting until the
        // deadline.
        while (data == null && failure == null && System.currentTimeMillis() < end) {
            // Runs the tasks queued on the paused main looper; without this, main-thread callbacks
            // would never arrive.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets background request threads progress between pumps.
            Thread.sleep(10);
        }
        // Returns on timeout too, so the caller must check data and failure.
        return this;
    }
}
