/*
 * Starts the SDK once per process and forwards host events to the channel modules listed in the
 * asset configs. init checks its arguments on the main thread, stores them, reads the debug flag
 * from the assets properties file and parses the XML files under assets/rsdk into the two-level
 * channelCores map. It then starts the module registered as APPSFLYER/CORE and requests the init
 * permissions. When the permission check reports 1005, the other CORE modules are initialized, the
 * advertising id is read from the cache or fetched, and TrackManager and InitManager start.
 * Lifecycle hooks, login success and dispose each find every "CORE" entry through
 * getCoresByInnerKey and ModuleRegistry. userExit tears all of this down, clears the singleton and
 * reports 1003 through the stored callback.
 */
package com.solrotra.sdk.oversea.na.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.api.RSFunctionViewType;
import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.api.RastarResult;
import com.solrotra.sdk.oversea.na.core.init.InitManager;
import com.solrotra.sdk.oversea.na.core.init.entity.ApiDialog;
import com.solrotra.sdk.oversea.na.core.init.entity.ApiLogout;
import com.solrotra.sdk.oversea.na.core.init.entity.SDKChannelConfig;
import com.solrotra.sdk.oversea.na.framework.config.SdkConfig;
import com.solrotra.sdk.oversea.na.framework.common.RSCallbackManager;
import com.solrotra.sdk.oversea.na.framework.common.SDKConstants;
import com.solrotra.sdk.oversea.na.framework.model.sp.SPHelper;
import com.solrotra.sdk.oversea.na.framework.permission.PermissionManager;
import com.solrotra.sdk.oversea.na.framework.permission.RSPermissionWrapper;
import com.solrotra.sdk.oversea.na.framework.utils.DeviceIdUtil;
import com.solrotra.sdk.oversea.na.module.logout.LogoutDialog;
import com.solrotra.sdk.oversea.na.module.floatwindow.FloatManager;
import com.solrotra.sdk.oversea.na.module.floatwindow.entity.FloatItemData;
import com.solrotra.sdk.oversea.na.module.translate.TranslateManager;
import com.solrotra.sdk.oversea.na.module.user.entity.AccountInfo;
import com.solrotra.sdk.oversea.na.pay.SdkPayManager;
import com.solrotra.sdk.oversea.na.push.RSAbsPush;
import com.solrotra.sdk.oversea.na.track.TrackManager;
import com.solrotra.sdk.oversea.na.user.SdkUserModule;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Type: Sdk Manager class
 * Description: 管理各个运营商的独立SDK,并把生命周期分发给各个SDK
 */
public class CoreSdkManager extends RSAbsCore {

    /**
     * Global tag given to LogUtils in setupLogger; loadChannelConfigs also uses it for its error
     * logs.
     */
    public static final String LOG_TAG = "rs_sdk_na";
    /**
     * volatile so the double-checked read in getInstance sees a fully built object; dispose sets
     * it back to null, so the next getInstance starts with an empty channelCores map and
     * initialized false.
     */
    private static volatile CoreSdkManager instance;
    /**
     * Null until init's main-thread runnable has validated it; it is also written to preferences
     * under app_key.
     */
    private String appKey = null;
    /**
     * Stored by init and used by the config getters, the dialogs and the device id lookup;
     * getContext dereferences it directly, so callers need init to have run first.
     */
    public Activity activity = null;
    /**
     * Receives the 1003 exit result from userExit, which runs after dispose, so it must still be
     * set when dispose returns.
     */
    public RastarCallback callback = null;
    /**
     * Opens the "rs_sdk_config" preferences; getGoogleAdvertisingID opens its own helper on the
     * same name to cache ad_id.
     */
    private SPHelper spHelper;

    /**
     * When its appId is non-empty, the four id and version getters answer from it instead of the
     * assets properties file.
     */
    public SdkConfig sdkInfo = null;

