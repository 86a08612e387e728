/*
 * Links the current account to a Google or Facebook identity. Each login method looks up the
 * platform user module in ModuleRegistry, runs its login, and on result code 2001 turns the JSON
 * string in result.data into a Bundle of string pairs. bindAccount then fetches a token and posts
 * that Bundle to BIND_ACCOUNT with the bind type. The Handler created in the constructor runs
 * bindAccount on the looper of the thread that built the presenter. A 200 reply that AccountParser
 * turns into an AccountInfo goes to UserManager.onBindSuccess and then to view.onBindSuccess;
 * other outcomes go to view.showMessage.
 */
package com.solrotra.sdk.oversea.na.module.floatwindow.impl;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.api.RastarResult;
import com.solrotra.sdk.oversea.na.core.ModuleRegistry;
import com.solrotra.sdk.oversea.na.framework.model.http.ApiEndpoints;
import com.solrotra.sdk.oversea.na.framework.model.http.HttpClient;
import com.solrotra.sdk.oversea.na.framework.model.http.callback.ApiCallback;
import com.solrotra.sdk.oversea.na.framework.model.http.entity.ResponseData;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.floatwindow.contract.social.SocialLoginContract;
import com.solrotra.sdk.oversea.na.module.floatwindow.contract.social.SocialLoginView;
import com.solrotra.sdk.oversea.na.module.token.TokenApi;
import com.solrotra.sdk.oversea.na.module.user.AccountParser;
import com.solrotra.sdk.oversea.na.module.user.UserManager;
import com.solrotra.sdk.oversea.na.module.user.entity.AccountInfo;
import com.solrotra.sdk.oversea.na.module.user.params.RequestParams;
import com.solrotra.sdk.oversea.na.user.RSAbsUser;

import java.util.Map;

public class SocialLoginPresenter implements SocialLoginContract {
    private SocialLoginView view;
    private Activity activity;
    /**
     * Bound to the constructing thread's looper, so the presenter must be created on a thread with
     * a Looper; Looper.myLooper() returns null otherwise.
     */
    private Handler handler;

    public SocialLoginPresenter(Activity activity, SocialLoginView view) {
        // Captures the current thread's looper so login callbacks, which may arrive on any thread,
        // are moved back onto it before bindAccount starts.
        handler = new Handler(Looper.myLooper());
        this.activity = activity;
        this.view = view;
    }


    @Override
    public void loginGoogle() {
        // Lookup keys name the provider and the module kind; a null result means no such module is
        // registered.
        RSAbsUser googleUser = (RSAbsUser) ModuleRegistry.getModule("GOOGLE", "USER");
        if (googleUser == null) {
            String errorMsg = "Login Google failed: google login not supported!";
            LogUtils.e("Login Google", errorMsg);
            // Returns after logging only; the view is not told that Google login is unavailable.
            return;
        }
        googleUser.login(activity, "", new RastarCallback() {
            @Override
            public void onResult(@NonNull RastarResult result) {
                // Only 2001 starts a bind and only 2003 reaches onBindCancelled; any other code
                // leaves the view as it is.
                switch (result.code) {
                    case 2001:
                        try {
                            // The Google payload is parsed on the callback's thread before
                            // posting, so a JsonSyntaxException is caught here and shown as the
                            // network message.
                            Map<String, String> extras = new Gson().fromJson(result.data, new TypeToken<Map>() {
                            }.getType());
                            // Every entry of the parsed map becomes a string extra, and the whole
                            // bundle goes to bindAccount as the request data.
                            final Bundle gpBundle = new Bundle();
                            for (Map.Entry<String, String> entry : extras.entrySet()) {
                                gpBundle.putString(entry.getKey(), entry.getValue());
                            }
                            // sdk bind google id to server
                            handler.post(new Runnable() {
                                // Runs on the handler's looper thread, so bindAccount and its
                                // token request start there.
                                @Override
                                public void run() {
                                    // 2: google play login type
                                    bindAccount(gpBundle, UserManager.BIND_TYPE_GOOGLE_PLAY);
                                }
                            });

                        } catch (JsonSyntaxException ex) {
                            view.showMessage(activity.getString(ResourcesUtils.getStringID("rastar_sdk_network_exception", activity)));
                        }
                        break;
                    case 2003:
                        // Only Google reports cancellation to the view; the Facebook path has no
                        // such case.
                        view.onBindCancelled();
                        break;
                }
            }
        });
    }

