/*
 * Drives the role entry point with JSON from role(), where the action id picks the step: 210
 * creates, 200 levels up, 220 enters the game, and 230 makes no request. Role reports reach the
 * backend only after a login. The Tracker module, installed through an overridden channel config,
 * sees tracking events even before a login. Entering the game opens an online session: each 40
 * seconds of advanced time yields one heartbeat update, until a logout or an exit stops them.
 * Failed session openings are retried a fixed number of times.
 */
package com.veltalio.ygtw;

import android.content.Context;

import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;
import com.solrotra.sdk.oversea.na.module.collect.entity.RoleInfo;
import com.solrotra.sdk.oversea.na.track.RSAbsTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** jniSetUserExtData (create role, level up, enter game) and jniSendBIData. */
@RunWith(RobolectricTestRunner.class)
public class GameRoleTest {
    private final GameHost host = new GameHost().startBackend();

    /** A TRACK channel module (a game's tracker) keeping the events broadcast to it (eventTracking). */
    public static class Tracker extends RSAbsTrack {
        /**
         * Static, because the module is named by class in the channel config and the test reaches
         * its events only through the class. It is synchronized because events may be added from a
         * thread other than the test's.
         */
        static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void eventTracking(Context context, String event, Map<String, Object> properties) {
            // Only the event name is kept, and the role callbacks below do nothing, so the
            // assertions see eventTracking calls alone.
            events.add(event);
        }

        @Override
        public void roleCreate(RoleInfo info) {
        }

        @Override
        public void roleEnterGame(RoleInfo info) {
        }

        @Override
        public void roleUpgrade(RoleInfo info) {
        }

        @Override
        public void dispose() {
        }
    }

    /**
     * The user, role and server stay fixed, and only the action id and the level vary. For
     * example, role("200", "10") gives "actionid":"200" and "level":"10".
     */
    private static String role(String actionId, String level) {
        return "{\"actionid\":\"" + actionId + "\",\"username\":\"Ann\",\"roleid\":\"r1\",\"level\":\"" + level
                + "\",\"servername\":\"One\",\"severid\":\"s1\",\"balance\":\"0\",\"vip\":\"0\"}";
    }

