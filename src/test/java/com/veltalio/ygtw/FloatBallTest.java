/*
 * Drives the float ball after a guest login, using GameHost to move looper time, send touches and
 * find views by id name. loginAsGuest and openWindow are static so other test classes can reuse
 * them with their own host, and loginAsGuest must run first because the ball only appears once the
 * native login callback has come back. A fresh host with a started backend is built for each test,
 * and tearDown stops it again.
 */
package com.veltalio.ygtw;

import android.view.View;
import android.view.WindowManager;

import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.model.sp.SPHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The float ball after a guest login (screen 320x470 px): it collapses, is dragged and snaps to an
 * edge, follows the game and the account window, and dropped on its target opens the float menu.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatBallTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own host with the
     * backend already started.
     */
    private final GameHost host = new GameHost().startBackend();

    /** Logs a guest in straight away (autoLogin), so no login dialog comes between. */
    static void loginAsGuest(GameHost host) throws Exception {
        // The ini override goes into the assets before the game is built, so it is already in
        // place when the game starts.
        GameHost.autoGuestLogin();
        host.startGame();
        assertTrue(host.awaitGameLog("Do sdk init success."));
        // An empty JSON login request from the game side; success shows up as a line in the native
        // log.
        AppActivity.jniLogin("{}");
        assertTrue(host.awaitNative("native onLoginCallBack"));
        assertTrue(host.await(() -> host.find("rs_fl_logo_btn") != null));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static SPHelper prefs() {
        return CoreSdkManager.getInstance().getSpHelper();
    }

    /** Taps the expanded ball and waits for the account window. */
    static void openWindow(GameHost host) {
        host.drag(host.find("rs_fl_logo_btn"), 20, 250, 20, 250);
        assertTrue(host.await(() -> host.screen().startsWith("RSFloatWindowActivity/")));
    }

    @Test
    public void ballCollapsesSnapsToAnEdgeAndFollowsTheGameAndTheWindow() throws Exception {
        loginAsGuest(host);
        // advance jumps the looper clock 3 s without waiting, so the collapse timer fires at once
        // and the expanded id gives way to the left-collapsed one.
        host.advance(3000);
        assertNull(host.find("rs_fl_logo_btn"));
        View collapsed = host.find("rs_fl_logo_left_btn");
        assertNotNull(collapsed);

        // From the left edge to x 250, past the middle of the 320 px screen, so on release the
        // ball snaps to the right.
        host.drag(collapsed, 10, 235, 250, 120);
        // At the right edge the window x is 278 (320 - 42), and the same value is saved under
        // rs_float_ball_X so the ball can be shown there again.
        assertEquals(320 - 42, ((WindowManager.LayoutParams) collapsed.getRootView().getLayoutParams()).x);
        assertEquals(320 - 42, prefs().getInt("rs_float_ball_X", 0));
        host.advance(3000);
        assertNotNull(host.find("rs_fl_logo_right_btn"));

        // While the game is stopped the ball is hidden; it comes back expanded at the saved
        // right-edge x.
        host.leaveGame();
        assertNull(host.find("rs_fl_logo_right_btn"));
        host.returnToGame();
        View ball = host.find("rs_fl_logo_btn");
        assertNotNull(ball);
        assertEquals(320 - 42, ((WindowManager.LayoutParams) ball.getRootView().getLayoutParams()).x);

        // The same point twice is a tap, here at the ball's new right-edge place.
        host.drag(ball, 300, 120, 300, 120);
        assertTrue(host.await(() -> host.screen().startsWith("RSFloatWindowActivity/BindAccountFragment")));
        assertNull(host.find("rs_fl_logo_btn"));
        // Back finishes the window activity, and GameHost resumes the game under it, so the ball
        // shows again.
        host.back();
        assertTrue(host.screen().startsWith("AppActivity"));
        assertNotNull(host.find("rs_fl_logo_btn"));
    }
}
