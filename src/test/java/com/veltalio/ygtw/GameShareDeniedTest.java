/*
 * Refuses permissions after a successful init, calls jniShare and pumps for 1.5 seconds. Exactly
 * one outside intent may appear. GameShareTest's helpers must find no image picker and no share
 * result.
 */
package com.veltalio.ygtw;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** jniShare when the player refuses the storage permission. */
@RunWith(RobolectricTestRunner.class)
public class GameShareDeniedTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void aDeniedPermissionOpensNoPickerAndSharesNothing() {
        host.startGame();
        assertTrue(host.awaitGameLog("Do sdk init success."));

        host.grantPermissions = false;
        AppActivity.jniShare("{}");
        host.pump(1500);
        // The single outside intent is the permission request, since pickers() counts only
        // GET_CONTENT intents.
        assertEquals(1, host.outsideIntents.size());
        assertEquals(0, GameShareTest.pickers(host));
        assertFalse(GameShareTest.shared(host));
    }
}
