/*
 * Starts the game without a backend and with nothing cached. Init must still succeed from the
 * default init data file, with an empty translation key and "Gift" as the first float item.
 */
package com.veltalio.ygtw;

import com.solrotra.sdk.oversea.na.core.CoreSdkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** With the backend down and nothing cached, init answers 1001 from the default init data file. */
@RunWith(RobolectricTestRunner.class)
public class InitDefaultDataTest {

    @Test
    public void defaultInitDataServesWhenNothingIsCached() {
        // No startBackend call, so the game finds no backend to answer its init.
        GameHost host = new GameHost();
        host.startGame();

        assertTrue(host.awaitGameLog("Do sdk init success."));
        assertEquals("", CoreSdkManager.getInstance().sdkInfo.initData.getTranslation_key());
        assertEquals("Gift", CoreSdkManager.getInstance().floatItems.get(0).getTitle());
    }
}
