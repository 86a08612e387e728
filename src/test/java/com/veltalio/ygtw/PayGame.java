/*
 * Shared setup for the pay tests: it writes the SDK config asset, starts the game, waits for init,
 * optionally logs in a guest, sends a fixed pay request, and collects pay results. start must
 * finish before pay is called, and results reads whatever the host has logged so far.
 */
package com.veltalio.ygtw;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** The pay tests' game: a guest logs in without the login dialog, then the game pays. */
final class PayGame {
    /**
     * api_host points the SDK at the local test backend on port 18088, the address PayWebTest also
     * checks; autoLogin=true is what lets the guest log in without the dialog.
     */
    static final String INI = "sdk_version=2.1.5\napp_id=10001\ncch_id=1\nmd_id=1\nautoLogin=true\n"
            + "api_host=http://127.0.0.1:18088\n";

    private PayGame() {
    }

    /** Starts the game with the guest ini (and the extra settings); logs in unless told not to. */
    static void start(GameHost host, boolean login, String... settings) throws Exception {
        // INI already ends in a newline, so each extra setting lands on its own line; with none,
        // String.join gives an empty string and the ini is unchanged. For example,
        // "Debug_Switch=true" becomes the last line.
        GameHost.overrideAsset("rsdk/rastar_na_config.ini", INI + String.join("\n", settings));
        host.startGame();
        assertTrue(host.awaitGameLog("Do sdk init success."));
        // Awaiting the login success log line here means a test's first pay always follows a
        // finished login.
        if (login) {
            AppActivity.jniLogin("{}");
            assertTrue(host.awaitGameLog("Do sdk login success."));
        }
    }

    /** The game's pay call for that amount. */
    static void pay(String amount) {
        // Only the amount changes between calls; every other field of the pay request is fixed.
        AppActivity.jniPay("{\"subject\":\"60 gems\",\"amount\":\"" + amount + "\",\"callbackInfo\":\"g-7\","
                + "\"uid\":\"r1\",\"rolename\":\"Ann\",\"level\":\"3\",\"serverid\":\"s1\",\"servername\":\"One\"}");
    }

    /** The game's pay results (AppActivity's log lines), then the native side's pay callbacks. */
    static List<String> results(GameHost host) {
        // Game log lines beginning with "Do sdk pay" come first, then native lines beginning with
        // "native onPayCallBack", each group kept in its own log order.
        List<String> lines = new ArrayList<>();
        for (String line : host.gameLog()) {
            if (line.startsWith("Do sdk pay")) {
                lines.add(line);
            }
        }
        for (String line : host.nativeLines()) {
            if (line.startsWith("native onPayCallBack")) {
                lines.add(line);
            }
        }
        return lines;
    }
}
