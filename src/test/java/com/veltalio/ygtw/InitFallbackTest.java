/*
 * Writes init data into the SDK config preferences and then starts a game with no backend. The
 * float items must come from that cached JSON: one item titled "Cached gift", where the default
 * file gives "Gift".
 */
package com.veltalio.ygtw;

import android.content.Context;

import com.solrotra.sdk.oversea.na.core.CoreSdkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** With the backend down, init answers 1001 from the cached init data, else from the default file. */
@RunWith(RobolectricTestRunner.class)
public class InitFallbackTest {

    @Test
    public void cachedInitDataServesWhenTheBackendIsDown() {
        // The cached JSON has an empty init_api and a single gift_display float item. commit
        // writes it before returning, so it is in place when startGame runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("rs_sdk_config", Context.MODE_PRIVATE).edit()
                .putString("sdk_cached_init_data", "{\"api\":{\"init_api\":\"\"},\"web\":{\"user_agreement\":"
                        + "\"http://127.0.0.1:18088/web/agreement\",\"float_items\":[{\"key\":\"gift_display\","
                        + "\"title\":\"Cached gift\",\"url\":\"http://127.0.0.1:18088/web/gift\"}]}}")
                .commit();
        GameHost host = new GameHost();
        host.startGame();

        assertTrue(host.awaitGameLog("Do sdk init success."));
        assertEquals(1, CoreSdkManager.getInstance().floatItems.size());
        assertEquals("Cached gift", CoreSdkManager.getInstance().floatItems.get(0).getTitle());
    }
}
