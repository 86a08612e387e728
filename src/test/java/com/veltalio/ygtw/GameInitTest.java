/*
 * Starts the local backend, then the game, and checks that init took its data from the backend's
 * answer. The translation key is not empty, whereas the default init data has an empty one. The
 * agreement URL points at port 18088, there are three float items, and at least one device report
 * was collected.
 */
package com.veltalio.ygtw;

import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The game starts and the SDK initialises against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameInitTest {
    private final GameHost host = new GameHost();

    @After
    public void tearDown() {
        // JUnit runs this after every test, passing or failing, so the host is stopped even when
        // an assertion throws.
        host.stop();
    }

    @Test
    public void sdkInitialisesWithTheBackendsInitData() {
        host.startBackend();
        host.startGame();

        assertTrue(host.awaitGameLog("Do sdk init success."));
        assertFalse(CoreSdkManager.getInstance().sdkInfo.initData.getTranslation_key().isEmpty());
        assertEquals("http://127.0.0.1:18088/web/agreement", ApiEndpoints.userAgreementUrl);
        assertEquals(3, CoreSdkManager.getInstance().floatItems.size());
        assertTrue(host.backend.collected("/api/collect/device").size() > 0);
    }
}
