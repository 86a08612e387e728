/*
 * Sends the token, guest login and silent login requests with the same parameters UserManager
 * builds, and reads the replies back with AccountParser. The backend is shared across the class,
 * while setUp gives each test a fresh Activity, an ANDROID_ID and a new SdkConfig on the
 * CoreSdkManager singleton. Each login first asks for a new token through token(), then posts
 * through login(), which blocks until the reply arrives. Silent login depends on guest login
 * having stored its account in sdkInfo, because the uinfo parameter is built from it.
 */
package com.solrotra.sdk.oversea.na.framework.model.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.provider.Settings;

import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.config.SdkConfig;
import com.solrotra.sdk.oversea.na.framework.utils.SDKUtils;
import com.solrotra.sdk.oversea.na.module.token.TokenApi;
import com.solrotra.sdk.oversea.na.module.user.AccountParser;
import com.solrotra.sdk.oversea.na.module.user.entity.AccountInfo;
import com.solrotra.sdk.oversea.na.module.user.params.RequestParams;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import stub.backend.SdkBackendServer;

/**
 * The token, guest login and silent login requests as UserManager sends them, read back with
 * AccountParser.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRequestTest {

    private static SdkBackendServer backend;
    private Activity activity;

    @BeforeClass
    public static void startBackend() {
        backend = new SdkBackendServer(18088);
        backend.start();
        ApiEndpoints.setApiHost("http://127.0.0.1:18088");
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUp() {
        // TokenApi reads app_id, cch_id, md_id from the config asset through the SDK's activity
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // a device has an ANDROID_ID; Robolectric's has none until set
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c0d7e1a4b36");
        // TokenApi and RequestParams read from the singleton, so it must be filled before any
        // request is made.
        CoreSdkManager.getInstance().activity = activity;
        // A new SdkConfig per test keeps one test's stored accountInfo from leaking into the next.
        CoreSdkManager.getInstance().sdkInfo = new SdkConfig();
    }

    /**
     * Fetches a token and fails the test unless the body code is 200; the token is the body's data
     * text.
     */
    private String token() throws InterruptedException {
        ApiRecorder token = new ApiRecorder();
        TokenApi.requestToken(token);
        token.await();
        assertEquals(200, token.data.getCode());
        return token.data.getData();
    }

    /**
     * Posts to the given URL, waits for the reply and returns whatever AccountParser makes of the
     * recorded body.
     */
    private AccountInfo login(String url, HashMap<String, String> params) throws InterruptedException {
        ApiRecorder login = new ApiRecorder();
        HttpClient.getInstance().post(url, params, login);
        login.await();
        return AccountParser.parse(login.data);
    }

    @Test
    public void guestLoginGivesTheSameAccountOnTheSameDevice() throws Exception {
        // A device's first guest login reports firstLogin 1.
        AccountInfo first = login(ApiEndpoints.GUEST_LOGIN, RequestParams.deviceParams(activity, token()));
        assertNotNull(first);
        assertEquals(1, first.getFirstLogin());
        assertFalse(first.getAccess_token().isEmpty());
        assertFalse(first.getUserDetail().getBind_info().isEmail());

        // The same ANDROID_ID brings back the same uid with firstLogin 0, yet a new access token
        // is issued.
        AccountInfo again = login(ApiEndpoints.GUEST_LOGIN, RequestParams.deviceParams(activity, token()));
        assertEquals(first.getUserDetail().getUid(), again.getUserDetail().getUid());
        assertEquals(0, again.getFirstLogin());
        assertNotEquals(first.getAccess_token(), again.getAccess_token());
    }

    @Test
    public void silentLoginFindsTheAccountOfTheEncodedUserInfo() throws Exception {
        AccountInfo guest = login(ApiEndpoints.GUEST_LOGIN, RequestParams.deviceParams(activity, token()));
        // Stored so that deviceParamsWithUserInfo can encode this account's user detail as uinfo.
        CoreSdkManager.getInstance().sdkInfo.accountInfo = guest;

        // uinfo = SDKUtils.encodeSpecial(user detail JSON); the server decodes it to find the uid
        HashMap<String, String> params = RequestParams.deviceParamsWithUserInfo(activity, token());
        assertEquals(guest.getUserDetail().toString(), SDKUtils.decodeSpecial(params.get("uinfo")));
        AccountInfo silent = login(ApiEndpoints.SILENT_LOGIN, params);
        assertNotNull(silent);
        assertEquals(guest.getUserDetail().getUid(), silent.getUserDetail().getUid());
    }
}
