/*
 * Routes login, logout and account switching either to a channel user module found in
 * ModuleRegistry under the "USER" key, or to UserManager's own flows, depending on whether the
 * channel config asks for channel-only login. In channel mode, a channel result with code 2001
 * leads to server verification: cch_login_data is taken from the result, a token is fetched
 * through TokenApi, and the channel-login endpoint is then posted. Only when that response parses
 * into an AccountInfo does UserManager record the login and floatEnabled become true. The
 * floatEnabled flag on CoreSdkManager is shared state: logout clears it and switchAccount reads
 * it. Login and switchAccount need the SDK to be initialized first, or they report 1004.
 */
package com.solrotra.sdk.oversea.na.user;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.google.gson.JsonSyntaxException;
import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.api.RSFunctionViewType;
import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.api.RastarResult;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.core.ModuleRegistry;
import com.solrotra.sdk.oversea.na.core.init.entity.SDKChannelConfig;
import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;
import com.solrotra.sdk.oversea.na.framework.model.http.HttpClient;
import com.solrotra.sdk.oversea.na.framework.model.http.callback.ApiCallback;
import com.solrotra.sdk.oversea.na.framework.model.http.entity.ResponseData;
import com.solrotra.sdk.oversea.na.module.token.TokenApi;
import com.solrotra.sdk.oversea.na.module.floatwindow.FloatManager;
import com.solrotra.sdk.oversea.na.module.user.AccountParser;
import com.solrotra.sdk.oversea.na.module.user.UserManager;
import com.solrotra.sdk.oversea.na.module.user.entity.AccountInfo;
import com.solrotra.sdk.oversea.na.module.user.entity.BindInfo;
import com.solrotra.sdk.oversea.na.module.user.entity.UserDetail;
import com.solrotra.sdk.oversea.na.module.user.params.RequestParams;
import com.solrotra.sdk.oversea.na.track.TrackManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对外提供的用户模块，提供登录、登出以及切换账号等功能
 */
public class SdkUserModule extends RSAbsUser {
    /**
     * Lazily created singleton; dispose clears it, so the next getInstance builds a fresh module.
     */
    private static SdkUserModule instance = null;

    public static SdkUserModule getInstance() {
        // Locking on the class on every call ensures only one instance is created even when
        // threads race, at the cost of taking the lock after the instance exists.
        synchronized (SdkUserModule.class) {
            if (instance == null) {
                instance = new SdkUserModule();
            }
            return instance;
        }
    }

    @Override
    public void login(final Activity activity, String extParams, final RastarCallback callback) {
        // In channel-only mode login is delegated to the registered channel module; otherwise
        // UserManager runs the login itself, and the callback is not handed to it in that path.
        if (CoreSdkManager.getInstance().isInitialized()) {
            SDKChannelConfig channelConfig = CoreSdkManager.getInstance().getChannelConfig();
            if (channelConfig != null && channelConfig.isOnlyChannelLogin()) {
                loginWithChannel(activity, channelConfig.getChannelName(), extParams, callback);
            } else {
                UserManager.getInstance().login(activity);
            }
        } else {
            LogUtils.d("user login fail, sdk not init.");
            if (callback != null) {
                callback.onResult(new RastarResult(1004, null, "please init first."));
            }
        }
    }

    @Override
    public void logout(RastarCallback callback) {
        // switchAccount reads this flag to treat the user as logged out and start a fresh
        // UserManager switch instead of showing the switch view.
        CoreSdkManager.getInstance().floatEnabled = false;
        TrackManager.getInstance().stopOnlineTracking();
        /**
         * 单渠道登录时，交给渠道用户模块处理登出
         */
        SDKChannelConfig channelConfig = CoreSdkManager.getInstance().getChannelConfig();
        if (channelConfig != null && channelConfig.isOnlyChannelLogin()) {
            String channel = channelConfig.getChannelName();
            // In this branch the channel module's own logout delivers the callback result; if no
            // module is registered for the channel, nothing is reported.
            RSAbsUser channelUser = (RSAbsUser) ModuleRegistry.getModule(channel, "USER");
            if (channelUser != null) {
                channelUser.logout(callback);
            }
        } else {
            // Non-channel mode finishes locally: the float ball is hidden and 2010 is reported at
            // once, with no server call.
            FloatManager.getInstance().hideFlowBall();
            if (callback != null) {
                callback.onResult(new RastarResult(2010, null, "Logout success"));
            }
        }
    }

