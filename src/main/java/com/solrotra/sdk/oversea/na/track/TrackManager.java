/*
 * Collects gameplay analytics: it fans role and purchase events out to every tracker module, posts
 * role, device, error and enter-game records to collection endpoints, and runs an online-time
 * heartbeat. init must run first, since it loads the level whitelist, snapshots the tracker
 * modules and creates the role cache that the role callbacks and the heartbeat read. The heartbeat
 * opens a session with initOnlineData, whose token is then resent every 40 seconds through a
 * handler message that handleMessage turns into reportOnlineUpdate; server responses steer it to
 * reschedule, resync server time or reopen the session. A time-tick receiver registered in
 * onEnterGame sends one more report each time the calendar day changes.
 */
package com.solrotra.sdk.oversea.na.track;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.api.RastarResult;
import com.solrotra.sdk.oversea.na.core.ChannelCore;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.core.ModuleRegistry;
import com.solrotra.sdk.oversea.na.framework.common.SDKConstants;
import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;
import com.solrotra.sdk.oversea.na.framework.model.http.HttpClient;
import com.solrotra.sdk.oversea.na.framework.model.http.callback.ApiCallback;
import com.solrotra.sdk.oversea.na.framework.model.http.entity.ResponseData;
import com.solrotra.sdk.oversea.na.framework.utils.RoleInfoCache;
import com.solrotra.sdk.oversea.na.framework.utils.SDKUtils;
import com.solrotra.sdk.oversea.na.module.collect.request.CollectRequestFactory;
import com.solrotra.sdk.oversea.na.module.collect.entity.OnlineInitData;
import com.solrotra.sdk.oversea.na.module.collect.entity.RoleInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

public class TrackManager extends RSAbsTrack implements Handler.Callback {

    private final static String TAG = "RastarSdkTrack : ";

    /**
     * Message id of the queued heartbeat; whether the handler holds this message is how the code
     * tells that a heartbeat is pending.
     */
    private final static int MSG_ONLINE_UPDATE = 1;
    /**
     * Delay between a successful or abandoned heartbeat and the next one.
     */
    private final static int ONLINE_UPLOAD_INTERVAL_MS = 40000;
    /**
     * Offsets of 1000 ms or less are treated as noise and ignored by getServerTimeStamp.
     */
    private final static int MIN_SERVER_TIME_DIFF_MS = 1000;

    private static TrackManager INSTANCE;

    /**
     * Role levels, as strings, that earn an extra level_<n> event; filled from an asset by
     * loadLevelConfig.
     */
    private final List<String> levelWhitelist = new ArrayList<>();
    /**
     * Tracker cores keyed by registry key; being a TreeMap, broadcastEvent and dispose visit them
     * in key order.
     */
    private final SortedMap<String, ChannelCore> trackers = new TreeMap<>();
    /**
     * Time of the last day-change report, or -1 until onEnterGame sets it; the receiver ignores
     * ticks while it is negative.
     */
    private long lastTimeTickMillis = -1;
    private boolean onlineTracking = false;
    /**
     * Bound to the looper of the thread that first calls getInstance; heartbeat messages and
     * device-report retries run there.
     */
    private Handler handler = new Handler(Looper.myLooper(), this);
    private RoleInfoCache roleInfoCache;
    /**
     * Server time minus local time in milliseconds, set by syncServerTime; while it stays within
     * the threshold, local time is used.
     */
    private long serverTimeOffset = 0;

    private TimeTickReceiver timeTickReceiver = new TimeTickReceiver();

    private TrackManager() {
    }

    public static TrackManager getInstance() {
        synchronized (TrackManager.class) {
            if (INSTANCE == null) {
                INSTANCE = new TrackManager();
            }
            return INSTANCE;
        }
    }

    /**
     * Replaces the tracker snapshot on each call, so modules registered later are only seen after
     * init runs again. The role callbacks and startOnlineTracking read roleInfoCache, which is
     * null until this has run.
     */
    public void init(Context context){
        loadLevelConfig(context);
        trackers.clear();
        trackers.putAll(CoreSdkManager.getInstance().getCoresByInnerKey("TRACK"));
        roleInfoCache = new RoleInfoCache(context);
    }

    @Override
    public void roleCreate(RoleInfo info) {
        // Create_Role carries no properties; the role details go only to the collection endpoint
        // below and to the cache.
        broadcastEvent("Create_Role", null);
        Activity activity = CoreSdkManager.getInstance().getActivity();
        if (CoreSdkManager.getInstance().floatEnabled && activity != null) {
            reportRoleInfo(activity, "create", info);
        }
        roleInfoCache.onRoleCreate(info);
    }

