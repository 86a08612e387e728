/*
 * Keeps the SDK's signed-in account and runs every way of reaching it: a login dialog, guest,
 * silent and account-based server logins, a follow-up silent bind to a device account, and the
 * work done after a login or bind succeeds. Each server login first fetches a token through
 * TokenApi, then posts device or credential parameters to an ApiEndpoints URL and parses the reply
 * with AccountParser. Results reach the integrator's RastarCallback as codes: 2001/2002 login
 * success/failure, 2004/2005 switch success/failure, 2003/2006 cancel, 2007 bind. The current
 * account lives in CoreSdkManager's sdkInfo.accountInfo, which writeAccountInfo saves to the
 * spHelper store and a shared external file, and readAccountInfo restores. init must run before
 * the login calls so that callback and spHelper are set.
 */
package com.solrotra.sdk.oversea.na.module.user;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.solrotra.sdk.library.utils.AppUtils;
import com.solrotra.sdk.library.utils.FileUtils;
import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.library.utils.SDCardUtils;
import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.api.RastarResult;
import com.solrotra.sdk.oversea.na.api.RastarSDKPoxy;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.core.ModuleRegistry;
import com.solrotra.sdk.oversea.na.core.init.entity.SDKChannelConfig;
import com.solrotra.sdk.oversea.na.framework.config.SdkConfig;
import com.solrotra.sdk.oversea.na.framework.common.RSCallbackManager;
import com.solrotra.sdk.oversea.na.framework.common.RSCallbackManagerImpl;
import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;
import com.solrotra.sdk.oversea.na.framework.model.http.HttpClient;
import com.solrotra.sdk.oversea.na.framework.model.http.callback.ApiCallback;
import com.solrotra.sdk.oversea.na.framework.model.http.entity.ResponseData;
import com.solrotra.sdk.oversea.na.framework.model.sp.SPHelper;
import com.solrotra.sdk.oversea.na.framework.permission.PermissionManager;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.framework.utils.SDKUtils;
import com.solrotra.sdk.oversea.na.framework.view.debug.DebugDialog;
import com.solrotra.sdk.oversea.na.module.token.TokenApi;
import com.solrotra.sdk.oversea.na.module.floatwindow.FloatManager;
import com.solrotra.sdk.oversea.na.module.pay.analyze.PayAnalyzer;
import com.solrotra.sdk.oversea.na.module.user.activity.RSLoginActivity;
import com.solrotra.sdk.oversea.na.module.user.entity.AccountInfo;
import com.solrotra.sdk.oversea.na.module.user.entity.BindInfo;
import com.solrotra.sdk.oversea.na.module.user.entity.UserDetail;
import com.solrotra.sdk.oversea.na.module.user.params.RequestParams;
import com.solrotra.sdk.oversea.na.track.TrackManager;
import com.solrotra.sdk.oversea.na.user.RSAbsUser;
import com.solrotra.sdk.oversea.na.user.SdkUserModule;

import java.util.Map;
import java.util.Set;

/***
 * <p>User module manager</p>
 */
public class UserManager {

    /**
     * Lazily created singleton. getInstance reads it without a lock, and createInstance only
     * writes it while holding the class lock.
     */
    private static UserManager instance = null;
    /**
     * Put in front of most log lines from this class, so its entries can be filtered together.
     */
    public static final String LOG_PREFIX = "userManager : ";

    /**
     * Account type that hasGoogleAccount asks AccountManager for. silentBindGoogle goes ahead only
     * when the device holds at least one account of this type.
     */
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    /**
     * Login types are passed to onLoginSuccess. They decide whether a welcome LoginDialog is
     * shown, whether the float ball appears and which tracking event is sent.
     */
    public static final int LOGIN_TYPE_GOOGLE_PLAY = 1;
    public static final int LOGIN_TYPE_FACEBOOK = 2;
    public static final int LOGIN_TYPE_EMAIL = 3;
    public static final int LOGIN_TYPE_GUEST = 4;
    public static final int LOGIN_TYPE_SILENT = 5;
    public static final int LOGIN_TYPE_OTHER = 6;

    /**
     * Bind/channel numbering is offset by one from the login types, so GOOGLE_PLAY is 2 here but 1
     * as a login type. Converting between them needs toLoginType, and BIND_TYPE_NONE has no login
     * mapping (it gives -1).
     */
    public static final int BIND_TYPE_NONE = 1;
    public static final int BIND_TYPE_GOOGLE_PLAY = 2;
    public static final int BIND_TYPE_FACEBOOK = 3;
    public static final int BIND_TYPE_EMAIL = 4;
    public static final int BIND_TYPE_OTHER = 5;

    /**
     * 本地存储用户数据的文件后缀
     */
    public static final String LEGACY_ACCOUNT_STORAGE_SUFFIX = ".rastar_games_account_info_storage";
    /**
     * 用户历史信息文件路径拼装格式
     */
    public static final String ACCOUNT_INFO_FILE_FORMAT = "user/.%s_account_info";

    /**
     * One request code serves both registerCallbackImpl and startActivityForResult in
     * startLoginDialog. The two must use the same value, or the dialog result never reaches its
     * handler.
     */
    private static final int LOGIN_DIALOG_REQUEST_CODE = RSCallbackManagerImpl.RequestCodeOffset.RSLoginDialog.toRequestCode();

    /**
     * Double-checked creation: the lock makes threads that race through getInstance while instance
     * is null share one object.
     */
    private static UserManager createInstance() {
        synchronized (UserManager.class) {
            if (null == instance) {
                instance = new UserManager();
            }
            return instance;
        }
    }

