/*
 * Keeps one process-wide pay-funnel session that buffers its events until flush and then sends
 * each through TrackManager, logging it first. start must come first: record drops anything raised
 * while no session is open, and flush does nothing then. stop discards the buffer and clears both
 * flags, so a later start opens a fresh session that buffers again.
 */
package com.solrotra.sdk.oversea.na.module.pay.analyze;

import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.track.TrackManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pay-funnel analytics of one SDK session: it reports to the collect server that a session able to
 * pay started, and each login of a user who can then pay. Events raised before the SDK finished
 * its init are held until flush(), since the collect requests need the init data; stop() ends the
 * session.
 */
public class PayAnalyzer {

    private static final String LOG_TAG = "PayAnalyzer : ";
    private static final String EVENT_SESSION_START = "pay_session_start";
    private static final String EVENT_USER_LOGIN = "pay_user_login";
    private static PayAnalyzer instance;

    private boolean started = false;
    private boolean flushed = false;
    /**
     * Events in the order raised, waiting for flush; only filled while started and not yet
     * flushed.
     */
    private final List<String> pendingEvents = new ArrayList<>();

    private PayAnalyzer() {
    }

    public static PayAnalyzer getInstance() {
        synchronized (PayAnalyzer.class) {
            if (null == instance) {
                instance = new PayAnalyzer();
            }
            return instance;
        }
    }

    /**
     * Opens the session; its events are held until flush().
     */
    public synchronized void start() {
        started = true;
        // Clearing flushed here makes a restarted session buffer again, even when the previous one
        // was flushed and never stopped.
        flushed = false;
        pendingEvents.clear();
        // Example: start queues pay_session_start; a login then queues pay_user_login; flush sends
        // both in that order, and a second login is sent at once.
        record(EVENT_SESSION_START);
    }

    public synchronized void onUserLogin() {
        record(EVENT_USER_LOGIN);
    }

    /**
     * Sends the held events; later events are sent at once.
     */
    public synchronized void flush() {
        if (!started) {
            return;
        }
        flushed = true;
        for (String event : pendingEvents) {
            send(event);
        }
        pendingEvents.clear();
    }

    /**
     * Ends the session; events not yet sent are dropped.
     */
    public synchronized void stop() {
        started = false;
        flushed = false;
        pendingEvents.clear();
    }

    private void record(String event) {
        if (!started) {
            return;
        }
        if (flushed) {
            send(event);
        } else {
            pendingEvents.add(event);
        }
    }

    private void send(String event) {
        LogUtils.d(LOG_TAG + "track " + event);
        TrackManager.getInstance().trackEvent(event, null);
    }
}