    @Override
    public void loginFacebook() {
        // Same lookup as Google with the "FACEBOOK" key; when it is null the method returns
        // without logging and without a view update.
        RSAbsUser facebookUser = (RSAbsUser) ModuleRegistry.getModule("FACEBOOK", "USER");
        if (facebookUser == null) {
            return;
        }
        facebookUser.login(activity, "", new RastarCallback() {
            @Override
            public void onResult(@NonNull final RastarResult result) {
                // Only 2001 is handled, so a cancelled or failed Facebook login leaves the view
                // unchanged.
                switch (result.code) {
                    case 2001:
                        // bind current account with facebook token
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Here parsing happens inside the posted runnable on the handler
                                // thread, whereas Google parses before posting.
                                try {
                                    // A payload that Gson cannot parse is caught by the empty
                                    // handler below, so it ends without any message to the view.
                                    Map<String, String> extras = new Gson().fromJson(result.data, new TypeToken<Map<String, String>>() {
                                    }.getType());
                                    final Bundle fbBundle = new Bundle();
                                    for (Map.Entry<String, String> entry : extras.entrySet()) {
                                        fbBundle.putString(entry.getKey(), entry.getValue());
                                    }
                                    // sdk bind facebook id to server, 3: facebook login type
                                    bindAccount(fbBundle, UserManager.BIND_TYPE_FACEBOOK);

                                } catch (JsonSyntaxException ex) {
                                }
                            }
                        });
                        break;
                }
            }
        });
    }

    @Override
    public void reset() {

    }

    @Override
    public void release() {

    }

    /**
     * Shared by both providers: userData carries the provider's fields, and type selects the bind
     * type sent to the server and is passed to the view's loading and success calls.
     */
    private void bindAccount(final Bundle userData, final int type) {
        TokenApi.requestToken(new ApiCallback() {
            @Override
            public void onSuccess(int code, ResponseData data) {
                // The token is the payload string of the token reply; its code is not checked
                // before the bind request is posted.
                String token = data.getData();
                HttpClient.getInstance().post(
                        ApiEndpoints.BIND_ACCOUNT,
                        RequestParams.bindParams(userData, token, type),
                        new ApiCallback() {
                            @Override
                            public void onStart() {
                                // Loading appears once the bind request starts, tagged with the
                                // provider type; the token fetch runs without it.
                                view.showLoading(type);
                            }

                            @Override
                            public void onSuccess(int code, ResponseData data) {
                                // A bind counts as done only when the code is 200 and the body
                                // parses into AccountInfo. A 200 that does not parse falls through
                                // to showMessage with the server message.
                                if (data.getCode() == 200) {
                                    AccountInfo info = AccountParser.parse(data);
                                    if (info != null) {
                                        // Account state is stored through UserManager before the
                                        // view is told, with the same type the request used.
                                        UserManager.getInstance().onBindSuccess(activity, info, type);
                                        // Returning here means success skips the showMessage call
                                        // below.
                                        view.onBindSuccess(type);
                                        return;
                                    }
                                }
                                // bind failure
                                view.showMessage(data.getMsg());
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                // http request failure due to something abnormal
                                switch (type) {
                                    // Both cases log a provider-specific line and show the same
                                    // resource message; a type matching neither case would neither
                                    // log nor notify the view.
                                    case UserManager.BIND_TYPE_FACEBOOK: {
                                        LogUtils.d("bind facebook to server. exception -> " + throwable.toString());
                                        view.showMessage(activity.getString(ResourcesUtils.getStringID("rastar_sdk_network_exception", activity)));
                                        break;
                                    }
                                    case UserManager.BIND_TYPE_GOOGLE_PLAY: {
                                        LogUtils.d("bind google play to server. exception -> " + throwable.toString());
                                        view.showMessage(activity.getString(ResourcesUtils.getStringID("rastar_sdk_network_exception", activity)));
                                        break;
                                    }
                                }
                            }
                        }
                );
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFailure(Throwable throwable) {
                // show network abnormal info
                LogUtils.d("get Token Fail. exception -> " + throwable.toString());
                // A token failure shows the same network message as a failed bind request,
                // whichever provider started it.
                view.showMessage(activity.getString(ResourcesUtils.getStringID("rastar_sdk_network_exception", activity)));
            }
        });
    }
}
