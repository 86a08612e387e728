/*
 * Shares twice after init. First the picker is cancelled and nothing is shared. Then a content URI
 * is picked, and the share succeeds with native callback 1, result code 3001 as the last game log
 * line, and the success toast. pickers and shared are static so GameShareDeniedTest can count the
 * same way.
 */
package com.veltalio.ygtw;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** jniShare: the storage permission, the image picker, then the share to FACEBOOK. */
@RunWith(RobolectricTestRunner.class)
public class GameShareTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void aPickedImageIsSharedToFacebookAndACancelledPickerSharesNothing() {
        host.startGame();
        assertTrue(host.awaitGameLog("Do sdk init success."));

        AppActivity.jniShare("{}");
        assertTrue(host.await(() -> pickers(host) == 1));
        // Answering the picker with null is the user's cancel.
        host.pick(null);
        host.pump(1000);
        assertFalse(shared(host));

        AppActivity.jniShare("{}");
        // Waiting for two pickers, not one, proves the second share opened a picker of its own.
        assertTrue(host.await(() -> pickers(host) == 2));
        Intent picker = host.outsideIntents.get(host.outsideIntents.size() - 1);
        assertEquals("image/*", picker.getType());
        host.pick(Uri.parse("content://media/external/images/media/7"));
        assertTrue(host.awaitNative("native onShareCallBack: 1"));
        assertTrue(host.gameLog().get(host.gameLog().size() - 1)
                .startsWith("share success. ==> RastarResult{code=3001"));
        assertTrue(host.toasts().contains("分享成功"));
    }

    /** How many times the game opened the image picker (the permission prompt is an outside intent too). */
    static int pickers(GameHost host) {
        int count = 0;
        for (Intent intent : host.outsideIntents) {
            if (Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    static boolean shared(GameHost host) {
        for (String line : host.gameLog()) {
            // Any game log line starting with "share " counts, success or failure alike.
            if (line.startsWith("share ")) {
                return true;
            }
        }
        // As a second sign, any onShareCallBack line on the native side also counts as shared.
        return host.nativeLines().toString().contains("onShareCallBack");
    }
}
