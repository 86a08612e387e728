/*
 * Covers two init refusals with the backend running. A config naming sdk_version 2.1.4 makes init
 * report failure and never success. A game init permission that the host refuses makes the SDK
 * report an exit and finish the game's activity.
 */
package com.veltalio.ygtw;

import android.Manifest;

import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.permission.RSPermissionWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Init stops on a config of another SDK version, and the game exits when an init permission is denied. */
@RunWith(RobolectricTestRunner.class)
public class InitRefusedTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void configOfAnotherSdkVersionFailsInit() throws Exception {
        // Replaced before startGame so the game reads it at start. The other keys point at the
        // local backend on port 18088.
        GameHost.overrideAsset("rsdk/rastar_na_config.ini",
                "sdk_version=2.1.4\napp_id=10001\ncch_id=1\nmd_id=1\napi_host=http://127.0.0.1:18088\n");
        host.startGame();

        assertTrue(host.awaitGameLog("Do sdk init fail."));
        assertFalse(host.gameLog().toString().contains("Do sdk init success."));
    }

    @Test
    public void deniedInitPermissionExitsTheGame() {
        host.grantPermissions = false;
        // Registered before the game starts, while grantPermissions is already false, so this
        // permission is refused.
        CoreSdkManager.getInstance().addGameInitPermissions(new RSPermissionWrapper(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, "Storage", "Saves the account", true));
        AppActivity game = host.startGame();

        assertTrue(host.awaitGameLog("Do sdk exit game success."));
        assertTrue(game.isFinishing());
    }
}
