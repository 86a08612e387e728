/*
 * Waits for a successful init, then calls the game's local push entry with empty JSON. It reads
 * back the single notification that Robolectric's notification manager recorded and checks its
 * text. It also checks that its small icon is the drawable found by the name
 * rastar_sdk_notification_icon.
 */
package com.veltalio.ygtw;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** jniLocalPush: a local notification through the LIVEOPS push module, styled at init. */
@RunWith(RobolectricTestRunner.class)
public class GamePushTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void aLocalPushShowsTheGamesTextWithTheIconSetAtInit() {
        host.startGame();
        assertTrue(host.awaitGameLog("Do sdk init success."));

        // The argument is an empty JSON object, so the expected text below cannot come from this
        // call's data.
        AppActivity.jniLocalPush("{}");
        Application app = RuntimeEnvironment.getApplication();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        Notification push = shown.get(0);
        assertEquals("本地推送test收到", push.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getIdentifier answers 0 when no such resource exists. The non-zero check stops the final
        // equality from passing with two zeros.
        int icon = app.getResources().getIdentifier("rastar_sdk_notification_icon", "drawable", app.getPackageName());
        assertTrue(icon != 0);
        assertEquals(icon, push.getSmallIcon().getResId());
    }
}