    /**
     * Only stored and returned through setChannelConfig and getChannelConfig.
     */
    private SDKChannelConfig channelConfig = null;
    /**
     * Outer key is a channel name such as "GOOGLE" and inner key a module kind such as "CORE" or
     * "PUSH"; TreeMap keeps dispatch in alphabetical channel order, so APPSFLYER is visited before
     * GOOGLE.
     */
    private final SortedMap<String, SortedMap<String, ChannelCore>> channelCores = new TreeMap<>();

    /**
     * Only setInitialized sets it to true; init's config-file failure sets it to false. It gates
     * the float cleanup in dispose, requestPermissions, translation, account info and the exit
     * dialog.
     */
    private boolean initialized = false;
    /**
     * Boolean.parseBoolean yields true only for "true" in any case, so a missing Debug_Switch key
     * leaves logging off.
     */
    public static boolean debugMode = false;

    //FloatService
    public boolean floatEnabled = false;
    /**
     * Records whether showFloatWindow or hideFloatWindow ran last; resume and pause reach
     * FloatManager only when this flag and floatEnabled are both true.
     */
    private boolean floatVisible = false;
    /**
     * Built by createLogoutDialog or showExitDialog, shown by showExitDialog, and cancelled when
     * the last tracked Activity is destroyed.
     */
    private LogoutDialog logoutDialog = null;
    public ArrayList<FloatItemData> floatItems = new ArrayList<>();
    public ArrayList<FloatItemData> floatItemsCache = new ArrayList<>();

    /**
     * Private constructor, so getInstance is the only way to get a manager.
     */
    private CoreSdkManager() {
    }

