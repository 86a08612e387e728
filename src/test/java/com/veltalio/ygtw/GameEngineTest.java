/*
 * Covers three engine-facing paths once SDK init has finished: the multi-touch switch, lifecycle
 * forwarding to channel modules, and the translation calls. setUp ships a channel module config
 * that names the nested Core class as a CORE module, so the lifecycle calls the SDK forwards end
 * up in Core.calls. That list is static because the SDK, not the test, creates the module
 * instance, and it is synchronized so it can take additions from any thread. Translation answers
 * come through one shared callback; each is awaited by list size and then checked in the order the
 * calls were made.
 */
package com.veltalio.ygtw;

import android.app.Activity;
import android.content.Intent;

import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.api.RastarResult;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.core.RSAbsCore;
import com.solrotra.sdk.oversea.na.core.init.entity.SDKChannelConfig;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Multi-touch, lifecycle forwarding to the SDK's channel modules, and translation. */
@RunWith(RobolectricTestRunner.class)
public class GameEngineTest {
    private final GameHost host = new GameHost().startBackend();

    /** A CORE channel module keeping the lifecycle calls it receives. */
    public static class Core extends RSAbsCore {
        /**
         * Static because the test never holds the module instance; it is cleared before each game
         * starts and again before the lifecycle is driven.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void init(Activity activity, String appKey, RastarCallback callback) {
            // Records every call by a short name; the expected list in the lifecycle test is built
            // from these same names.
            calls.add("init");
        }

        @Override
        public void onStart() {
            calls.add("start");
        }

        @Override
        public void onRestart() {
            calls.add("restart");
        }

        @Override
        public void onResume() {
            calls.add("resume");
        }

        @Override
        public void onPause() {
            calls.add("pause");
        }

        @Override
        public void onStop() {
            calls.add("stop");
        }

        @Override
        public void onDestroy() {
            calls.add("destroy");
        }

        @Override
        public void onNewIntent(Intent intent) {
            calls.add("new intent");
        }

        @Override
        public SDKChannelConfig getChannelConfig() {
            // The lifecycle test never relies on a channel config, so none is given.
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The static list outlives a test inside the same JVM, so it is emptied before the next
        // game is built.
        Core.calls.clear();
        // Shipped before startGame, so the module config is already in the assets when the game
        // starts up.
        GameHost.overrideAsset("rsdk/rsdk_channel_config_module.xml", "<channels><channel id=\"8\" name=\"MODULE\">"
                + "<module kind=\"CORE\" class=\"" + Core.class.getName() + "\"/></channel></channels>");
        host.startGame();
        assertTrue(host.awaitGameLog("Do sdk init success."));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void multiTouchFollowsTheGame() {
        AppActivity.jniSetMultipleTouch("0");
        assertFalse(Cocos2dxGLSurfaceView.getInstance().isMultipleTouchEnabled());
        AppActivity.jniSetMultipleTouch("1");
        assertTrue(Cocos2dxGLSurfaceView.getInstance().isMultipleTouchEnabled());
    }

    @Test
    public void lifecycleReachesTheChannelModules() {
        // Drops the init, start and resume calls recorded during setUp, so only the calls made
        // below are compared.
        Core.calls.clear();
        host.game().pause().stop();
        // ActivityController.restart runs onRestart and then onStart, which is why "restart" and
        // "start" come next in the expected list.
        host.game().restart().resume();
        host.game().newIntent(new Intent());
        host.game().pause().stop().destroy();
        // Lets any forwarding posted to the main looper run before the list is compared.
        host.pump(300);
        assertEquals(Arrays.asList("pause", "stop", "restart", "start", "resume", "new intent", "pause", "stop",
                "destroy"), Core.calls);
    }

    @Test
    public void translationAnswersThroughTheBackend() {
        final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
        RastarCallback answer = new RastarCallback() {
            @Override
            public void onResult(RastarResult result) {
                answers.add(result.code + " " + result.data);
            }
        };
        // Translating to ko with an empty third argument; the backend's answer puts the target
        // code in brackets before the text, giving "[ko] hello".
        CoreSdkManager.getInstance().translateText("hello", "ko", "", answer);
        assertTrue(host.await(() -> answers.size() == 1));
        CoreSdkManager.getInstance().detectTextLanguage("안녕하세요", answer);
        assertTrue(host.await(() -> answers.size() == 2));
        CoreSdkManager.getInstance().getSupportedLanguages(answer);
        assertTrue(host.await(() -> answers.size() == 3));
        assertEquals("200 [ko] hello", answers.get(0));
        assertEquals("200 ko", answers.get(1));
        // Only the shape is checked: a bracketed list that contains "ko".
        assertTrue(answers.get(2).startsWith("200 [") && answers.get(2).contains("\"ko\""));
    }
}
