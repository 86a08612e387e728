/*
 * Shared login helpers. registerOnBackend and post talk HTTP straight to the backend on
 * GameHost.PORT, outside the SDK, to set up accounts. storeOnDevice and addDeviceAccount write the
 * device state a test starts from. The remaining helpers drive and read the login screens through
 * GameHost and assert as they go, so a failed step fails the calling test at that point.
 */
package com.veltalio.ygtw;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;
import com.solrotra.sdk.oversea.na.framework.utils.SDKUtils;
import com.solrotra.sdk.oversea.na.module.user.activity.RSLoginActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login jobs' setup (what earlier sessions left on the backend and the device) and shared steps. */
final class LoginSteps {
    /**
     * The account register() types in. registerOnBackend takes its email and password as arguments
     * instead.
     */
    static final String EMAIL = "player@example.com";
    static final String PASSWORD = "secret1";

    private LoginSteps() {
    }

    /** Registers an email account on the backend, as an earlier session of the game did; answers its account JSON. */
    static String registerOnBackend(GameHost host, String email, String password) throws IOException {
        // Three requests in this order: a token, then an email code for the address, then the
        // registration carrying the code the backend recorded. The same token goes into both later
        // calls.
        String token = post(ApiEndpoints.PATH_TOKEN, "");
        // uinfo carries JSON encoded with encodeSpecial and then URL-encoded, so it fits in a form
        // field.
        post(ApiEndpoints.PATH_SEND_EMAIL_CODE, "type=login&token=" + token + "&uinfo="
                + uinfo("{\"bind_v\":\"" + email + "\"}"));
        return post(ApiEndpoints.PATH_REGISTER_EMAIL_PASSWORD, "token=" + token + "&uinfo=" + uinfo("{\"bind_v\":\""
                + email + "\",\"pwd\":\"" + password + "\",\"vcode\":\"" + host.backend.latestCode(email) + "\"}"));
    }

    /** Leaves that account on the device, as the SDK stores the last one logged in. */
    static void storeOnDevice(String accountJson) {
        // The JSON is encoded with encodeSpecial, as uinfo does. commit writes it before
        // returning, so it is in place before the game starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("rs_account_data", Context.MODE_PRIVATE).edit()
                .putString("account_info", SDKUtils.encodeSpecial(accountJson)).commit();
    }

    /** Adds an account of that type ("com.google", "com.facebook.auth.login") to the device. */
    static void addDeviceAccount(String type, String name) {
        // Robolectric's shadow AccountManager keeps the added account for the rest of the test.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, type));
    }

    /** The game asks for a login; the login dialog opens on its sign-in page. */
    static void openLoginDialog(GameHost host) {
        assertTrue(host.awaitGameLog("Do sdk init success."));
        AppActivity.jniLogin("{}");
        assertTrue(host.await(() -> host.screen().equals("RSLoginActivity/SignInFragment")));
    }

    /** From the sign-in page to the email login page, in password mode (it opens in code mode). */
    static void openPasswordLogin(GameHost host) {
        host.tap("rs_us_email_btn");
        // The second tap switches the email page to password mode. The assertion fails if the
        // password field did not appear.
        host.tap("rs_btn_change_login_type");
        assertTrue(host.find("rs_esi_pwd_etv") != null);
    }

    /** On the registration page: the email, the code the backend mailed to it, the password, register. */
    static void register(GameHost host) {
        host.type("rs_et_email_register_email", EMAIL);
        host.tap("rs_btn_email_register_get_code");
        // Waits until the backend has a code for EMAIL, then types the newest one.
        assertTrue(host.await(() -> host.backend.latestCode(EMAIL) != null));
        host.type("rs_et_email_register_verification_code", host.backend.latestCode(EMAIL));
        host.type("rs_et_email_register_pwd", PASSWORD);
        host.tap("rs_btn_email_register_register");
    }

    /** The text the view with that id name shows. */
    static String text(GameHost host, String idName) {
        // Throws if no view has that id name or if the view is not a TextView.
        return ((TextView) host.find(idName)).getText().toString();
    }

    static boolean awaitToast(GameHost host, String text) {
        return host.await(() -> host.toasts().contains(text));
    }

    /** The login dialog has closed and the game's native side got a login with an access token. */
    static boolean loggedIn(GameHost host) {
        // All three must hold, in order: the native callback line arrived, the top activity is no
        // longer the login activity, and the native lines contain an accessToken key. The && stops
        // at the first failure, so a missing callback skips the waits after it.
        return host.awaitNative("native onLoginCallBack: {") && host.await(() -> !(host.top() instanceof RSLoginActivity))
                && host.nativeLines().toString().contains("\"accessToken\":\"");
    }

    private static String uinfo(String json) throws IOException {
        // URL-encodes the encodeSpecial output as UTF-8, so characters such as braces and quotes
        // become percent escapes.
        return URLEncoder.encode(SDKUtils.encodeSpecial(json), "UTF-8");
    }

    /** POSTs the form to the backend stand-in; answers the data of a 200 answer. */
    private static String post(String path, String form) throws IOException {
        // setDoOutput makes the connection send the form as the body of a POST.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + GameHost.PORT + path).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter makes next() return the whole body at once. An answer whose code is not
        // 200 fails the assertion and prints the answer. An HTTP error status makes getInputStream
        // throw IOException before parsing.
        try (InputStream in = http.getInputStream(); Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            JsonObject answer = JsonParser.parseString(all.next()).getAsJsonObject();
            assertTrue(answer.toString(), answer.get("code").getAsInt() == 200);
            return answer.get("data").getAsString();
        }
    }
}