    /**
     * The unlocked fast path is only taken once instance is already set.
     */
    public static UserManager getInstance() {
        return instance == null ? createInstance() : instance;
    }

    /**
     * Integrator callback set by init. notifyResult and the login/switch entry points reuse it,
     * and while it is null no result is delivered.
     */
    private RastarCallback callback;
    /**
     * Stops a second RSLoginActivity from being launched while one is open. It is set when the
     * dialog is launched and cleared when its result arrives or when the launch throws.
     */
    private boolean isDialogShowing = false;
    /**
     * Created in init. Before that it is null, so writeAccountInfo skips the store write and
     * readAccountInfo goes straight to the external file.
     */
    private SPHelper spHelper = null;

    private UserManager() {
    }

    /**
     * Must run before login, switchAccount or the write/read helpers. The store is opened with the
     * application context so it does not keep the activity alive.
     */
    public void init(Activity activity, RastarCallback callback) {
        this.callback = callback;
        this.spHelper = new SPHelper(activity.getApplicationContext(), "rs_account_data");

        // Restores any saved account into CoreSdkManager right away, so hasBoundAccount and
        // isBound can answer before a fresh login.
        readAccountInfo(activity);
    }

    /** 登录接口 */
    public void login(Activity activity) {
        LogUtils.d(LOG_PREFIX + "userLogin");
        // If init's read found nothing, for example because storage permission was missing then,
        // the account is read again before choosing a login path.
        if (null == CoreSdkManager.getInstance().getCurrentAccountInfo()) {
            // 再读一次用户数据
            readAccountInfo(activity);
        }
        // Passes the field callback, so login results go to the callback registered in init.
        loginOrSwitch(activity, callback);
    }

    public void switchAccount(Activity activity) {
        LogUtils.d(LOG_PREFIX + "userSwitchAccount");
        // Logs out through SdkUserModule before opening the dialog in switch mode (type 2). If the
        // user then cancels, the result is reported as 2006 rather than 2003.
        SdkUserModule.getInstance().logout(callback);
        startLoginDialog(activity, 2);
    }

    /**
     * 是否绑定过账号
     */
    public boolean hasBoundAccount() {
        // Follows account, then user detail, then bind info. Any missing step returns false.
        AccountInfo accountInfo = CoreSdkManager.getInstance().getCurrentAccountInfo();
        if (null == accountInfo) {
            return false;
        }
        UserDetail user = accountInfo.getUserDetail();
        if (null == user) {
            return false;
        }
        BindInfo bindInfo = user.getBind_info();
        if (null == bindInfo) {
            return false;
        }
        // True when any one of the three bind flags is set.
        return bindInfo.isGoogle_play() || bindInfo.isEmail()
                || bindInfo.isFace_book();
    }

    /**
     * 是否绑定了指定帐号
     *
     * @param channel 2 GOOGLE_PLAY， 3 FB ，4 EMAIL
     *
     */
    public boolean isBound(int channel) {
        // channel uses the BIND_TYPE numbering. For example, isBound(3) returns isFace_book().
        // BIND_TYPE_NONE, BIND_TYPE_OTHER and any other value return false.
        AccountInfo accountInfo = CoreSdkManager.getInstance().getCurrentAccountInfo();
        if (null == accountInfo) {
            return false;
        }
        UserDetail user = accountInfo.getUserDetail();
        if (null == user) {
            return false;
        }
        BindInfo bindInfo = user.getBind_info();
        if (null == bindInfo) {
            return false;
        }
        if (BIND_TYPE_GOOGLE_PLAY == channel) {
            return bindInfo.isGoogle_play();
        } else if (BIND_TYPE_FACEBOOK == channel) {
            return bindInfo.isFace_book();
        } else if (BIND_TYPE_EMAIL == channel) {
            return bindInfo.isEmail();
        }
        return false;
    }

    /**
     * 回调接入方
     */
    public void notifyResult(int code, String message, String data) {
        if (null != callback) {
            // RastarResult takes (code, data, message), so the argument order here differs from
            // notifyResult's own parameter order.
            callback.onResult(new RastarResult(code, data, message));
        }
    }

    /**
     * 登录 or 切换账号
     */
    private void loginOrSwitch(final Activity activity, final RastarCallback callback) {
        // Picks one of three paths. A guest without automatic guest login opens the login dialog
        // (type 1). A guest with automatic login runs guestLogin as a common login with a bind
        // follow-up. Anyone else runs silentLogin. The callback parameter hides the field of the
        // same name.
        boolean isGuestLogin = RequestParams.isGuest(activity);
        SdkConfig sdkConfig = CoreSdkManager.getInstance().getSdkInfo();
        // sdkConfig is used without a null check, so getSdkInfo must already return a config when
        // login is called.
        if (isGuestLogin && !sdkConfig.autoGuestLogin) {
            startLoginDialog(activity, 1);
            return;
        } else if (isGuestLogin) {
            // 绑定谷歌账号
            guestLogin(activity, true, true, callback);
        } else {
            silentLogin(activity, true, callback);
        }
    }