    @Override
    public void switchAccount(final Activity activity, final String extParams, final RastarCallback callback) {
        /**
         * 1. 判断SDK是否初始化
         */
        if (!CoreSdkManager.getInstance().isInitialized()) {
            LogUtils.d("user switch account fail, sdk not int.");
            if (callback != null) {
                callback.onResult(new RastarResult(1004, null, "please init first."));
            }
            return;
        }

        /**
         * 2. 如果是单渠道登录，调用渠道切换账号
         */
        SDKChannelConfig channelConfig = CoreSdkManager.getInstance().getChannelConfig();
        if (channelConfig != null && channelConfig.isOnlyChannelLogin()) {
            switchAccountWithChannel(activity, channelConfig.getChannelName(), extParams, callback);
        } else {
            // The view is shown from the main thread. The flag is read inside the posted runnable,
            // so it reflects its value when the runnable runs, not when switchAccount was called.
            CoreSdkManager.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    /**
                     * 1. 未退出，显示切换账号界面
                     */
                    if (CoreSdkManager.getInstance().floatEnabled) {
                        // UserManager decides whether the account is bound; bound accounts get the
                        // user-type switch view, others the guest-type view.
                        if (UserManager.getInstance().hasBoundAccount()) {
                            CoreSdkManager.getInstance().showFunctionView(RSFunctionViewType.RSUserTypeSwitchAccount);
                        } else {
                            CoreSdkManager.getInstance().showFunctionView(RSFunctionViewType.RSGuestTypeSwitchAccount);
                        }
                    } else {
                        /**
                         * 2. 已退出，调用UserManager接口
                         */
                        UserManager.getInstance().switchAccount(activity);
                    }
                }
            });
        }
    }

    @Override
    public void dispose() {
        // UserManager is released before the singleton is dropped, so a later getInstance returns
        // a new module.
        UserManager.getInstance().release();
        instance = null;
    }

    /**
     * Reads the current account from CoreSdkManager; a missing account, detail or bind info yields
     * false, and any one of the Google Play, email or Facebook flags is enough for true. Example:
     * bind info with only email set returns true.
     */
    public boolean hasBoundAccount() {
        boolean hadBind = false;
        AccountInfo accountInfo = CoreSdkManager.getInstance().getCurrentAccountInfo();
        if (accountInfo == null) {
            return false;
        }
        UserDetail userDetail = accountInfo.getUserDetail();
        if (userDetail == null) {
            return false;
        }
        BindInfo bindInfo = userDetail.getBind_info();
        if (bindInfo == null) {
            return false;
        }
        if (bindInfo.isGoogle_play() || bindInfo.isEmail() || bindInfo.isFace_book()) {
            hadBind = true;
        }

        return hadBind;
    }

    private void loginWithChannel(final Activity activity, String channel, final String extParams, final RastarCallback callback) {
        // Looked up by channel name and "USER" and cast to RSAbsUser. A null result means the
        // channel is unsupported, and the callback gets 2002 with the channel name in the message.
        final RSAbsUser channelUser = (RSAbsUser) ModuleRegistry.getModule(channel, "USER");
        /**
         * 如果渠道不支持，那么回调登录失败
         */
        if (channelUser == null) {
            if (callback != null) {
                callback.onResult(new RastarResult(2002, null, String.format("Unsupported login channel: %s", channel)));
            }
            return;
        }
        // The channel login runs on the main thread, and its result is wrapped so that a success
        // is verified by the server before it reaches the caller.
        CoreSdkManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                channelUser.login(activity, extParams, new RastarCallback() {
                    @Override
                    public void onResult(@NonNull RastarResult result) {
                        handleLoginResult(activity, result, callback);
                    }
                });
            }
        });
    }

    private void switchAccountWithChannel(final Activity activity, String channel, final String extParams, final RastarCallback callback) {
        // Same lookup and 2002 failure as loginWithChannel. The switch result goes through
        // handleLoginResult, so a successful channel switch is verified by the server just like a
        // login.
        final RSAbsUser channelUser = (RSAbsUser) ModuleRegistry.getModule(channel, "USER");
        if (channelUser == null) {
            if (callback != null) {
                callback.onResult(new RastarResult(2002, null, String.format("Unsupported login channel: %s", channel)));
            }
            return;
        }
        CoreSdkManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                channelUser.switchAccount(activity, extParams, new RastarCallback() {
                    @Override
                    public void onResult(@NonNull RastarResult result) {
                        handleLoginResult(activity, result, callback);
                    }
                });
            }
        });

    }

    private void handleLoginResult(@NonNull final Activity activity, @NonNull final RastarResult result, final RastarCallback callback) {
        /**
         * 渠道登录成功，继续服务器校验
         */
        if (result.code == 2001) {
            try {
                // result.data must be a JSON object string; a parse failure becomes 2002 "Login
                // failed". A missing cch_login_data key yields an empty string from optString,
                // which is still sent on.
                JSONObject data = new JSONObject(result.data);
                final String cchLoginData = data.optString("cch_login_data");
                final Map<String, String> params = new HashMap<>();
                params.put("cch_login_data", cchLoginData);

                /**
                 * 先获取Token，再调用服务器登录
                 */
                verifyChannelLogin(activity, params, callback);
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onResult(new RastarResult(2002, null, "Login failed"));
                }
            }
        } else if (callback != null) {
            callback.onResult(result);
        }
    }

    private void verifyChannelLogin(final Activity activity, final Map<String, String> params, final RastarCallback callback) {
        // Two chained requests: the token comes first, then the channel-login post that uses it.
        // Each stage reports failure as 2002, with a different message for each stage.
        TokenApi.requestToken(new ApiCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, ResponseData responseData) {
                // The token is the data field of the token response.
                String token = responseData.getData();

                /**
                 * 使用渠道返回的登录数据以及Token调用服务器登录
                 */
                try {
                    HttpClient.getInstance().post(ApiEndpoints.CHANNEL_LOGIN_URL, RequestParams.cchLoginParams(activity, params, token), new ApiCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(int statusCode, ResponseData responseData) {
                            /**
                             * 解析Login接口服务器返回的用户信息
                             */
                            if (responseData.getCode() == 200) {
                                AccountInfo accountInfo = AccountParser.parse(responseData);
                                // The parser returns null instead of throwing, so a bad payload is
                                // reported as 2002 before any login state changes.
                                if (accountInfo == null) {
                                    if (callback != null) {
                                        callback.onResult(new RastarResult(2002, responseData.toString(), "Login verify Fail"));
                                    }
                                    return;
                                }

                                // The account is recorded with UserManager before the float is
                                // enabled and the caller is notified, so the caller sees a
                                // completed login. The result carries the access token as data and
                                // the server message.
                                UserManager.getInstance().onLoginSuccess(activity, accountInfo, UserManager.LOGIN_TYPE_OTHER, false);
                                // This is what later lets switchAccount show the switch view
                                // instead of starting a fresh UserManager switch.
                                CoreSdkManager.getInstance().floatEnabled = true;

                                if (callback != null) {
                                    callback.onResult(new RastarResult(2001, accountInfo.getAccess_token(), responseData.getMsg()));
                                }
                            } else {
                                if (callback != null) {
                                    callback.onResult(new RastarResult(2002, responseData.toString(), "Login verify Fail"));
                                }
                            }
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            // The request itself failed; the exception message becomes the result
                            // data.
                            LogUtils.d("Login account with channel failed. exception -> " + e.toString());

                            if (callback != null) {
                                callback.onResult(new RastarResult(2002, e.getMessage(), "Login verify Fail"));
                            }
                        }
                    });
                } catch (JsonSyntaxException e) {
                    LogUtils.d("Login account failed. exception -> " + e.toString());
                    if (callback != null) {
                        callback.onResult(new RastarResult(2002, null, "Login account Fail: " + e.getLocalizedMessage()));
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // A token failure ends the chain before any login post is made.
                if (callback != null) {
                    callback.onResult(new RastarResult(2002, null, "Get token Fail: " + e.getLocalizedMessage()));
                }
            }
        });
    }
}
