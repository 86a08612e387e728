/*
 * Starts the SDK: reads the bundled properties config, builds the SdkConfig stored on
 * CoreSdkManager, picks the channel core whose channel id matches the config's cch_id, then posts
 * the init request. A parsed response, or after three failed attempts a cached or bundled
 * fallback, goes to onInitDataReady. That method fills sdkInfo, starts the user, float-window and
 * pay modules, marks the SDK initialized and reports code 1001. Failures along the way report 1002
 * through the same callback. State is shared through the CoreSdkManager singleton and the SP keys
 * init_url and sdk_cached_init_data, and sdkInfo must be built before onInitDataReady writes into
 * it.
 */
package com.solrotra.sdk.oversea.na.core.init;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.solrotra.sdk.library.utils.AppUtils;
import com.solrotra.sdk.library.utils.DeviceUtils;
import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.api.RastarResult;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.core.ModuleRegistry;
import com.solrotra.sdk.oversea.na.core.RSAbsCore;
import com.solrotra.sdk.oversea.na.core.init.entity.ApiData;
import com.solrotra.sdk.oversea.na.core.init.entity.InitData;
import com.solrotra.sdk.oversea.na.core.init.entity.SDKChannelConfig;
import com.solrotra.sdk.oversea.na.core.init.entity.WebData;
import com.solrotra.sdk.oversea.na.framework.common.SDKConstants;
import com.solrotra.sdk.oversea.na.framework.config.SdkConfig;
import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;
import com.solrotra.sdk.oversea.na.framework.model.http.HttpClient;
import com.solrotra.sdk.oversea.na.framework.model.http.callback.ApiCallback;
import com.solrotra.sdk.oversea.na.framework.model.http.entity.ResponseData;
import com.solrotra.sdk.oversea.na.framework.model.sp.SPHelper;
import com.solrotra.sdk.oversea.na.framework.utils.CheckUtils;
import com.solrotra.sdk.oversea.na.framework.utils.SDKUtils;
import com.solrotra.sdk.oversea.na.framework.view.debug.DebugDialog;
import com.solrotra.sdk.oversea.na.module.floatwindow.FloatManager;
import com.solrotra.sdk.oversea.na.module.floatwindow.entity.FloatItemData;
import com.solrotra.sdk.oversea.na.module.floatwindow.image.ImagePreloader;
import com.solrotra.sdk.oversea.na.module.pay.analyze.PayAnalyzer;
import com.solrotra.sdk.oversea.na.module.translate.TranslateManager;
import com.solrotra.sdk.oversea.na.module.user.UserManager;
import com.solrotra.sdk.oversea.na.pay.SdkPayManager;
import com.solrotra.sdk.oversea.na.track.TrackManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class InitManager {
    private String logTag = "InitManager" ;

    /**
     * Bound to the main looper, so retry attempts scheduled here run requestInitData on the main
     * thread after their delay.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * All work, including the network request, starts from here; the outcome arrives later through
     * the callback, not as a return value.
     */
    public void initialize(@NonNull Activity activity, String appKey, RastarCallback callback) {
        loadConfiguration(activity, appKey, callback);
    }

    /**
     * load configuration file
     * read config info..
     */
    private void loadConfiguration(@NonNull final Activity activity, String appKey, final RastarCallback callback) {
        String fileName = SDKConstants.CONFIG_FILE_NAME;
        Properties properties = new Properties();
        try {
            // If the asset is missing or unreadable, the IOException branch below reports 1002,
            // shows a debug dialog and returns before any request is sent.
            InputStream inputStream = activity.getResources().getAssets().open(fileName);
            properties.load(inputStream);
            inputStream.close();

            // The config's sdk_version must equal this literal exactly; a missing key yields null,
            // which also fails. That path reports 1002 and returns before sdkInfo is built, so no
            // init request is made.
            if (!"2.1.5".equals(properties.getProperty("sdk_version"))) {
                final String dialogMsg = "rastar_na_config.ini file sdk_version mismatching code version. please check config file.";
                LogUtils.d(dialogMsg);
                notifyResult(callback, 1002, dialogMsg, null);
                TrackManager.getInstance().trackError("error_init", dialogMsg);
                // Unlike dialogMsg, this debug text shows both the config's version and the
                // expected one side by side.
                final String msg = "rastar_na_config.ini file sdk_version mismatching code version. " +
                        "\nLocal version = " + properties.getProperty("sdk_version") +
                        "\nSDK version = 2.1.5" +
                        "\nplease check config file.";

                DebugDialog.showDebugDialog(activity, "error_init", msg);
                return;
            }

            // The config file's cch_id is both stored and used to select the channel, while the
            // appKey argument only goes to withChannel.
            String configCchId = properties.getProperty("cch_id");
            // init sdk info
            CoreSdkManager.getInstance().sdkInfo = new SdkConfig.ConfigBuilder()
                    .withChannel(appKey)
                    .withAppId(properties.getProperty("app_id"))
                    .withCchId(configCchId)
                    .withMdId(properties.getProperty("md_id"))
                    .withSdkVersion(properties.getProperty("sdk_version"))
                    .withAppsFlyerKey(properties.getProperty("Appflyer_key"))
                    .withSdkStyle(properties.getProperty("sdk_style"))
                    .withAutoShowFlowBall(Boolean.parseBoolean(properties.getProperty("autoShowFlowBall", "true")))
                    .withHkType(Boolean.parseBoolean(properties.getProperty("isHKType", "false")))
                    .withAutoLogin(Boolean.parseBoolean(properties.getProperty("autoLogin", "false")))
                    .withAutoShowLoginAgreement(Boolean.parseBoolean(properties.getProperty("autoShowLoinAgreement", "false")))
                    .build();
            // With no api_host key the host is set to an empty string rather than left unchanged.
            ApiEndpoints.setApiHost(properties.getProperty("api_host", ""));

            // Runs after sdkInfo is set; when no core matches, the channel config on
            // CoreSdkManager is left as it was.
            selectChannel(configCchId);

        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.d("initConfiguration -> IOException -> " + e.toString());
            notifyResult(callback, 1002, "configuration file loading error.", null);
            TrackManager.getInstance().trackError("error_init", "init fail. config file load error.");
            final String msg = "init fail. config file load error.please check the configuration file.";
            DebugDialog.showDebugDialog(activity, "error_init", msg);
            return;
        }

        // report device info...
        TrackManager.getInstance().reportDeviceInfo(activity);
        // track init event..
        TrackManager.getInstance().trackEvent("init", null);
        // The first attempt uses retryCount 0, the only attempt on which a non-200 response shows
        // a debug dialog.
        requestInitData(activity, 0, callback);
    }

    /**
     * select the channel and set..
     */
    private void selectChannel(String cchId) {
        // A null or empty cch_id selects no channel at all.
        if (TextUtils.isEmpty(cchId)) {
            return;
        }
        // Walks every registered CORE entry and takes the first core whose channel id equals
        // cchId; the break keeps later matches from overriding it.
        for (String channel : CoreSdkManager.getInstance().getCoresByInnerKey("CORE").keySet()) {
            RSAbsCore core = (RSAbsCore) ModuleRegistry.getModule(channel, "CORE");
            if (core != null) {
                SDKChannelConfig channelConfig = core.getChannelConfig();
                if (channelConfig != null) {
                    if (cchId.equals(channelConfig.getChannelId())) {//通过cchId选择SDK渠道
                        CoreSdkManager.getInstance().setChannelConfig(channelConfig);
                        break;
                    }
                }
            }
        }
    }

    /**
     * request init data
     */
    private void requestInitData(@NonNull final Activity activity, final int retryCount, final RastarCallback callback) {
        // set the params
        HashMap<String, String> params = new HashMap<>();
        params.put("app_ver", AppUtils.getAppVersionName(activity));
        params.put("app_vercode", String.valueOf(AppUtils.getAppVersionCode(activity)));
        params.put("android_id", DeviceUtils.getAndroidID(activity));

        // get ad id
        String adId = new SPHelper(activity, "rs_sdk_config").getString("ad_id", "");
        // ad_id is sent only when a non-empty value was stored earlier in the rs_sdk_config
        // preferences.
        if (!TextUtils.isEmpty(adId)) {
            params.put("ad_id", adId);
        }

        // An init URL saved from an earlier successful response overrides the built-in endpoint
        // for this and every later attempt.
        String initUrl = CoreSdkManager.getInstance().getSpHelper().getString("init_url", null);

        String host = TextUtils.isEmpty(initUrl) ? ApiEndpoints.INIT_GET : initUrl;

        HttpClient.getInstance().post(5, host, params, new ApiCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, ResponseData responseData) {
                // Null means a non-200 code or malformed JSON; both go through the same retry path
                // as a network failure.
                InitData initData = InitResponseParser.parseInitData(retryCount, callback, responseData);
                // check the init data is null or init fail.
                if (initData == null) {
                    retryInitData(activity, retryCount, null, callback);
                    return;
                }

                //init translate key, first process the translation
                String translation_key = initData.getTranslation_key();
                // The translation key is decoded and applied before onInitDataReady, so the
                // modules it starts already have translations.
                if (!TextUtils.isEmpty(translation_key)) {
                    TranslateManager.getInstance().init(SDKUtils.decodeSpecial(translation_key));
                }

                // Logger test switch ..
                if (initData.getIs_test_device() == 1) {
                    CoreSdkManager.debugMode = true;
                    LogUtils.sLogSwitch= true;
                }

                // Runs before the caching below, so when the init check fails and 1002 is
                // reported, the response is still cached.
                onInitDataReady(initData, callback);

                // save api data..
                ApiData api = initData.getApi();
                // The stored URL becomes the endpoint that requestInitData reads on the next init.
                if (!TextUtils.isEmpty(api.getInit_api())) {
                    CoreSdkManager.getInstance().getSpHelper().put("init_url", initData.getApi().getInit_api());
                }

                // Only the api and web parts are cached, so a later fallback from this cache
                // brings back an InitData whose other fields, such as the translation key, test
                // flag and timestamp, are at their defaults.
                InitData cacheInitData = new InitData();
                cacheInitData.setApi(api);
                cacheInitData.setWeb(initData.getWeb());
                try {
                    String initDataStr = new Gson().toJson(cacheInitData);
                    CoreSdkManager.getInstance().getSpHelper().put("sdk_cached_init_data", initDataStr);
                } catch (JsonSyntaxException ignore) {}

                LogUtils.d(logTag, "init response success");

                // Called after every successful response, whether or not the init check passed.
                SdkPayManager.getInstance().notifySupplementDelivery();
            }

            @Override
            public void onFailure(Throwable error) {
                // Each failed attempt is also tracked separately as an error_init event.
                retryInitData(activity, retryCount, error, callback);

                final String msg = error.toString();
                TrackManager.getInstance().trackError("error_init", msg);
            }

        });
    }

    /**
     * retry to request init data when the request is fail...
     */
    private void retryInitData(@NonNull final Activity activity, final int retryCount, final @Nullable Throwable error, RastarCallback callback) {
        // Attempts 0 and 1 reschedule with delays of (0+1)*1000 = 1000 ms and (1+1)*1000 = 2000
        // ms, so there are three requests in all. Only a failure with retryCount 2 falls through
        // to the fallbacks below.
        if (retryCount < 2) {//request three times max.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestInitData(activity, retryCount + 1, callback);
                }
            }, (retryCount + 1) * 1000);
            return;
        }

        //data is null or parse data exception..
        InitData initData = loadCachedInitData();
        if (initData == null) {
            initData = loadDefaultInitData(activity);
        }
        if (initData == null) {
            // The message comes only from the last failure and is empty when that attempt ended in
            // a null parse rather than an exception.
            notifyResult(callback, 1002, error == null ? "" : error.toString(), null);
            return;
        }
        onInitDataReady(initData, callback);
        // Fallback data triggers supplement delivery just as a live response does.
        SdkPayManager.getInstance().notifySupplementDelivery();
    }

    /**
     * Returns null both when nothing was cached and when the stored JSON fails to parse, so the
     * caller moves on to the bundled asset.
     */
    private InitData loadCachedInitData() {
        String initDataStr = CoreSdkManager.getInstance().getSpHelper().getString("sdk_cached_init_data", "");
        if (TextUtils.isEmpty(initDataStr)) {
            return null;
        }

        try {
            return new Gson().fromJson(initDataStr, InitData.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the whole asset into memory in 1024-byte blocks and decodes it as UTF-8; any IO or
     * JSON error returns null.
     */
    private InitData loadDefaultInitData(@NonNull Activity activity) {
        InputStream inputStream;
        BufferedInputStream bufferedInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            AssetManager assetManager = activity.getAssets();
            inputStream = assetManager.open(SDKConstants.DATA_DEFAULT_FILE_NAME);
            bufferedInputStream = new BufferedInputStream(inputStream);

            byteArrayOutputStream = new ByteArrayOutputStream();

            byte[] block = new byte[1024];
            int len;
            while ((len = bufferedInputStream.read(block)) != -1) {
                byteArrayOutputStream.write(block, 0, len);
            }
            byteArrayOutputStream.flush();

            String data = byteArrayOutputStream.toString("UTF-8");

            // The finally block still runs after this return, closing both streams; closing the
            // buffered stream also closes the asset stream it wraps.
            return new Gson().fromJson(data, InitData.class);
        } catch (IOException | JsonSyntaxException e) {
            e.printStackTrace();
        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * notify init data is ready..
     */
    private void onInitDataReady(InitData initData, RastarCallback callback) {

        // When this check fails, no module is started and setInitialized is never reached, so the
        // SDK stays uninitialized.
        if (!CheckUtils.isInitCheckPassed()) {
            notifyResult(callback, 1002, "failed to pass the init check.", null);
            return;
        }

        // sync server time
        TrackManager.getInstance().syncServerTime(initData.getLocal_timestamp());

        //after the init data ready, use the init data to update the api
        ApiEndpoints.applyInitData(initData);

        // first set init data to core sdk manager info...
        CoreSdkManager.getInstance().sdkInfo.initData = initData;
        // Writes into the sdkInfo built in loadConfiguration; every path here starts from that
        // method's success branch, so sdkInfo exists.
        CoreSdkManager.getInstance().sdkInfo.apiConfig = initData.getApi();
        // Must run before FloatManager.init below so the float menus see the new item lists.
        applyFloatItems(initData.getWeb());

        //init user modules
        UserManager.getInstance().init(CoreSdkManager.getInstance().getActivity(), CoreSdkManager.getInstance().getCallback());

        //init float window
        FloatManager.getInstance().init(CoreSdkManager.getInstance().getActivity());

        SdkPayManager.getInstance().startAnalytics(CoreSdkManager.getInstance().getActivity(), CoreSdkManager.getInstance().getCallback());

        //init dialog..
        CoreSdkManager.getInstance().createLogoutDialog();

        LogUtils.d("congratulation init success");

        // The flag is set before the callback fires, so code in the callback already sees the SDK
        // as initialized.
        CoreSdkManager.getInstance().setInitialized(true);
        //Synchronous notification SDK init success..
        notifyResult(callback, 1001, "init success.", null);
        TrackManager.getInstance().broadcastEvent("init_success", null);
        TrackManager.getInstance().trackEvent("init_success", null);
        // flush the pay analyzer.
        PayAnalyzer.getInstance().flush();
    }

    /**
     * The float menu items go to both the side menu (floatItemsCache) and the More grid
     * (floatItems); their icons are fetched ahead.
     */
    private void applyFloatItems(@Nullable WebData web) {
        // Both lists are cleared first, so a missing web section or item list leaves them empty
        // instead of keeping items from an earlier init.
        CoreSdkManager manager = CoreSdkManager.getInstance();
        manager.floatItems.clear();
        manager.floatItemsCache.clear();
        if (web == null || web.getFloat_items() == null) {
            return;
        }
        manager.floatItems.addAll(web.getFloat_items());
        manager.floatItemsCache.addAll(web.getFloat_items());
        // Two URLs are queued per item, normal and selected, so three items give six URLs for the
        // preloader.
        ArrayList<String> iconUrls = new ArrayList<>();
        for (FloatItemData item : web.getFloat_items()) {
            iconUrls.add(item.getIconUrl());
            iconUrls.add(item.getSelectedIconUrl());
        }
        ImagePreloader.preloadAll(iconUrls);
    }

    private void notifyResult(RastarCallback callback, int code, String msg, String data) {
        // A null callback is skipped silently; the caller gets no result at all.
        if (callback == null) {
            return;
        }

        // The constructor takes data before msg, the reverse of this method's parameter order.
        RastarResult result = new RastarResult(code, data, msg);
        callback.onResult(result);
    }
}