    @Override
    public void roleEnterGame(RoleInfo info) {
        Activity activity = CoreSdkManager.getInstance().getActivity();
        if (CoreSdkManager.getInstance().floatEnabled && activity != null) {
            reportRoleInfo(activity, "enter", info);
        }
        roleInfoCache.onRoleEnterGame(info);
        // Entering the game starts the heartbeat for the role just stored in the cache; this does
        // nothing if a heartbeat is already queued.
        startOnlineTracking();
    }

    @Override
    public void roleUpgrade(RoleInfo info) {
        Map<String, Object> map = new HashMap<>();
        map.put("role_ID", info.getRoleId());
        map.put("role_Name", info.getRoleName());
        map.put("role_Level", info.getRoleLevel());
        map.put("server_ID", info.getServerId());
        map.put("server_Name", info.getServerName());
        broadcastEvent("Level_Up", map);
        // Example: with a whitelist of "10" and "20", reaching level "10" sends both Level_Up and
        // level_10, while level "11" sends only Level_Up. The check compares strings, so "010"
        // would not match "10".
        if (!levelWhitelist.isEmpty()) {
            String roleLevel = info.getRoleLevel();
            if (levelWhitelist.contains(roleLevel)) {
                broadcastEvent("level_" + roleLevel, null);
            }
        }
        Activity activity = CoreSdkManager.getInstance().getActivity();
        if (CoreSdkManager.getInstance().floatEnabled && activity != null) {
            reportRoleInfo(activity, "up_level", info);
        }
        roleInfoCache.onRoleUpgrade(info);
    }

    public void trackEvent(String event, @Nullable Map<String, Object> properties) {
        eventTracking(CoreSdkManager.getInstance().getContext(), event, properties);
    }

    @Override
    public void eventTracking(Context context, String event, @Nullable Map<String, Object> properties) {
        // The request is built from the context and event name only; the outcome is just logged,
        // with no retry.
        HttpClient.getInstance().post(
                ApiEndpoints.COLLECT_RUN_LOG, CollectRequestFactory.buildTrackRequest(context, event), new ApiCallback() {
                    @Override
                    public void onStart() {}

                    @Override
                    public void onSuccess(int statusCode, ResponseData responseData) {
                        LogUtils.d(TAG + "collect run log onLoginSuccess -> " +  responseData.toString());
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        LogUtils.d(TAG + "collect run log onFailure -> " +  e.toString());
                    }
                });
    }