    /**
     * 启动登陆Dialog
     *
     * @param dialogType 1 登录账号，2 切换账号
     */
    private void startLoginDialog(final Activity activity, final int dialogType) {
        // Posted to the main thread, so the activity launch and the isDialogShowing test-and-set
        // happen there.
        CoreSdkManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!isDialogShowing) {
                    isDialogShowing = true;
                    // 注册登陆dialog回调
                    RSCallbackManager.getInstance().registerCallbackImpl(LOGIN_DIALOG_REQUEST_CODE, new RSCallbackManagerImpl.Callback() {
                        @Override
                        public boolean onActivityResult(int resultCode, Intent data) {
                            // Only RESULT_CANCELED is handled. Any other result code just clears
                            // the flag, and this class sends no result for it here.
                            switch (resultCode) {
                                case Activity.RESULT_CANCELED:
                                    // Reads the dialog type back from the result intent. A missing
                                    // intent or extra defaults to 1, so the cancel is reported as
                                    // a login cancel (2003). Type 2 gives 2006.
                                    boolean isLoginDialog = (null == data ||
                                            data.getIntExtra("extra_login_dialog_type", 1) == 1);
                                    String msg = isLoginDialog ? "login account user canceled" : "switch account user canceled.";
                                    LogUtils.d(msg);
                                    // The float ball is shown again when the user backs out of the
                                    // dialog.
                                    FloatManager.getInstance().showFlowBall();
                                    notifyResult(isLoginDialog ? 2003 : 2006, msg, null);
                                    break;
                            }
                            // Cleared for every result, so a later login or switch can open the
                            // dialog again.
                            isDialogShowing = false;
                            return true;
                        }
                    });

                    // If the launch throws, the flag is reset so later calls are not locked out.
                    // The callback gets no result in that case.
                    try {
                        Intent intent = new Intent(activity, RSLoginActivity.class);
                        intent.putExtra("extra_login_dialog_type", dialogType);
                        activity.startActivityForResult(intent, LOGIN_DIALOG_REQUEST_CODE);
                        // Zero animation ids turn off the activity transition.
                        activity.overridePendingTransition(0, 0);
                    } catch (Exception e) {
                        isDialogShowing = false;
                    }
                }
            }
        });
    }

    /**
     * 游客登录
     */
    public void guestLogin(final Activity activity, final boolean isCommon, final boolean needBind, final RastarCallback callback) {
        // Two network steps: a token request, then a GUEST_LOGIN post built from device parameters
        // and that token. isCommon chooses the login or switch codes and messages, and its
        // negation becomes isSwitch in onLoginSuccess. When needBind is true, silentBindGoogle
        // runs after a successful login.
        TokenApi.requestToken(new ApiCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(final int statusCode, ResponseData responseData) {
                // A token reply whose code is not 200 ends the flow: the callback gets 2002
                // (login) or 2005 (switch) and an error event is tracked. No login request is
                // sent.
                if (200 != responseData.getCode()) {
                    String msg = isCommon ? "Login account with guest failed: Get common token failed" : "Switch account with guest failed: Get common token failed.";

                    LogUtils.d(LOG_PREFIX + msg);
                    if (null != callback) {
                        callback.onResult(new RastarResult(isCommon ? 2002 : 2005, null, msg));
                    }
                    TrackManager.getInstance().trackError(isCommon ? "error_login" : "error_switch", "Get common token failed. " + msg);
                    return;
                }

                // The token reply's data string is the token that deviceParams needs for the
                // second request.
                String oauthToken = responseData.getData();
                ApiCallback apiCallback = new ApiCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int statusCode, ResponseData responseData) {
                        // Success needs both code 200 and an AccountInfo that AccountParser can
                        // build. If either fails, control falls through to the failure report
                        // below.
                        if (responseData.getCode() == 200) {
                            AccountInfo accountInfo = AccountParser.parse(responseData);
                            if (accountInfo != null) {
                                // The account is stored and saved before the callback fires, so an
                                // integrator reading the current account inside onResult already
                                // sees the new one.
                                onLoginSuccess(activity, accountInfo, LOGIN_TYPE_GUEST, !isCommon);
                                String msg = isCommon ? "Login account with guest successfully." : "Switch account with guest successfully.";
                                LogUtils.d(LOG_PREFIX + msg);
                                if (null != callback) {
                                    callback.onResult(new RastarResult(isCommon ? 2001 : 2004, RequestParams.userResultJson(accountInfo), msg));
                                }
                                // The bind runs only after the success has been reported, so a
                                // bind failure never changes the login result.
                                if (needBind) {
                                    LogUtils.d(LOG_PREFIX + "do silent bind google account flow.");
                                    silentBindGoogle(activity);
                                }
                                return;
                            }
                        }

                        // For example, code 500 with msg "x" gives "code : 500,\nmsg : x", which
                        // the next line prefixes with the login or switch failure text.
                        String msg = String.format("code : %d,\nmsg : %s",
                                responseData.getCode(), responseData.getMsg());
                        msg = (isCommon ? "Login account with guest failed.\n" : "Switch account with guest failed: \n") + msg;

                        LogUtils.d(LOG_PREFIX + msg);
                        if (null != callback) {
                            callback.onResult(new RastarResult(isCommon ? 2002 : 2005, null, msg));
                        }
                        // When the server did reply, the failure is also shown in DebugDialog.
                        // Exception paths only log and track.
                        if (isCommon) {
                            TrackManager.getInstance().trackError("error_login", msg);
                            DebugDialog.showDebugDialog(activity, "error_login", msg);
                        } else {
                            TrackManager.getInstance().trackError("error_switch", msg);
                            DebugDialog.showDebugDialog(activity, "error_switch", msg);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        String msg = isCommon ? "Login account with failed. exception ->" : "Switch account with failed. exception -> ";
                        msg += throwable.toString();
                        LogUtils.d(LOG_PREFIX + msg);
                        if (null != callback) {
                            callback.onResult(new RastarResult(isCommon ? 2002 : 2005, null, msg));
                        }
                        if (isCommon) {
                            TrackManager.getInstance().trackError("error_login", msg);
                        } else {
                            TrackManager.getInstance().trackError("error_switch", msg);
                        }
                    }
                };

                // The token from the first request goes into deviceParams for this post.
                HttpClient.getInstance().post(ApiEndpoints.GUEST_LOGIN,
                        RequestParams.deviceParams(activity, oauthToken),
                        apiCallback);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Covers the token request itself failing with an exception. It reports the same
                // 2002/2005 codes as a bad token reply.
                String msg = isCommon ? "Login account with failed. exception ->" : "Switch account with failed. exception -> ";
                msg += throwable.toString();
                LogUtils.d(LOG_PREFIX + msg);
                if (null != callback) {
                    callback.onResult(new RastarResult(isCommon ? 2002 : 2005, null, msg));
                }
                if (isCommon) {
                    TrackManager.getInstance().trackError("error_login", msg);
                } else {
                    TrackManager.getInstance().trackError("error_switch", msg);
                }
            }
        });
    }

    /**
     * 静默登录
     */
    public void silentLogin(final Activity activity, boolean isCommon, final RastarCallback callback) {
        // Same two-step shape as guestLogin, but it posts SILENT_LOGIN with
        // deviceParamsWithUserInfo and records LOGIN_TYPE_SILENT. There is no bind follow-up.
        TokenApi.requestToken(new ApiCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, ResponseData responseData) {
                // A bad token reply stops here with 2002 or 2005, and the SILENT_LOGIN request is
                // never sent.
                if (200 != responseData.getCode()) {
                    String msg = isCommon ? "Login account with silent failed: Get common token failed" : "Switch account with silent failed: Get common token failed.";

                    LogUtils.d(LOG_PREFIX + msg);
                    if (null != callback) {
                        callback.onResult(new RastarResult(isCommon ? 2002 : 2005, null, msg));
                    }
                    TrackManager.getInstance().trackError(isCommon ? "error_login" : "error_switch", "Get common token failed. " + msg);
                    return;
                }

                String oauthToken = responseData.getData();
                ApiCallback apiCallback = new ApiCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int statusCode, ResponseData responseData) {
                        if (responseData.getCode() == 200) {
                            AccountInfo accountInfo = AccountParser.parse(responseData);
                            if (accountInfo != null) {
                                // !isCommon becomes isSwitch, which chooses between the switch and
                                // first-login broadcasts in onLoginSuccess.
                                onLoginSuccess(activity, accountInfo, LOGIN_TYPE_SILENT, !isCommon);
                                String msg = isCommon ? "Login account with silent successfully." : "Switch account with silent successfully.";
                                LogUtils.d(LOG_PREFIX + msg);
                                if (null != callback) {
                                    callback.onResult(new RastarResult(isCommon ? 2001 : 2004, RequestParams.userResultJson(accountInfo), msg));
                                }
                                return;
                            }
                        }

                        // The server code and message are formatted the same way as in guestLogin,
                        // under a silent-login prefix.
                        String msg = String.format("code : %d,\nmsg : %s",
                                responseData.getCode(), responseData.getMsg());
                        msg = (isCommon ? "Login account with silent failed.\n" : "Switch account with silent failed:\n") + msg;

                        LogUtils.d(LOG_PREFIX + msg);
                        if (null != callback) {
                            callback.onResult(new RastarResult(isCommon ? 2002 : 2005, null, msg));
                        }
                        if (isCommon) {
                            TrackManager.getInstance().trackError("error_login", msg);
                            DebugDialog.showDebugDialog(activity, "error_login", msg);
                        } else {
                            TrackManager.getInstance().trackError("error_switch", msg);
                            DebugDialog.showDebugDialog(activity, "error_switch", msg);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        String msg = isCommon ? "Login account with silent failed. exception ->" : "Switch account with silent failed. exception -> ";
                        msg += throwable.toString();
                        LogUtils.d(LOG_PREFIX + msg);
                        if (null != callback) {
                            callback.onResult(new RastarResult(isCommon ? 2002 : 2005, null, msg));
                        }
                        if (isCommon) {
                            TrackManager.getInstance().trackError("error_login", msg);
                        } else {
                            TrackManager.getInstance().trackError("error_switch", msg);
                        }
                    }
                };

                // deviceParamsWithUserInfo, unlike guestLogin's deviceParams, is the parameter set
                // sent for a silent login.
                HttpClient.getInstance().post(ApiEndpoints.SILENT_LOGIN,
                        RequestParams.deviceParamsWithUserInfo(activity, oauthToken),
                        apiCallback);
            }

            @Override
            public void onFailure(Throwable throwable) {
                String msg = isCommon ? "Login account with failed. exception ->" : "Switch account with failed. exception -> ";
                msg += throwable.toString();
                LogUtils.d(LOG_PREFIX + msg);
                if (null != callback) {
                    callback.onResult(new RastarResult(isCommon ? 2002 : 2005, null, msg));
                }
                if (isCommon) {
                    TrackManager.getInstance().trackError("error_login", msg);
                } else {
                    TrackManager.getInstance().trackError("error_switch", msg);
                }
            }
        });
    }

    /**
     * 账号登录
     *
     * @param channel 渠道类型，由 toLoginType 转换为登录类型
     */
    public void accountLogin(final Activity activity, final int channel, final Bundle data, boolean isCommon, final RastarCallback callback) {
        // channel uses the BIND_TYPE numbering. It goes both into loginParams and, through
        // toLoginType, into onLoginSuccess. For example, channel 4 maps to LOGIN_TYPE_EMAIL (3),
        // which shows the welcome dialog and tracks "email_login_success". An unmapped channel
        // gives -1: no dialog and no per-type event, but the float ball still shows if enabled.
        TokenApi.requestToken(new ApiCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, ResponseData responseData) {
                // A failed token reply reports 2002/2005 and tracks an error without sending
                // ACCOUNT_LOGIN.
                if (200 != responseData.getCode()) {
                    String msg = isCommon ? "Login account failed: Get common token failed" : "Switch account failed: Get common token failed.";

                    LogUtils.d(msg);
                    if (null != callback) {
                        callback.onResult(new RastarResult(isCommon ? 2002 : 2005, null, msg));
                    }
                    TrackManager.getInstance().trackError(isCommon ? "error_login" : "error_switch", "Get common token failed. " + msg);
                    return;
                }

                String oauthToken = responseData.getData();
                ApiCallback apiCallback = new ApiCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int statusCode, ResponseData responseData) {
                        if (responseData.getCode() == 200) {
                            AccountInfo accountInfo = AccountParser.parse(responseData);
                            if (accountInfo != null) {
                                onLoginSuccess(activity, accountInfo,
                                        toLoginType(channel), !isCommon);
                                // A non-empty server message is passed to the callback in place of
                                // the default success text.
                                String msg = TextUtils.isEmpty(responseData.getMsg()) ? (isCommon ? "Login account successfully." : "Switch account successfully.") : responseData.getMsg();
                                LogUtils.d(msg);
                                if (null != callback) {
                                    callback.onResult(new RastarResult(isCommon ? 2001 : 2004, RequestParams.userResultJson(accountInfo), msg));
                                }
                                return;
                            }
                        }

                        // The failure text combines the server code and message, and the prefix
                        // shows whether this was a login or a switch.
                        String msg = String.format("code : %d,\nmsg : %s",
                                responseData.getCode(), responseData.getMsg());
                        msg = (isCommon ? "Login account failed." : "Switch account failed.") + msg;

                        LogUtils.d(msg);
                        if (null != callback) {
                            callback.onResult(new RastarResult(isCommon ? 2002 : 2005, null, msg));
                        }
                        if (isCommon) {
                            TrackManager.getInstance().trackError("error_login", "account login fail. " + msg);
                            DebugDialog.showDebugDialog(activity, "error_login", "account login fail. " + msg);
                        } else {
                            TrackManager.getInstance().trackError("error_switch", "account switch fail. " + msg);
                            DebugDialog.showDebugDialog(activity, "error_switch", "account switch fail. " + msg);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // On exceptions, the integrator gets the localized
                        // "rastar_sdk_network_exception" resource string. The exception text only
                        // goes to the log and the tracked error.
                        String msg = isCommon ? ("Login account failed. exception -> " + throwable.toString()) : ("Switch account failed. exception -> " + throwable.toString());
                        LogUtils.d(msg);
                        if (null != callback) {
                            callback.onResult(new RastarResult(isCommon ? 2002 : 2005, null, ResourcesUtils.getString("rastar_sdk_network_exception", activity)));
                        }
                        if (isCommon) {
                            TrackManager.getInstance().trackError("error_login", msg);
                        } else {
                            TrackManager.getInstance().trackError("error_switch", msg);
                        }
                    }
                };

                // A JsonSyntaxException thrown while loginParams builds the request from data is
                // caught here. It is reported as 2002/2005 with the network-exception string, and
                // no error event is tracked on this branch.
                try {
                    HttpClient.getInstance().post(ApiEndpoints.ACCOUNT_LOGIN,
                            RequestParams.loginParams(activity, data, oauthToken, channel),
                            apiCallback);
                } catch (JsonSyntaxException e) {
                    LogUtils.d(isCommon ? ("Login account failed. exception -> " + e.toString()) : ("Switch account failed. exception -> " + e.toString()));
                    if (null != callback) {
                        callback.onResult(new RastarResult(isCommon ? 2002 : 2005, null, ResourcesUtils.getString("rastar_sdk_network_exception", activity)));
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A failed token request gives the integrator the same localized network-exception
                // string as a failed login request.
                String msg = isCommon ? "Login account failed. exception -> " + throwable.toString() : ("Switch account failed. exception -> " + throwable.toString());
                LogUtils.d(msg);
                if (null != callback) {
                    callback.onResult(new RastarResult(isCommon ? 2002 : 2005, null, ResourcesUtils.getString("rastar_sdk_network_exception", activity)));
                }
                if (isCommon) {
                    TrackManager.getInstance().trackError("error_login", msg);
                } else {
                    TrackManager.getInstance().trackError("error_switch", msg);
                }
            }
        });
    }

    /**
     * Three checks come first: GET_ACCOUNTS permission, at least one device account of
     * GOOGLE_ACCOUNT_TYPE, and a registered GOOGLE/USER module. If any check fails, it logs and
     * returns without telling the integrator. Otherwise the module's login runs on the main
     * thread. On 2001 its JSON result becomes a Bundle, a token is fetched and BIND_ACCOUNT is
     * posted, and a parsed reply goes to onBindSuccess.
     */
    @SuppressWarnings("unchecked")
    private void silentBindGoogle(final Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            LogUtils.e("Login Google", "Login Google failed: No GET_ACCOUNTS permission!");
            return;
        }
        if (!hasGoogleAccount(activity)) {
            LogUtils.e("Login Google", "Login Google failed: No Google account in this devices!");
            return;
        }

        // The module is looked up by the names "GOOGLE" and "USER". The cast requires the
        // registered module to extend RSAbsUser.
        final RSAbsUser googleUser = (RSAbsUser) ModuleRegistry.getModule("GOOGLE", "USER");
        if (null == googleUser) {
            LogUtils.e("Login Google", "Login Google failed: google login not supported!");
            return;
        }
        CoreSdkManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Uses CoreSdkManager's current activity, not the activity passed in, with an
                // empty string as the second argument.
                googleUser.login(CoreSdkManager.getInstance().getActivity(), "", new RastarCallback() {
                    @Override
                    public void onResult(@NonNull RastarResult result) {
                        // 2001 continues to the bind. 2003 is ignored. Any other code is tracked
                        // as "error_bind".
                        switch (result.code) {
                            case 2001:
                                try {
                                    // The result JSON is parsed into a raw Map, and each key and
                                    // value is put into the Bundle as a string for bindParams.
                                    Map resultMap = new Gson().fromJson(result.data, new TypeToken<Map>() {
                                    }.getType());
                                    final Bundle data = new Bundle();
                                    Set<Map.Entry> entrySet = (Set<Map.Entry>) resultMap.entrySet();
                                    for (Map.Entry entry : entrySet) {
                                        data.putString((String) entry.getKey(), (String) entry.getValue());
                                    }

                                    // 获取通用型token
                                    TokenApi.requestToken(new ApiCallback() {
                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, ResponseData responseData) {
                                            // The token from this reply goes with the Bundle into
                                            // bindParams under BIND_TYPE_GOOGLE_PLAY.
                                            String oauthToken = responseData.getData();
                                            ApiCallback apiCallback = new ApiCallback() {
                                                @Override
                                                public void onStart() {
                                                }

                                                @Override
                                                public void onSuccess(int statusCode, ResponseData responseData) {
                                                    if (responseData.getCode() == 200) {
                                                        AccountInfo accountInfo = AccountParser.parse(responseData);
                                                        if (accountInfo != null) {
                                                            // A successful bind replaces the stored account
                                                            // without switching users. The integrator then gets
                                                            // 2007 from onBindSuccess.
                                                            UserManager.getInstance().onBindSuccess(activity, accountInfo, UserManager.BIND_TYPE_GOOGLE_PLAY);
                                                            return;
                                                        }
                                                    }
                                                    // An unparseable or non-200 bind reply is only
                                                    // logged. No result or tracking follows.
                                                    LogUtils.d("do silent bind google account fail. msg -> " + responseData.getMsg());
                                                }

                                                @Override
                                                public void onFailure(Throwable throwable) {
                                                    LogUtils.d("do silent bind google account fail. exception -> " + throwable.toString());
                                                    TrackManager.getInstance().trackError("error_bind", "do silent bind google account fail. exception -> " + throwable.toString());
                                                }
                                            };
                                            HttpClient.getInstance().post(ApiEndpoints.BIND_ACCOUNT,
                                                    RequestParams.bindParams(data, oauthToken, UserManager.BIND_TYPE_GOOGLE_PLAY),
                                                    apiCallback);
                                        }

                                        @Override
                                        public void onFailure(Throwable throwable) {

                                        }
                                    });
                                } catch (JsonSyntaxException e) {
                                    // do nothing
                                }
                                break;
                            case 2003:
                                break;
                            default:
                                // Tracking gets the whole result string so the module's failure
                                // details are kept.
                                TrackManager.getInstance().trackError("error_bind", "google login fail. exception -> " + result.toString());
                                break;
                        }
                    }
                });
            }
        });
    }

    /**
     * 记录登录成功
     * 完成登录成功后的这几件事：
     * 1、广播登录成功
     * 2、写入历史登录信息
     * 3、进入游戏埋点
     * 4、缓存用户数据
     * 5、启动登录成功欢迎Dialog
     */
    public void onLoginSuccess(final Context context, final AccountInfo accountInfo, final int loginType, final boolean isSwitch) {
        // The account is set and saved synchronously on the caller's thread. Then UI work and
        // tracking are posted to the main thread. Callers rely on this: they invoke their callback
        // right after this returns and expect the new account to be in place.
        CoreSdkManager.getInstance().floatEnabled = true;
        CoreSdkManager.getInstance().sdkInfo.accountInfo = accountInfo;
        // getInstance() is this same singleton. Persisting here keeps the saved copy in step with
        // the account just set.
        getInstance().writeAccountInfo(context);

        CoreSdkManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // 启动登录成功欢迎界面
                switch (loginType) {
                    // The welcome LoginDialog is shown only for these four types. GOOGLE_PLAY,
                    // OTHER and the -1 from toLoginType get no dialog.
                    case LOGIN_TYPE_FACEBOOK:
                    case LOGIN_TYPE_EMAIL:
                    case LOGIN_TYPE_GUEST:
                    case LOGIN_TYPE_SILENT:
                        new LoginDialog(CoreSdkManager.getInstance().getActivity(), loginType).show();
                        break;
                }

                // 是否显示悬浮球
                if (CoreSdkManager.getInstance().sdkInfo.floatBallEnabled && LOGIN_TYPE_OTHER != loginType) {
                    RastarSDKPoxy.getInstance().showFloatBall();
                }

                TrackManager.getInstance().onEnterGame();

                // CoreSdkManager and PayAnalyzer are told about the login after the enter-game
                // event is tracked.
                CoreSdkManager.getInstance().onLoginSuccess(accountInfo);
                PayAnalyzer.getInstance().onUserLogin();
                // isFirstLogin reads the account set above, so it reflects the new account's
                // getFirstLogin value. 0 broadcasts "vs_login_success" (or
                // "switch_vs_login_success" when switching). Any other value broadcasts
                // "login_success".
                if (isFirstLogin()) {
                    if (isSwitch) {
                        TrackManager.getInstance().broadcastEvent("switch_vs_login_success", null);
                    } else {
                        TrackManager.getInstance().broadcastEvent("vs_login_success", null);
                    }
                } else {
                    TrackManager.getInstance().broadcastEvent("login_success", null);
                }
                // Per-type tracking. Only guest logins split on isSwitch, and OTHER or unmapped
                // types send nothing.
                switch (loginType) {
                    case LOGIN_TYPE_GOOGLE_PLAY:
                        TrackManager.getInstance().trackEvent("gp_login_success", null);
                        break;
                    case LOGIN_TYPE_FACEBOOK:
                        TrackManager.getInstance().trackEvent("fb_login_success", null);
                        break;
                    case LOGIN_TYPE_EMAIL:
                        TrackManager.getInstance().trackEvent("email_login_success", null);
                        break;
                    case LOGIN_TYPE_GUEST:
                        if (isSwitch) {
                            TrackManager.getInstance().trackEvent("switch_vs_login_success", null);
                        } else {
                            TrackManager.getInstance().trackEvent("vs_login_success", null);
                        }
                        break;
                    case LOGIN_TYPE_SILENT:
                        TrackManager.getInstance().trackEvent("sl_login_success", null);
                        break;
                }
            }
        });
    }

    /**
     * True when no account is loaded or the loaded account's getFirstLogin is 0.
     */
    private boolean isFirstLogin() {
        AccountInfo accountInfo = CoreSdkManager.getInstance().getCurrentAccountInfo();
        return null == accountInfo || 0 == accountInfo.getFirstLogin();
    }

    // bind success & do not switch account.
    public void onBindSuccess(@NonNull final Context context, final AccountInfo accountInfo, final int bindType) {
        // Unlike onLoginSuccess, this leaves the float flag, welcome dialog, enter-game tracking
        // and CoreSdkManager login hook alone. It only replaces and saves the account, tracks the
        // bind type and reports 2007.
        LogUtils.d("handle bind success.");
        CoreSdkManager.getInstance().sdkInfo.accountInfo = accountInfo;
        getInstance().writeAccountInfo(context);

        CoreSdkManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // BIND_TYPE_NONE and BIND_TYPE_OTHER track no event but still reach the 2007
                // notification below.
                if (bindType == BIND_TYPE_GOOGLE_PLAY) {
                    LogUtils.d("handle bind success:Google");
                    TrackManager.getInstance().trackEvent("gp_bind_success", null);
                } else if (bindType == BIND_TYPE_FACEBOOK) {
                    LogUtils.d("handle bind success:Facebook");
                    TrackManager.getInstance().trackEvent("fb_bind_success", null);
                } else if (bindType == BIND_TYPE_EMAIL) {
                    LogUtils.d("handle bind success:Email");
                    TrackManager.getInstance().trackEvent("email_bind_success", null);
                }

                // The bind result goes through notifyResult, so it is delivered to the callback
                // set in init, not to any per-call callback.
                notifyResult(2007, "bind account success", RequestParams.userResultJson(accountInfo));
            }
        });
    }

    /**
     * 缓存 user 信息到文件
     */
    public void writeAccountInfo(@NonNull final Context context) {
        // Does nothing when the channel config allows only channel login. readAccountInfo makes
        // the same check, so neither side touches storage then. Two copies are written:
        // encodeSpecial for the store and encodeLocalInfo for the file. readAccountInfo undoes
        // each with its matching decoder, so each encoder must change together with its decoder.
        SDKChannelConfig config = CoreSdkManager.getInstance().getChannelConfig();
        if (null != config && config.isOnlyChannelLogin()) {
            return;
        }
        // accountInfo must be non-null here. Its toString output is what readAccountInfo later
        // hands to Gson as AccountInfo JSON.
        String data = CoreSdkManager.getInstance().sdkInfo.accountInfo.toString();
        LogUtils.d("userManager : writeAccountInfo --> " + data);
        String encodedData = SDKUtils.encodeSpecial(data);
        if (null != spHelper) {
            spHelper.put("account_info", encodedData);
        }

        // The permission is checked against CoreSdkManager's activity, not the context argument.
        // Without it, only the store copy is written.
        if (!PermissionManager.getInstance().hasPermission(CoreSdkManager.getInstance().getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            LogUtils.w(LOG_PREFIX + "Write account info to SDCard file failed: No SDCard write permission");
            return;
        }
        try {
            if (SDCardUtils.isSDCardEnable()) {
                // For example, package "my.game" gives the shared data path plus
                // "user/.my.game_account_info".
                String filePath = SDCardUtils.getShareDataPath()
                        + String.format(ACCOUNT_INFO_FILE_FORMAT, AppUtils.getAppPackageName(context));
                LogUtils.d(LOG_PREFIX + "filePath -> " + filePath);
                // The old file is deleted first and the write does not append, so the file only
                // holds the latest account.
                FileUtils.createFileByDeleteOldFile(filePath);
                if (FileUtils.writeFileFromString(filePath, SDKUtils.encodeLocalInfo(data), false, "UTF-8")) {
                    LogUtils.d("Write account info to SDCard success");
                } else {
                    LogUtils.e("Write account info to SDCard failed");
                }
            }
        } catch (Exception e) {
            // Any file error is only logged. The store copy written above is left in place.
            LogUtils.e("Write account info to SDCard failed with exception: " + e.getMessage());
        }
    }

    /**
     * 从文件中读取缓存的 user 数据恢复数据
     */
    public void readAccountInfo(@NonNull final Context context) {
        // The store copy wins. The external file is read only when the store is missing, empty,
        // decodes to empty or holds invalid JSON. Within the file step, the per-package file is
        // preferred and the legacy file is read only when it does not exist.
        SDKChannelConfig config = CoreSdkManager.getInstance().getChannelConfig();
        if (null != config && config.isOnlyChannelLogin()) {
            return;
        }
        String data = null;
        if (null != spHelper) {
            String spData = spHelper.getString("account_info", null);
            if (!TextUtils.isEmpty(spData)) {
                // Undoes the encodeSpecial applied by writeAccountInfo.
                data = SDKUtils.decodeSpecial(spData);
            }
            if (!TextUtils.isEmpty(data)) {
                try {
                    LogUtils.d(LOG_PREFIX + "Read account info from SP file success --> " + data);
                    AccountInfo accountInfo = new Gson().fromJson(data, AccountInfo.class);
                    CoreSdkManager.getInstance().sdkInfo.accountInfo = accountInfo;
                    // Returning here keeps a valid store copy from being replaced by the external
                    // file.
                    return;
                } catch (JsonSyntaxException e) {
                    LogUtils.e(LOG_PREFIX + "Read account info from SP file failed with exception --> " + e.getLocalizedMessage());
                }
            }
        }

        // Below JELLY_BEAN the read-permission check is skipped and the file is read directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !PermissionManager.getInstance().hasPermission(CoreSdkManager.getInstance().getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            LogUtils.w(LOG_PREFIX + "Read account info from SDCard file failed: No SDCard read permission");
            return;
        }
        try {
            if (SDCardUtils.isSDCardEnable()) {
                // Built the same way as in writeAccountInfo, so a file written there is found
                // here.
                String filePath = SDCardUtils.getShareDataPath()
                        + String.format(ACCOUNT_INFO_FILE_FORMAT, AppUtils.getAppPackageName(context));
                String fileData;
                if (FileUtils.isFileExists(filePath)) {
                    LogUtils.d("path == " + filePath);
                    fileData = FileUtils.readFile2String(filePath, "UTF-8");
                } else {
                    // 读取旧的默认存储文件
                    String legacyPath = SDCardUtils.getDataPath() + LEGACY_ACCOUNT_STORAGE_SUFFIX;
                    LogUtils.d("path == " + legacyPath);
                    fileData = FileUtils.readFile2String(legacyPath, "UTF-8");
                }
                // isEmpty covers both a null and an empty read. decodeLocalInfo undoes
                // writeAccountInfo's encodeLocalInfo.
                if (!TextUtils.isEmpty(fileData)) {
                    data = SDKUtils.decodeLocalInfo(fileData);
                }

                if (!TextUtils.isEmpty(data)) {
                    try {
                        LogUtils.d(LOG_PREFIX + "Read account info from SP file success --> " + data);
                        // A file copy that parses becomes the current account. Unlike the store
                        // path, it is not written back to the store here.
                        AccountInfo accountInfo = new Gson().fromJson(data, AccountInfo.class);
                        CoreSdkManager.getInstance().sdkInfo.accountInfo = accountInfo;
                    } catch (JsonSyntaxException e) {
                        LogUtils.e(LOG_PREFIX + "Read account info from SDCard file failed with exception --> " + e.getLocalizedMessage());
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while reading the file is logged, and the account stays as it was.
            LogUtils.e(LOG_PREFIX + "Read account info from SDCard file failed with exception --> " + e.getLocalizedMessage());
        }
    }

    /**
     * 是否有google账号
     *
     * @return true 有一个或多个google账号, false 没有google账号
     */
    public boolean hasGoogleAccount(Context context) {
        // Both a null result (empty type or lookup error) and an empty array give false.
        Account[] accounts = getAccountsByType(context, GOOGLE_ACCOUNT_TYPE);
        if (null != accounts && accounts.length > 0) {
            return true;
        }

        return false;
    }

    /**
     * Any exception from AccountManager comes back as null instead of being thrown. An empty
     * accountType returns null without a lookup.
     */
    @SuppressLint("MissingPermission")
    @Nullable
    public Account[] getAccountsByType(Context context, String accountType) {
        if (TextUtils.isEmpty(accountType)) {
            return null;
        }
        AccountManager accountManager;
        try {
            accountManager = AccountManager.get(context);
            return accountManager.getAccountsByType(accountType);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps a BIND_TYPE channel to a LOGIN_TYPE: 2→1, 3→2, 4→3. BIND_TYPE_OTHER (5) maps to
     * LOGIN_TYPE_GUEST (4), not LOGIN_TYPE_OTHER. Anything else, including BIND_TYPE_NONE, gives
     * -1.
     */
    public static int toLoginType(int channel) {
        switch (channel) {
            case BIND_TYPE_GOOGLE_PLAY:
                return LOGIN_TYPE_GOOGLE_PLAY;
            case BIND_TYPE_FACEBOOK:
                return LOGIN_TYPE_FACEBOOK;
            case BIND_TYPE_EMAIL:
                return LOGIN_TYPE_EMAIL;
            case BIND_TYPE_OTHER:
                return LOGIN_TYPE_GUEST;
        }
        return -1;
    }

    /**
     * Empty: the callback, spHelper and the singleton all stay set after this is called.
     */
    public void release() {

    }
}