    /**
     * The outer null check avoids taking the lock once the manager exists; the inner one stops two
     * racing threads from each creating a manager.
     */
    public static CoreSdkManager getInstance() {
        if (instance == null) {
            synchronized (CoreSdkManager.class) {
                if (instance == null) {
                    instance = new CoreSdkManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void init(final Activity activity, final String appkey, final RastarCallback callback) {
        // All checks and setup run later on the main looper, so the IllegalStateExceptions below
        // are thrown there and not to init's caller.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (activity == null) {
                    throw new IllegalStateException("RastarSDK init exception, activity is null!");
                }
                // Registration happens before the appkey and callback checks, so Activities are
                // tracked even when those checks throw.
                activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);

                if (appkey == null || appkey.isEmpty()) {
                    throw new IllegalStateException("RastarSDK init exception, appKey is null or illegal!");
                }
                if (callback == null) {
                    throw new IllegalStateException("RastarSDK init exception, rastarCallback is null!");
                }
                CoreSdkManager.this.callback = callback;
                CoreSdkManager.this.appKey = appkey;
                CoreSdkManager.this.activity = activity;
                try {
                    // Picasso throws if a singleton is already installed, for example on a second
                    // init; the empty catch lets init go on with the existing instance.
                    Picasso.setSingletonInstance(new Picasso.Builder(CoreSdkManager.this.activity.getApplicationContext()).build());
                } catch (Exception e) {
                }
                CoreSdkManager.this.spHelper = new SPHelper(CoreSdkManager.this.activity, "rs_sdk_config");
                CoreSdkManager.this.spHelper.put("app_key", CoreSdkManager.this.appKey);
                // A missing properties file aborts init here, before channel configs load or any
                // module starts.
                try {
                    Properties props = new Properties();
                    AssetManager assetManager = activity.getResources().getAssets();
                    InputStream inputStream = assetManager.open(SDKConstants.CONFIG_FILE_NAME);
                    props.load(inputStream);
                    inputStream.close();
                    debugMode = Boolean.parseBoolean(props.getProperty("Debug_Switch"));
                } catch (IOException io) {
                    initialized = false;
                    throw new IllegalStateException(String.format("RastarSdk config file '%s' not found on assets resource, please check it.", SDKConstants.CONFIG_FILE_NAME));
                }
                // Must follow the properties read because the logger switch comes from debugMode.
                setupLogger(activity);
                // Fills channelCores, which initCoreModules and every lifecycle dispatch read; if
                // onApplicationCreate already loaded the configs, putAll simply replaces the same
                // entries.
                loadChannelConfigs(CoreSdkManager.this.activity);

                //初始化Appsflyer
                RSAbsCore appsflyerSdkManager = (RSAbsCore) ModuleRegistry.getModule("APPSFLYER", "CORE");
                // This module is initialized before the permission request; initCoreModules
                // removes its key, so it is not initialized a second time.
                if (appsflyerSdkManager != null) {
                    appsflyerSdkManager.init(CoreSdkManager.this.activity, appkey, callback);
                }
                requestInitPermissions();

            }
        });
    }

    /**
     * Continues init once the permission check answers; it reads the activity, appKey and callback
     * fields, so init must have stored them first.
     */
    public void requestInitPermissions() {
        prepareInit();
        // 初始化权限请求
        PermissionManager.getInstance().checkPermissions(activity, true, new RastarCallback() {
            @Override
            public void onResult(@NonNull RastarResult result) {
                // Only code 1005 continues to initSdk; any other code goes to userExit, which
                // disposes the SDK and reports 1003 instead of finishing init.
                if (result.code != 1005) {
                    getInstance().userExit();
                } else {
                    LogUtils.d("init permissions request success. called onFinish.");
                    initSdk(activity, appKey, callback);
                }
            }
        });
    }


    /**
     * The CORE modules start synchronously, then TrackManager and InitManager start inside the
     * advertising id callback whether or not the id was found, because the result is ignored. With
     * a cached id this all happens within this call; otherwise it waits for the background task.
     */
    private void initSdk(final Activity activity, final String appkey, final RastarCallback callback) {
        // 初始化各个模块
        initCoreModules(activity, appkey, callback);

        // 获取 Advertising Id
        getGoogleAdvertisingID(activity, new RastarCallback() {
            @Override
            public void onResult(@NonNull RastarResult result) {
                TrackManager.getInstance().init(CoreSdkManager.this.activity);
                new InitManager().initialize(activity, appkey, callback);
            }
        });
    }

    /**
     * Sdk Logger Setup
     */
    private void setupLogger(Activity activity) {
        // Logging follows debugMode, file logging stays off, and the resulting builder's toString
        // is written through LogUtils.d.
        LogUtils.d(new LogUtils.Builder(activity)
                .setLogSwitch(debugMode)
                .setGlobalTag(LOG_TAG)
                .setLog2FileSwitch(false)
                .setLogHeadSwitch(true)
                .setBorderSwitch(true)
                .toString());
    }


    /**
     * Static nested class, so it holds no reference to the manager; the lookup runs on an
     * AsyncTask worker and the result is delivered in onPostExecute on the main thread.
     */
    private static class AdvertisingIdTask extends AsyncTask<Void, Void, String> {
        /**
         * The task keeps the Context it is given for the duration of the lookup, which is why the
         * lint warning is suppressed.
         */
        @SuppressLint("StaticFieldLeak")
        private Context context;
        private RastarCallback callback;

        AdvertisingIdTask(Context context, RastarCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchAdvertisingId(params);
        }

        @Override
        protected void onPostExecute(String adId) {
            onAdvertisingIdFetched(adId);
        }

        /**
         * Play services being missing or repairable, or an IOException, each leave adInfo null, so
         * the method returns null; the exceptions are only printed.
         */
        protected String fetchAdvertisingId(Void[] params) {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            String adId = null;
            if (adInfo != null) {
                try {
                    adId = adInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            return adId;
        }

        /**
         * A null or empty id yields code 400 with that value as data; any other id yields 200 with
         * the id. Nothing happens without a callback.
         */
        protected void onAdvertisingIdFetched(String adId) {
            if (callback != null) {
                if (TextUtils.isEmpty(adId)) {
                    callback.onResult(new RastarResult(400, adId, "Get advertising id failed"));
                } else {
                    callback.onResult(new RastarResult(200, adId, "Get advertising id success"));
                }
            }
        }
    }

    /**
     * Loads channel configs from the Application's assets so CORE modules can receive
     * onApplicationCreate before any Activity or init exists.
     */
    @Override
    public void onApplicationCreate(@NonNull Application application) {
        super.onApplicationCreate(application);
        loadChannelConfigs(application);
        // 核心模块
        SortedMap<String, ChannelCore> cores = getCoresByInnerKey("CORE");
        for (String key : cores.keySet()) {
            RSAbsCore core = ((RSAbsCore) ModuleRegistry.getModule(key, "CORE"));
            if (core == null) continue;
            core.onApplicationCreate(application);
        }
    }

    /**
     * Float and permission cleanup run only after a successful init. The user, pay and track
     * modules and every registered CORE module are always disposed.
     */
    @Override
    public void dispose() {
        if (initialized) {
            if (floatEnabled) {
                FloatManager.getInstance().hideFlowBall();
            }
            FloatManager.getInstance().release();
            PermissionManager.getInstance().clear();
        }

        SdkUserModule.getInstance().dispose();
        SdkPayManager.getInstance().dispose();
        TrackManager.getInstance().dispose();

        //核心模块
        SortedMap<String, ChannelCore> cores = getCoresByInnerKey("CORE");
        for (String key : cores.keySet()) {
            RSAbsCore core = ((RSAbsCore) ModuleRegistry.getModule(key, "CORE"));
            if (core == null) continue;
            core.dispose();
        }
        // Before init no callbacks were registered and activity is null, so unregistration is
        // skipped.
        if (activity != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        // Callbacks were unregistered just above, so destroy events from these finish calls do not
        // remove entries from the list being iterated.
        if (!activities.isEmpty()) {
            for (Activity activity : activities) {
                activity.finish();
            }
        }
        // Only the static reference is dropped; this object's fields keep their values, which lets
        // userExit still read callback afterwards.
        instance = null;
    }

    @Override
    public void userExit() {
        // 手动把在线计时停掉
        TrackManager.getInstance().stopOnlineTracking();

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // dispose does not clear callback, so it is still set for the exit result. Before
                // init there is no callback to answer.
                dispose();
                // 退出后的回调在其他模块dispose之后再发
                if (callback != null) {
                    callback.onResult(new RastarResult(1003, null, "exit game success."));
                }
            }
        });
    }

    @Override
    public void onStart() {
        // Every lifecycle hook follows this pattern: take the "CORE" row of each channel, look up
        // its module and skip channels with no registered module.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SortedMap<String, ChannelCore> coresMap = getCoresByInnerKey("CORE");
                for (String key : coresMap.keySet()) {
                    RSAbsCore core = ((RSAbsCore) ModuleRegistry.getModule(key, "CORE"));
                    if (core == null) continue;
                    core.onStart();
                }
            }
        });
    }

    @Override
    public void onRestart() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SortedMap<String, ChannelCore> coresMap = getCoresByInnerKey("CORE");
                for (String key : coresMap.keySet()) {
                    RSAbsCore core = ((RSAbsCore) ModuleRegistry.getModule(key, "CORE"));
                    if (core == null) continue;
                    core.onRestart();
                }
            }
        });
    }

    @Override
    public void onResume() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Float handling runs before the CORE modules receive onResume.
                if (floatEnabled && floatVisible) {
                    FloatManager.getInstance().handleResume();
                }
                SortedMap<String, ChannelCore> coresMap = getCoresByInnerKey("CORE");
                for (String key : coresMap.keySet()) {
                    RSAbsCore core = ((RSAbsCore) ModuleRegistry.getModule(key, "CORE"));
                    if (core == null) continue;
                    core.onResume();
                }
            }
        });
    }

    @Override
    public void onPause() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Uses the same two-flag condition as onResume; the non-short-circuit & gives the
                // same result for two plain booleans.
                if (floatEnabled & floatVisible) {
                    FloatManager.getInstance().handlePause();
                }
                SortedMap<String, ChannelCore> coresMap = getCoresByInnerKey("CORE");
                for (String key : coresMap.keySet()) {
                    RSAbsCore core = ((RSAbsCore) ModuleRegistry.getModule(key, "CORE"));
                    if (core == null) continue;
                    core.onPause();
                }
            }
        });
    }

    @Override
    public void onStop() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SortedMap<String, ChannelCore> coresMap = getCoresByInnerKey("CORE");
                for (String key : coresMap.keySet()) {
                    RSAbsCore core = ((RSAbsCore) ModuleRegistry.getModule(key, "CORE"));
                    if (core == null) continue;
                    core.onStop();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SortedMap<String, ChannelCore> coresMap = getCoresByInnerKey("CORE");
                for (String key : coresMap.keySet()) {
                    RSAbsCore core = ((RSAbsCore) ModuleRegistry.getModule(key, "CORE"));
                    if (core == null) continue;
                    core.onDestroy();
                }
            }
        });
    }

    @Override
    public void onNewIntent(final Intent intent) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SortedMap<String, ChannelCore> coresMap = getCoresByInnerKey("CORE");
                for (String key : coresMap.keySet()) {
                    RSAbsCore core = ((RSAbsCore) ModuleRegistry.getModule(key, "CORE"));
                    if (core == null) continue;
                    core.onNewIntent(intent);
                }
            }
        });
    }

    @Override
    public void handleOnRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // PermissionManager matches the request code to its pending check, which in turn answers
        // the callback given to checkPermissions.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                PermissionManager.getInstance().onRequestResult(requestCode, permissions, grantResults);
            }
        });
    }

    @Override
    public void addGameInitPermissions(final RSPermissionWrapper... permissions) {
        // Posted like init, so when both are called from the same thread this runs in call order
        // relative to init's setup.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                PermissionManager.getInstance().addPermissions(Arrays.asList(permissions), true);
            }
        });
    }

    public void requestPermissions(final Activity activity, final RastarCallback callback, final RSPermissionWrapper... permissions) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Before init the caller gets 1004 and no permission state changes.
                if (!initialized) {
                    if (callback != null) {
                        callback.onResult(new RastarResult(1004, null, "Sdk not initialized"));
                    }
                    return;
                }
                // reset drops earlier entries, so only the permissions passed here are checked;
                // false is passed where init passes true.
                PermissionManager.getInstance().reset();
                PermissionManager.getInstance().addPermissions(Arrays.asList(permissions), true);
                PermissionManager.getInstance().checkPermissions(activity, false, callback);
            }
        });
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns whatever RSCallbackManager reports for this activity result.
        return RSCallbackManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getAppID() {
        // A non-empty sdkInfo.appId selects sdkInfo; otherwise the assets file is read again on
        // every call.
        if (sdkInfo != null && !TextUtils.isEmpty(sdkInfo.appId)) {
            return sdkInfo.appId;
        }
        return readConfigProperty(activity, "app_id");
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public String getCCHID() {
        // The choice depends on sdkInfo.appId, as in the other getters, so an sdkInfo with an
        // empty appId falls back to cch_id from the file.
        if (sdkInfo != null && !TextUtils.isEmpty(sdkInfo.appId)) {
            return sdkInfo.cchId;
        }
        return readConfigProperty(activity, "cch_id");
    }

    @Override
    public String getMDID() {
        if (sdkInfo != null && !TextUtils.isEmpty(sdkInfo.appId)) {
            return sdkInfo.mdId;
        }
        return readConfigProperty(activity, "md_id");
    }

    @Override
    public String getSDKVersion() {
        if (sdkInfo != null && !TextUtils.isEmpty(sdkInfo.appId)) {
            return sdkInfo.sdkVersion;
        }
        return readConfigProperty(activity, "sdk_version");
    }

    /**
     * Loads the whole properties file on each call; a missing key gives null, and a file that
     * cannot be opened gives "". It needs a non-null activity.
     */
    private String readConfigProperty(Activity activity, String key) {
        Properties props = new Properties();
        try {
            AssetManager assetManager = activity.getResources().getAssets();
            InputStream inputStream = assetManager.open(SDKConstants.CONFIG_FILE_NAME);
            props.load(inputStream);
            inputStream.close();
            return props.getProperty(key);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Bound to the main looper; post always queues, so even a call made on the main thread runs
     * later, never inline.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runnables posted here run in the order they were posted.
     */
    public void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private void prepareInit() {

    }

    /**
     * Activities created after init registered the callbacks; onActivityCreated skips duplicates
     * and onActivityDestroyed removes them.
     */
    private final List<android.app.Activity> activities = new ArrayList<>();

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(android.app.Activity activity, Bundle savedInstanceState) {
            if (activities.contains(activity)) {
                return;
            }
            activities.add(activity);
        }

        @Override
        public void onActivityStarted(android.app.Activity activity) {
        }

        @Override
        public void onActivityResumed(android.app.Activity activity) {
        }

        @Override
        public void onActivityPaused(android.app.Activity activity) {
        }

        @Override
        public void onActivityStopped(android.app.Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(android.app.Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(android.app.Activity activity) {
            activities.remove(activity);
            if (activities.size() < 1) { // 没有activity时，如果退出dialog可见就关闭
                if (logoutDialog != null && logoutDialog.isShowing()) {
                    logoutDialog.cancel();
                }
            }
        }
    };

    /**
     * Returns null before init or once the stored Activity is finishing.
     */
    public String getDeviceId() {
        if (activity != null && !activity.isFinishing()) {
            return new DeviceIdUtil(activity).getSDKDeviceId();
        } else {
            return null;
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public SPHelper getSpHelper() {
        return spHelper;
    }

    public SdkConfig getSdkInfo() {
        return sdkInfo;
    }

    public RastarCallback getCallback() {
        return this.callback;
    }

    /**
     * Null until initialized is true and sdkInfo is set; getCurrentAccountInfo skips the
     * initialized check.
     */
    public AccountInfo getAccountInfo() {
        if (!initialized || sdkInfo == null) {
            return null;
        }
        return sdkInfo.accountInfo;
    }

    /**
     * Silently ignored before init or while sdkInfo is null.
     */
    public void setAccountInfo(AccountInfo accountInfo) {
        if (!initialized || sdkInfo == null) {
            return;
        }
        this.sdkInfo.accountInfo = accountInfo;
    }

    public void setChannelConfig(SDKChannelConfig channelConfig) {
        this.channelConfig = channelConfig;
    }

    @Override
    public SDKChannelConfig getChannelConfig() {
        return this.channelConfig;
    }

    public Activity getActivity() {
        return this.activity;
    }

    /**
     * Requires sdkInfo to be set. The logout settings come from apiConfig, then its dialog, then
     * its logout, and stay null if any of these is missing. Any earlier dialog is replaced.
     */
    public void createLogoutDialog() {
        logoutDialog = new LogoutDialog(activity);
        ApiLogout logout = null;
        if (sdkInfo.apiConfig != null) {
            ApiDialog apiDialog = sdkInfo.apiConfig.getDialog();
            if (apiDialog != null) {
                logout = apiDialog.getLogout();
            }
        }
        logoutDialog.setLogout(logout);
    }

    public void translateText(String targetText, String targetLang, String sourceLang, RastarCallback callback) {
        // Before init none of the translation calls run, and their callbacks are never called.
        if (initialized) {
            TranslateManager.getInstance().translateText(targetText, targetLang, sourceLang, callback);
        }
    }

    public void detectTextLanguage(String text, RastarCallback callback) {
        if (initialized) {
            TranslateManager.getInstance().detectTextLanguage(text, callback);
        }
    }

    public void getSupportedLanguages(RastarCallback callback) {
        if (initialized) {
            TranslateManager.getInstance().getSupportedLanguage(callback);
        }
    }

    /**
     * Throws NullPointerException when no Activity has been stored.
     */
    public Context getContext() {
        return this.activity.getApplicationContext();
    }

    /**
     * The visible flag changes only when floating is enabled; hideFloatWindow below clears it in
     * every case.
     */
    public void showFloatWindow() {
        if (floatEnabled) {
            floatVisible = true;
            FloatManager.getInstance().showFlowBall();
        }
    }

    public void hideFloatWindow() {
        floatVisible = false;
        if (floatEnabled) {
            FloatManager.getInstance().hideFlowBall();
        }
    }

    public void showFunctionView(final RSFunctionViewType type) {
        // The floatEnabled check happens now, but the window opens later on the main thread.
        if (floatEnabled) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    FloatManager.getInstance().openFloatWindow(type);
                }
            });
        }
    }

    /**
     * Shows the dialog only when initialized and a dialog exists. With an Activity but no shown
     * dialog, it stores a new dialog with no logout settings, which a later call in the
     * initialized state will show. With no Activity it exits directly.
     */
    public void showExitDialog() {
        if (initialized && logoutDialog != null) {
            logoutDialog.show();
        } else {
            if (activity != null) {
                logoutDialog = new LogoutDialog(activity);
                logoutDialog.setLogout(null);
            } else {
                userExit();
            }
        }
    }

    @Nullable
    public AccountInfo getCurrentAccountInfo() {
        if (sdkInfo == null) {
            return null;
        }
        return sdkInfo.accountInfo;
    }

    public boolean isDebugMode() {
        return CoreSdkManager.debugMode;
    }


    /************************* Channel Core *************************/
    public synchronized boolean hasCore(String outerKey, String innerKey) {
        // An empty or null key gives false without taking the map lock.
        if (TextUtils.isEmpty(outerKey) || TextUtils.isEmpty(innerKey)) {
            return false;
        }
        synchronized (channelCores) {
            return channelCores.containsKey(outerKey) && channelCores.get(outerKey).containsKey(innerKey);
        }
    }

    public synchronized ChannelCore getCore(String outerKey, String innerKey) {
        // Gives null for empty keys, an unknown channel or a missing module kind.
        if (TextUtils.isEmpty(outerKey) || TextUtils.isEmpty(innerKey)) {
            return null;
        }
        synchronized (channelCores) {
            if (channelCores.containsKey(outerKey)) {
                return channelCores.get(outerKey).get(innerKey);
            } else {
                return null;
            }
        }
    }

    public synchronized SortedMap<String, ChannelCore> getCores(String outerKey) {
        // An empty key gives a new empty map, but an unknown channel gives null. A known channel
        // gives the stored inner map itself, so changing it changes channelCores.
        if (TextUtils.isEmpty(outerKey)) {
            return new TreeMap<>();
        }
        synchronized (channelCores) {
            return channelCores.get(outerKey);
        }
    }

    public synchronized SortedMap<String, ChannelCore> getCoresByInnerKey(String innerKey) {
        // Builds a new map keyed by channel; for example rows GOOGLE{CORE, PAY} and LIVEOPS{PUSH}
        // give {GOOGLE: core} for "CORE". Because it is a copy, removing entries from it leaves
        // channelCores unchanged.
        if (TextUtils.isEmpty(innerKey)) {
            return new TreeMap<>();
        }
        synchronized (channelCores) {
            SortedMap<String, ChannelCore> result = new TreeMap<>();
            SortedMap<String, ChannelCore> row;
            for (String outerKey : channelCores.keySet()) {
                row = channelCores.get(outerKey);
                if (row.containsKey(innerKey)) {
                    result.put(outerKey, row.get(innerKey));
                }
            }
            return result;
        }
    }

    /************************* Channel Configuration *************************/
    private void loadChannelConfigs(Context context) {
        // Scans only the top level of assets/rsdk. An error on one file is logged and the next
        // file is tried, while a failure to list the folder stops the whole load.
        try {
            String[] names = context.getAssets().list("rsdk");
            for (String name : names) {
                try {
                    // 运营商sdk配置文件以rsdk_channel_config_开头,.xml结尾
                    if (!name.matches("rsdk_channel_config_\\w*.xml")) {
                        continue;
                    }
                    ChannelCoreConfig config = ChannelConfigParser.parse(context.getAssets().open("rsdk" + File.separator + name));
                    if (config != null) {
                        // putAll replaces the entire row for a channel, so if two files name the
                        // same channel, the file read later wins.
                        channelCores.putAll(config.getChannelMap());
                    }
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    LogUtils.e(LOG_TAG, String.format("Parse channel config file '%s' error: %s", name, e.getMessage()));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.e(LOG_TAG, "Load channel config error: " + e.getMessage());
        }
    }


    private void initCoreModules(Activity activity, String appkey, RastarCallback callback) {
        SortedMap<String, ChannelCore> cores = getCoresByInnerKey("CORE");
        // Removes the module init already started; this changes only the copy returned by
        // getCoresByInnerKey.
        cores.remove("APPSFLYER");
        for (String key : cores.keySet()) {
            RSAbsCore core = ((RSAbsCore) ModuleRegistry.getModule(key, "CORE"));
            if (core == null) continue;
            core.init(activity, appkey, callback);
        }
    }

    @Override
    public void getGoogleAdvertisingID(Context context, final RastarCallback callback) {
        // ad_id is cached in the same "rs_sdk_config" preferences that init uses.
        final SPHelper spHelper = new SPHelper(context, "rs_sdk_config");
        String adId = spHelper.getString("ad_id", "");
        // A missing or empty cached value triggers a background fetch; any other value is answered
        // synchronously on the caller's thread.
        if (TextUtils.isEmpty(adId)) {
            // 从Google获取
            new AdvertisingIdTask(context, new RastarCallback() {
                @Override
                public void onResult(@NonNull RastarResult result) {
                    if (TextUtils.isEmpty(result.data)) {
                        // 获取失败
                        if (callback != null) {
                            // A failed fetch reports 400 with null data and leaves the cache
                            // unchanged, so the next call tries Google again.
                            callback.onResult(new RastarResult(400, null, "error"));
                        }
                    } else {
                        // 获取成功, 缓存 ad_id
                        spHelper.put("ad_id", result.data);
                        if (callback != null) {
                            callback.onResult(new RastarResult(200, result.data, "success"));
                        }
                    }
                }
            }).execute();
        } else {
            // SharedPreference中存在,直接从SharedPreference中获取
            if (callback != null) {
                callback.onResult(new RastarResult(200, adId, "Get adId success from shared preference cache"));
            }
        }
    }

    public void setLiveOpsIconStyle(Context context, String iconName, String url, int resId) {
        // Does nothing when no module is registered as LIVEOPS/PUSH.
        RSAbsPush livePushManager = (RSAbsPush) ModuleRegistry.getModule("LIVEOPS", "PUSH");
        if (livePushManager != null) {
            livePushManager.setLiveOpsNotificationIconStyle(context, iconName, url, resId);
        }
    }

    @Override
    public boolean isGooglePlayServiceAvailable(Context context) {
        // Returns false when no module is registered as GOOGLE/CORE.
        RSAbsCore googleCore = (RSAbsCore) ModuleRegistry.getModule("GOOGLE", "CORE");
        return googleCore != null && googleCore.isGooglePlayServiceAvailable(context);
    }

    @Override
    public void onLoginSuccess(AccountInfo accountInfo) {
        // Unlike the lifecycle hooks, this runs on the caller's thread and is not posted to the
        // main thread.
        SortedMap<String, ChannelCore> coresMap = getCoresByInnerKey("CORE");
        for (String key : coresMap.keySet()) {
            RSAbsCore core = ((RSAbsCore) ModuleRegistry.getModule(key, "CORE"));
            if (core == null) continue;
            core.onLoginSuccess(accountInfo);
        }
    }
}