    @Override
    public void dispose() {
        stopOnlineTracking();
        if (timeTickReceiver != null) {
            try {
                // Unregistering throws when onEnterGame never registered the receiver or no
                // activity is set; any such exception is swallowed so that disposal carries on.
                CoreSdkManager.getInstance().getActivity().unregisterReceiver(timeTickReceiver);
            }catch (Exception e){}
        }
        // Each tracker module found in the registry is disposed too, using the same key-and-name
        // lookup as broadcastEvent.
        for (Map.Entry<String, ChannelCore> entry: trackers.entrySet()) {
            RSAbsTrack track = (RSAbsTrack) ModuleRegistry.getModule(entry.getKey(), entry.getValue().getName());
            if (track != null) {
                track.dispose();
            }
        }
        // Clearing the singleton makes the next getInstance build a fresh manager with a new
        // handler, receiver and empty state, so init must be called again.
        INSTANCE = null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_ONLINE_UPDATE:
                // A missing or empty token means there is no session, so the message is consumed
                // without sending anything and no further heartbeat is queued.
                String token = (msg.obj == null ? "" : (String) msg.obj);
                if (TextUtils.isEmpty(token)) {
                    return true;
                }
                // Each queued heartbeat starts its own attempt count at 0.
                reportOnlineUpdate(0, token);
                return true;
        }
        return false;
    }

    public void reportDeviceInfo(Context context) {
        // Starts the device report at retry 0; failures retry on their own.
        reportDeviceMsg(context, 0);
    }

    public void onEnterGame() {
        Activity activity = CoreSdkManager.getInstance().getActivity();
        if (activity == null) {
            return;
        }
        // The enter-game record is sent before the receiver is registered; without an activity,
        // neither happens.
        HttpClient.getInstance().post(
                ApiEndpoints.COLLECT_ENTER_GAME, CollectRequestFactory.buildEnterGameRequest(activity), new ApiCallback() {
                    @Override
                    public void onStart() {}

                    @Override
                    public void onSuccess(int statusCode, ResponseData responseData) {
                        LogUtils.d(TAG + "enter game collect onLoginSuccess -> " + responseData.toString());
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        LogUtils.d(TAG + "enter game collect fail --> " +  e.toString());
                    }
                });

        // ACTION_TIME_TICK arrives once a minute while registered; storing the current time as the
        // last tick arms the receiver, which skips ticks while this value is negative.
        CoreSdkManager.getInstance().getActivity().registerReceiver(timeTickReceiver,
                new IntentFilter(Intent.ACTION_TIME_TICK));
        lastTimeTickMillis =  System.currentTimeMillis();
    }

    public void trackError(String type, String message) {
        // Errors are sent once; a failed post is only logged.
        HttpClient.getInstance().post(ApiEndpoints.COLLECT_ERROR,
                CollectRequestFactory.buildErrorRequest(message, type), new ApiCallback() {
                    @Override
                    public void onStart() {}

                    @Override
                    public void onSuccess(int statusCode, ResponseData responseData) {
                        LogUtils.d(TAG + "collect error msg onLoginSuccess -> " + responseData.toString());
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        LogUtils.d(TAG + "collect error msg onFailure -> " + e.toString());
                    }
                });
    }

    /**
     * Modules missing from the registry are skipped silently; each module that is found gets the
     * same context, event and property map.
     */
    public void broadcastEvent(String event, @Nullable Map<String, Object> properties) {
        for (Map.Entry<String, ChannelCore> entry: trackers.entrySet()) {
            RSAbsTrack track = (RSAbsTrack) ModuleRegistry.getModule(entry.getKey(), entry.getValue().getName());
            if (track != null) {
                track.eventTracking(CoreSdkManager.getInstance().getContext(), event, properties);
            }
        }
    }

    public void trackPurchase(String amount, String currencyCode) {
        // Both values must be non-empty; otherwise no event is sent at all.
        if (TextUtils.isEmpty(amount) || TextUtils.isEmpty(currencyCode)) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("rs_revenue", amount);
        map.put("rs_currency", currencyCode);
        broadcastEvent("rs_purchase", map);
    }

    public long getServerTimeStamp() {
        // Example: a local clock of 100,000 ms and a server time of 105,000 ms give an offset of
        // 5,000, so this returns (now + 5,000) / 1000 in seconds; an offset of 800 falls back to
        // SDKUtils.getTimeStamp().
        if (Math.abs(serverTimeOffset) > MIN_SERVER_TIME_DIFF_MS) {
            return (System.currentTimeMillis() + serverTimeOffset)/1000;
        }else {
            return SDKUtils.getTimeStamp();
        }
    }

    public void syncServerTime(long time) {
        // Zero or negative times leave the previous offset in place.
        if (time > 0){
            serverTimeOffset = time - System.currentTimeMillis();
            LogUtils.d(String.format(Locale.getDefault(), "Update time from server: %d, dt: %d",time, serverTimeOffset));
        }
    }

    public void startOnlineTracking()  {
        // Without a current role there is nothing to report, so tracking stays off.
        RoleInfo current = roleInfoCache.getCurrentRole();
        if (current == null){
            return;
        }
        // A queued heartbeat means a session is already running; returning here keeps a second
        // session and a second message chain from starting.
        if (handler.hasMessages(MSG_ONLINE_UPDATE)) {
            return;
        }
        // Set before the request, because scheduleOnlineUpdate queues nothing while onlineTracking
        // is false, and stopOnlineTracking clears it for a request still in flight.
        onlineTracking = true;
        initOnlineData(0);
    }

    public void stopOnlineTracking() {
        // Clearing the flag also stops a request still in flight from queueing the next heartbeat,
        // since scheduleOnlineUpdate checks it.
        onlineTracking = false;
        if (handler != null && handler.hasMessages(MSG_ONLINE_UPDATE)) {
            handler.removeMessages(MSG_ONLINE_UPDATE);
        }
        LogUtils.d("Stop tracking online data.......");
    }

    /**
     * Succeeds only on HTTP 200, body code 200 and a numeric body; anything else requests again,
     * up to three attempts (times 0, 1, 2). callback is only called on success.
     */
    private void fetchServerTime(final int times, final RastarCallback callback){
        LogUtils.d("Start to get time from server....." + "times = " + times);
        if (times >= 3) {
            return;
        }
        HttpClient.getInstance().getRequest(3, ApiEndpoints.SERVER_TIME, null, new ApiCallback() {
            @Override
            public void onStart() {}

            @Override
            public void onSuccess(int statusCode, ResponseData responseData) {
                if (200 == statusCode && 200 == responseData.getCode()) {
                    try {
                        // A non-numeric body makes parseLong throw; the catch falls through to the
                        // retry below.
                        long time = Long.parseLong(responseData.getData());
                        syncServerTime(time);
                        if (callback != null) {
                            callback.onResult(new RastarResult(200, null, "success"));
                        }
                        return;
                    }catch (Exception e){}
                }
                fetchServerTime(times + 1, callback);
            }

            @Override
            public void onFailure(Throwable e) {
                fetchServerTime(times + 1, callback);
            }
        });
    }

    /**
     * Opens an online session, and the returned token becomes the heartbeat payload. Body code
     * 1002 resyncs server time before another attempt. A body that fails to parse counts as a
     * failed attempt, and the session is given up after three attempts (times 0, 1, 2).
     */
    private void initOnlineData(final int times) {
        LogUtils.d("Online data init request: times = " + times);
        final RoleInfo info = roleInfoCache.getCurrentRole();
        // The role is read again on every attempt, so a role cleared from the cache between
        // retries ends the chain.
        if (info == null || times >= 3){
            return;
        }
        HttpClient.getInstance().post(3,
                ApiEndpoints.ONLINE_INIT, CollectRequestFactory.buildOnlineInitRequest(info), new ApiCallback() {
                    @Override
                    public void onStart() {}

                    @Override
                    public void onSuccess(int statusCode, ResponseData responseData) {
                        if (200 == statusCode){
                            if (200 == responseData.getCode()) {
                                try {
                                    // A null or malformed result throws inside the try and takes
                                    // the retry path; a null token, though, is passed on and later
                                    // dropped by handleMessage.
                                    OnlineInitData data = new Gson().fromJson(responseData.getData(), OnlineInitData.class);
                                    scheduleOnlineUpdate(data.getToken());
                                }catch (Exception e){
                                    initOnlineData(times + 1);
                                }
                                return;
                            }else if (1002 == responseData.getCode()) {
                                // Code 1002 triggers a server-time resync; once it succeeds, the
                                // session request is retried with the attempt count advanced, so
                                // resyncs still use up attempts here.
                                fetchServerTime(0, new RastarCallback() {
                                    @Override
                                    public void onResult(@NonNull RastarResult rastarResult) {
                                        if (200 == rastarResult.code) {
                                            initOnlineData(times + 1);
                                        }else {
                                            fetchServerTime(0, this);
                                        }
                                    }
                                });
                                return;
                            }
                        }

                        // Any other status or body code counts as a failed attempt.
                        initOnlineData(times + 1);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        initOnlineData(times + 1);
                    }
                });
    }

    private void reportOnlineUpdate(final int times, final String token) {
        // Example: three failures in a row (times 0, 1, 2) reach times 3, and the else branch just
        // queues the next heartbeat with the same token, so the heartbeat keeps going rather than
        // stopping.
        if (times < 3) {
            final RoleInfo info = roleInfoCache.getCurrentRole();
            if (info == null){
                return;
            }
            HttpClient.getInstance().post(3, ApiEndpoints.ONLINE_UPDATE,
                    CollectRequestFactory.buildOnlineUpdateRequest(token, info), new ApiCallback() {
                        @Override
                        public void onStart() {}

                        @Override
                        public void onSuccess(int statusCode, ResponseData responseData) {

                            if (200 == statusCode){
                                if (200 == responseData.getCode()) {
                                    // Success queues the next heartbeat 40 seconds later with the
                                    // same token.
                                    scheduleOnlineUpdate(token);
                                    return;
                                }else if (1002 == responseData.getCode()) {
                                    // After the time resync the heartbeat is resent with times
                                    // reset to 0, so resyncs do not use up attempts here, unlike
                                    // in initOnlineData.
                                    fetchServerTime(0, new RastarCallback() {
                                        @Override
                                        public void onResult(@NonNull RastarResult rastarResult) {
                                            if (200 == rastarResult.code) {
                                                reportOnlineUpdate(0, token);
                                            }else {
                                                fetchServerTime(0, this);
                                            }
                                        }
                                    });
                                    return;
                                }else if (200001 == responseData.getCode()) {
                                    // Code 200001 opens a fresh session, whose new token replaces
                                    // this one in the next queued heartbeat.
                                    initOnlineData(0);
                                    return;
                                }
                            }
                            reportOnlineUpdate(times + 1, token);
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            reportOnlineUpdate(times + 1, token);
                        }
                    });
        } else {
            scheduleOnlineUpdate(token);
        }
    }

    private void scheduleOnlineUpdate(String token) {
        // Removing any pending message first keeps at most one heartbeat queued, so overlapping
        // success paths do not double the rate.
        if (handler.hasMessages(MSG_ONLINE_UPDATE)) {
            handler.removeMessages(MSG_ONLINE_UPDATE);
        }
        if (onlineTracking) {
            handler.sendMessageDelayed(handler.obtainMessage(MSG_ONLINE_UPDATE, token), ONLINE_UPLOAD_INTERVAL_MS);
        }
    }

    private void reportRoleInfo(Context context, String flag, RoleInfo roleInfo) {
        HttpClient.getInstance().post(
                ApiEndpoints.COLLECT_ROLE_INFO, CollectRequestFactory.buildRoleInfoRequest(context, flag, roleInfo.toString()), new ApiCallback() {
                    @Override
                    public void onStart() {}

                    @Override
                    public void onSuccess(int statusCode, ResponseData responseData) {
                        LogUtils.d(TAG + "collect role info onLoginSuccess -> " +  responseData.toString());
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        LogUtils.d(TAG + "collect role info onFailure -> " +  e.toString());
                    }
                });
    }

    private void loadLevelConfig(Context context) {

        StringBuilder builder = new StringBuilder();
        InputStreamReader inputStreamReader;
        try {
            AssetManager assetManager = context.getAssets();
            // The asset is expected to hold a JSON array such as [10, 20]; its lines are joined
            // without separators.
            inputStreamReader = new InputStreamReader(assetManager.open(SDKConstants.REPORT_LEVEL_CONFIG));
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The old whitelist is cleared only after reading; if the asset is missing, the empty text
        // fails to parse and the whitelist stays empty, which turns off the level_<n> events.
        levelWhitelist.clear();
        try {
            JSONArray levels = new JSONArray(builder.toString());
            for (int i = 0; i < levels.length(); i++) {
                // optString turns numbers into text, so [10, 20] yields "10" and "20", matching
                // the string levels compared in roleUpgrade.
                levelWhitelist.add(levels.optString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reportDeviceMsg(final Context context, final int retry) {
        HttpClient.getInstance().post(
                ApiEndpoints.COLLECT_DEVICE, CollectRequestFactory.buildDeviceRequest(context),
                new ApiCallback() {
                    @Override
                    public void onStart() {}

                    @Override
                    public void onSuccess(int statusCode, ResponseData responseData) {
                        LogUtils.d(TAG + "collect device msg onLoginSuccess -> " + responseData.toString());
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // Each failure waits 3000 ms and tries again with retry + 1; retry 3 is
                        // the last, so a device report makes at most four attempts.
                        if (retry < 3) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    reportDeviceMsg(context, retry + 1);
                                }
                            }, 3000);
                        }
                        LogUtils.d(TAG + "collect device msg onFailure -> " +  e.toString());
                    }
                });
    }

    private void reportEnterGameTwoDays() {
        Activity activity = CoreSdkManager.getInstance().getActivity();
        if (activity == null) {
            return;
        }
        HttpClient.getInstance().post(
                ApiEndpoints.COLLECT_ENTER_GAME_TWO_DAYS, CollectRequestFactory.buildTwoDaysRequest(activity), new ApiCallback() {
                    @Override
                    public void onStart() {}

                    @Override
                    public void onSuccess(int statusCode, ResponseData responseData) {
                        LogUtils.d(TAG + "collect enter game tow days onLoginSuccess -> " + responseData.toString());
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        LogUtils.d(TAG + "collect enter game tow days onFailure -> " +  e.toString());
                    }
                });
    }

    private static final class TimeTickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {

                // Ticks that arrive before onEnterGame sets the timestamp are ignored.
                if (getInstance().lastTimeTickMillis < 0){
                    return;
                }

                // With the float flag off, day changes are neither reported nor recorded, so the
                // next tick with the flag on compares against the older timestamp.
                if (CoreSdkManager.getInstance().floatEnabled) {
                    Calendar lastCal = Calendar.getInstance();
                    lastCal.setTimeInMillis(getInstance().lastTimeTickMillis);
                    int lastDay = lastCal.get(Calendar.DAY_OF_YEAR);
                    lastCal.setTimeInMillis(System.currentTimeMillis());
                    int currentDay = lastCal.get(Calendar.DAY_OF_YEAR);
                    // Only the day of the year is compared, so crossing midnight, including from
                    // day 365 into day 1 of the next year, counts as a change; the timestamp then
                    // moves to now, so the report goes out once per new day.
                    if (currentDay - lastDay != 0) {
                        getInstance().reportEnterGameTwoDays();
                        getInstance().lastTimeTickMillis = System.currentTimeMillis();
                    }
                }
            }
        }
    }
}
