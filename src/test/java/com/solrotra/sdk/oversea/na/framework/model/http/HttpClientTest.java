/*
 * Exercises HttpClient against a local backend server started once for the class on port 18088,
 * with ApiEndpoints pointed at it. Each call hands an ApiRecorder as the callback and blocks on
 * await() until it has finished. The assertions then read the events the recorder kept in order,
 * the thread they ran on, the status and the parsed body or failure. The transport cases bind
 * their own sockets, so they never touch the shared backend.
 */
package com.solrotra.sdk.oversea.na.framework.model.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stub.backend.SdkBackendServer;

/**
 * HttpClient against the backend stand-in: answers, refusals and transport errors.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    /**
     * Static so that one server serves every test in the class; it is created and started before
     * any test and stopped after the last.
     */
    private static SdkBackendServer backend;

    @BeforeClass
    public static void startBackend() {
        backend = new SdkBackendServer(18088);
        backend.start();
        // The host must name the same port the server was built with, or every ApiEndpoints
        // constant would point at nothing.
        ApiEndpoints.setApiHost("http://127.0.0.1:18088");
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void answerReachesOnSuccessOnTheMainLooper() throws Exception {
        ApiRecorder token = new ApiRecorder();
        HttpClient.getInstance().post(ApiEndpoints.TOKEN, new HashMap<String, String>(), token);
        token.await();
        // A successful call yields exactly two callbacks, start then success, with no failure in
        // between.
        assertEquals(Arrays.asList("start", "success"), token.events);
        assertTrue(token.allOnMainThread);
        assertEquals(200, token.statusCode);
        assertEquals(200, token.data.getCode());
        assertFalse(token.data.getData().isEmpty());

        // GET with no params; a numeric data value is kept as its text
        ApiRecorder time = new ApiRecorder();
        long before = System.currentTimeMillis();
        // The leading int is a retry count, as the hang-up case below shows: 2 there gives three
        // connections.
        HttpClient.getInstance().getRequest(3, ApiEndpoints.SERVER_TIME, null, time);
        time.await();
        assertEquals(200, time.data.getCode());
        // The server's time is read after the request began, so it can never be earlier than
        // before.
        assertTrue(Long.parseLong(time.data.getData()) >= before);
    }

    @Test
    public void refusedTokenGivesTheBodysErrorCode() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("token", "not-issued-by-the-server");
        params.put("android_id", "a1b2c3");
        ApiRecorder guest = new ApiRecorder();
        HttpClient.getInstance().post(ApiEndpoints.GUEST_LOGIN, params, guest);
        guest.await();
        // An HTTP 200 whose body carries code 401 still ends in success; the refusal lives only in
        // the body, so failure stays null.
        assertEquals(Arrays.asList("start", "success"), guest.events);
        assertEquals(200, guest.statusCode);
        assertEquals(401, guest.data.getCode());
        assertEquals("invalid token", guest.data.getMsg());
        assertNull(guest.failure);
        assertTrue(guest.data.toString().contains("\"code\":401"));
    }

    @Test
    public void transportErrorsGiveOnFailureAfterTheRetries() throws Exception {
        // nothing listens: connection refused
        int closedPort;
        // Binding port 0 takes a free port, and closing it at once leaves that port with no
        // listener, so the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ApiRecorder refused = new ApiRecorder();
        HttpClient.getInstance().post(2, "http://127.0.0.1:" + closedPort + "/api/token",
                Collections.<String, String>emptyMap(), refused);
        refused.await();
        assertEquals(Arrays.asList("start", "failure"), refused.events);
        assertTrue(refused.failure instanceof ConnectException);

        // a peer that hangs up without answering: first try plus 2 retries
        final AtomicInteger attempts = new AtomicInteger();
        // Counts connections: every accepted socket is closed at once without a byte of response,
        // which the client sees as an IOException.
        final ServerSocket hangUp = new ServerSocket(0);
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Loops until accept throws, which happens once the server socket is closed
                    // after the request has finished.
                    while (true) {
                        Socket s = hangUp.accept();
                        attempts.incrementAndGet();
                        s.close();
                    }
                } catch (IOException closed) {
                    // the test closed the socket
                }
            }
        });
        acceptor.start();
        ApiRecorder noAnswer = new ApiRecorder();
        HttpClient.getInstance().post(2, "http://127.0.0.1:" + hangUp.getLocalPort() + "/api/token",
                Collections.<String, String>emptyMap(), noAnswer);
        noAnswer.await();
        // Closed only after await, so all retries have already connected by the time the acceptor
        // thread ends.
        hangUp.close();
        assertEquals(Arrays.asList("start", "failure"), noAnswer.events);
        assertTrue(noAnswer.failure instanceof IOException);
        // One first try plus two retries gives 3.
        assertEquals(3, attempts.get());
    }
}
