/*
 * Drags the float ball with touch events on a 320x470 px screen and checks where it settles and
 * what its drop target does. Released off the target, the ball snaps to the nearer edge and its
 * position is saved in shared preferences. Released on the target, the ball and target vanish and
 * the float menu opens. Cancel brings the ball back to the saved side and height, while Hide keeps
 * it hidden.
 */
package com.veltalio.ygtw;

import android.view.View;
import android.widget.TextView;

import com.solrotra.sdk.oversea.na.core.CoreSdkManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The ball's drop target (100x100 dp, centred, 50 dp above the bottom: x 110-210, y 320-420 on
 * 320x470 px) and the float menu it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatBallMenuTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void ballDroppedOnTheTargetOpensTheMenuWhoseChoicesHideOrRestoreIt() throws Exception {
        FloatBallTest.loginAsGuest(host);
        View ball = host.find("rs_fl_logo_btn");
        // released on the left half, away from the target: back to the left edge
        host.drag(ball, 20, 250, 100, 120);
        assertEquals(0, CoreSdkManager.getInstance().getSpHelper().getInt("rs_float_ball_X", -1));

        host.touch(ball, ACTION_DOWN, 20, 250);
        host.touch(ball, ACTION_MOVE, 60, 300);
        // The target appears as soon as the ball starts to move, before it is over the target.
        assertNotNull(host.find("rs_fl_target_img"));
        // (160, 370) falls inside the target, x 110-210 and y 320-420, so the label changes to its
        // release text.
        host.touch(ball, ACTION_MOVE, 160, 370);
        assertEquals("Release to hide", ((TextView) host.find("rs_fl_target_tv")).getText().toString());
        host.touch(ball, ACTION_UP, 160, 370);
        // Releasing on the target removes both the target and the ball and opens the menu.
        assertNull(host.find("rs_fl_target_img"));
        assertNull(host.find("rs_fl_logo_btn"));

        // Cancel: the ball comes back at the height and on the side where the drag began
        assertTrue(host.tap("rs_fm_cancel_btn"));
        // Gives the menu's closing animation 400 ms before checking the views.
        host.advance(400);
        assertNull(host.find("rs_fm_cancel_btn"));
        assertNotNull(host.find("rs_fl_logo_btn"));
        assertEquals(0, CoreSdkManager.getInstance().getSpHelper().getInt("rs_float_ball_X", -1));
        // The saved height is the y where the drag began, 250, not where the ball was dropped.
        assertEquals(250, CoreSdkManager.getInstance().getSpHelper().getInt("rs_float_ball_y", -1));

        // Hide: the ball stays hidden
        host.drag(host.find("rs_fl_logo_btn"), 20, 250, 160, 370);
        assertTrue(host.tap("rs_fm_hide_btn"));
        host.advance(400);
        assertNull(host.find("rs_fm_hide_btn"));
        assertNull(host.find("rs_fl_logo_btn"));
    }
}
