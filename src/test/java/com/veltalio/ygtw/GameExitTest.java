/*
 * Checks the two ways out once the SDK has finished init: jniExitGame shows a dialog whose texts
 * come from the init data, and the Back key goes to the native side instead of finishing.
 * Confirming logs the exit result with code 1003 and finishes the activity, while cancelling
 * closes the dialog and logs nothing. setUp waits for the init log line so that every test starts
 * from an initialized SDK.
 */
package com.veltalio.ygtw;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** jniExitGame's exit dialog, and the Back key. */
@RunWith(RobolectricTestRunner.class)
public class GameExitTest {
    private final GameHost host = new GameHost().startBackend();

    @Before
    public void setUp() {
        host.startGame();
        assertTrue(host.awaitGameLog("Do sdk init success."));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void theExitDialogShowsTheInitDataTextAndConfirmingExits() {
        AppActivity.jniExitGame("{}");
        // Lets the dialog window appear before its views are looked up.
        host.pump(300);
        assertEquals("Exit game", ((TextView) host.find("rs_ld_title_tv")).getText().toString());
        assertEquals("Do you want to leave the game?", ((TextView) host.find("rs_ld_content_tv")).getText().toString());

        assertTrue(host.tap("rs_ld_confirm_btn"));
        assertTrue(host.awaitGameLog("Do sdk exit game success. ==> RastarResult{code=1003"));
        assertTrue(host.game().get().isFinishing());
    }

    @Test
    public void cancellingKeepsTheGame() {
        AppActivity.jniExitGame("{}");
        host.pump(300);
        assertTrue(host.tap("rs_ld_cancel_btn"));
        // The extra 500 ms gives the dialog time to go; find only searches shown windows, so its
        // title is then missing.
        host.pump(500);
        assertNull(host.find("rs_ld_title_tv"));
        assertFalse(host.game().get().isFinishing());
        assertFalse(host.gameLog().toString().contains("exit game success"));
    }

    @Test
    public void backGoesToTheNativeSideAndTheGameStays() {
        // GameHost sends KEYCODE_BACK to AppActivity's onKeyDown; the native log then shows the
        // key callback with 100.
        host.back();
        assertTrue(host.awaitNative("native onKeyBackDownCallBack: 100"));
        assertFalse(host.game().get().isFinishing());
    }
}