    @Before
    public void setUp() throws Exception {
        Tracker.events.clear();
        // Channel 9 declares one TRACK module whose class is Tracker. It is written before
        // startGame so the game starts with this config in place.
        GameHost.overrideAsset("rsdk/rsdk_channel_config_tracker.xml", "<channels><channel id=\"9\" name=\"TRACKER\">"
                + "<module kind=\"TRACK\" class=\"" + Tracker.class.getName() + "\"/></channel></channels>");
        GameHost.autoGuestLogin();
        host.startGame();
        assertTrue(host.awaitGameLog("Do sdk init success."));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private List<String> roleFlags() {
        List<String> flags = new ArrayList<>();
        // Each collected report is a form map, and its flag field holds the kind of step, such as
        // create, up_level or enter.
        for (Map<String, String> report : host.backend.collected(ApiEndpoints.PATH_COLLECT_ROLE_INFO)) {
            flags.add(report.get("flag"));
        }
        return flags;
    }

    private int served(String path) {
        // Counts every request for that path, duplicates included, since served() is compared by
        // size as one entry per request.
        return Collections.frequency(host.backend.served(), path);
    }

    @Test
    public void rolesAreReportedWhenLoggedInAndEnterGameKeepsTheGameOnlineUntilExit() {
        // Before any login, the create still reaches the tracker as Create_Role but sends no role
        // report. The 500 ms pump gives a late report time to appear before the zero check.
        AppActivity.jniSetUserExtData(role("210", "1"));
        assertTrue(host.await(() -> Tracker.events.contains("Create_Role")));
        host.pump(500);
        assertEquals(0, roleFlags().size());

        AppActivity.jniLogin("{}");
        assertTrue(host.awaitGameLog("Do sdk login success."));
        // Drops the Create_Role from before the login, so the list checked below holds only this
        // run's events.
        Tracker.events.clear();
        AppActivity.jniSetUserExtData(role("210", "1"));
        assertTrue(host.await(() -> roleFlags().size() == 1));
        AppActivity.jniSetUserExtData(role("200", "10"));
        assertTrue(host.await(() -> roleFlags().size() == 2));
        AppActivity.jniSetUserExtData(role("200", "11"));
        assertTrue(host.await(() -> roleFlags().size() == 3));
        assertEquals(Arrays.asList("create", "up_level", "up_level"), roleFlags());
        assertTrue(host.backend.collected(ApiEndpoints.PATH_COLLECT_ROLE_INFO).get(1).get("role_info")
                .contains("\"role_level\":\"10\""));
        // Three calls give three events plus one: the create gives Create_Role, level 10 gives
        // Level_Up and level_10, and level 11 gives Level_Up.
        assertEquals(Arrays.asList("Create_Role", "Level_Up", "level_10", "Level_Up"), Tracker.events);

        // A snapshot of the request count. Action 230 must add no request during the following
        // second.
        int requests = host.backend.served().size();
        AppActivity.jniSetUserExtData(role("230", "11"));
        host.pump(1000);
        assertEquals(requests, host.backend.served().size());

        AppActivity.jniSetUserExtData(role("220", "11"));
        // Action 220 opens the online session with one init request, and its role report is the
        // fourth, flagged enter.
        assertTrue(host.await(() -> served(ApiEndpoints.PATH_ONLINE_INIT) == 1));
        host.pump(500); // the answer reaches the SDK, which then schedules the updates
        assertEquals("enter", roleFlags().get(3));
        // Each 40000 ms advance must bring exactly one more update, first one, then two.
        host.advance(40000);
        assertTrue(host.await(() -> served(ApiEndpoints.PATH_ONLINE_UPDATE) == 1));
        host.advance(40000);
        assertTrue(host.await(() -> served(ApiEndpoints.PATH_ONLINE_UPDATE) == 2));

        // The logout goes through the guest switch-account screen. After the switch tap, the
        // native side gets the logout, and 80 more seconds add no update, so the count stays at 2.
        AppActivity.jniLogout("{}");
        assertTrue(host.await(() -> host.screen().equals("RSFloatWindowActivity/GuestSwitchAccountFragment")));
        assertTrue(host.tap("rs_fw_btn_fragment_guest_switch_account_switch"));
        assertTrue(host.awaitNative("native onLoginOutCallBack"));
        host.advance(80000);
        host.pump(500);
        assertEquals(2, served(ApiEndpoints.PATH_ONLINE_UPDATE));

        // Entering again opens a second session (init count 2) and a third update. After the exit
        // is confirmed, 80 seconds later the count is still 3.
        AppActivity.jniSetUserExtData(role("220", "11"));
        assertTrue(host.await(() -> served(ApiEndpoints.PATH_ONLINE_INIT) == 2));
        host.pump(500); // the answer reaches the SDK, which then schedules the updates
        host.advance(40000);
        assertTrue(host.await(() -> served(ApiEndpoints.PATH_ONLINE_UPDATE) == 3));
        AppActivity.jniExitGame("{}");
        host.pump(300);
        assertTrue(host.tap("rs_ld_confirm_btn"));
        assertTrue(host.awaitGameLog("Do sdk exit game success."));
        host.advance(80000);
        host.pump(500);
        assertEquals(3, served(ApiEndpoints.PATH_ONLINE_UPDATE));
    }

    @Test
    public void anOnlineSessionThatCannotOpenIsTriedThreeTimes() {
        AppActivity.jniLogin("{}");
        assertTrue(host.awaitGameLog("Do sdk login success."));
        // Online init answers with code 200 but no session token. Three requests are made in all,
        // and the extra second of pumping shows that a fourth never comes.
        host.backend.failCalls(ApiEndpoints.PATH_ONLINE_INIT, 200); // an answer without a session token
        AppActivity.jniSetUserExtData(role("220", "1"));
        assertTrue(host.await(() -> served(ApiEndpoints.PATH_ONLINE_INIT) == 3));
        host.pump(1000);
        assertEquals(3, served(ApiEndpoints.PATH_ONLINE_INIT));

        // With online init failing with 1002 and server time with 500, one more init is served (4
        // in all), then exactly three server time requests.
        host.backend.failCalls(ApiEndpoints.PATH_ONLINE_INIT, 1002);
        host.backend.failCalls(ApiEndpoints.PATH_SERVER_TIME, 500);
        AppActivity.jniSetUserExtData(role("220", "1"));
        assertTrue(host.await(() -> served(ApiEndpoints.PATH_SERVER_TIME) == 3));
        host.pump(1000);
        assertEquals(3, served(ApiEndpoints.PATH_SERVER_TIME));
        assertEquals(4, served(ApiEndpoints.PATH_ONLINE_INIT));
    }

    @Test
    public void exitingWhileTheOnlineSessionOpensSendsNoHeartbeat() {
        AppActivity.jniLogin("{}");
        assertTrue(host.awaitGameLog("Do sdk login success."));
        AppActivity.jniSetUserExtData(role("220", "1"));
        AppActivity.jniExitGame("{}");
        assertTrue(host.tap("rs_ld_confirm_btn"));
        assertTrue(host.awaitGameLog("Do sdk exit game success."));
        assertTrue(host.await(() -> served(ApiEndpoints.PATH_ONLINE_INIT) == 1));
        host.pump(500);
        host.advance(80000);
        host.pump(500);
        assertEquals(0, served(ApiEndpoints.PATH_ONLINE_UPDATE));
    }

    @Test
    public void biEventReachesTheRunLog() {
        // A BI event with a family and a genus must show up in the backend's run log, found by the
        // family name.
        AppActivity.jniSendBIData("{\"family\":\"open_shop\",\"genus\":\"ui\"}");
        assertTrue(host.await(() -> host.backend.runLog().contains("open_shop")));
    }
}
