/*
 * Leaves on the device an account the backend does not know and then asks for a login. The game
 * log must show failure 2002, and the native login callback must carry code 0.
 */
package com.veltalio.ygtw;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** A stored account the backend no longer knows: the login fails with 2002 and the game gets code 0. */
@RunWith(RobolectricTestRunner.class)
public class LoginFailureTest {
    private final GameHost host = new GameHost().startBackend();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void loginTheBackendRefusesAnswers2002() {
        // Stored before startGame, so the account is already on the device when the game asks for
        // a login.
        LoginSteps.storeOnDevice("{\"access_token\":\"gone\",\"first_login\":0,\"user_detail\":{\"uid\":\"999\","
                + "\"bind_info\":{\"google_play\":false,\"email\":false,\"face_book\":false},\"bind_vinfo\":\"\"}}");
        host.startGame();
        assertTrue(host.awaitGameLog("Do sdk init success."));

        AppActivity.jniLogin("{}");

        assertTrue(host.awaitGameLog("Do sdk login fail. ==> RastarResult{code=2002"));
        assertTrue(host.awaitNative("native onLoginCallBack: {"));
        assertTrue(host.nativeLines().toString().contains("\"code\":0"));
    }
}
