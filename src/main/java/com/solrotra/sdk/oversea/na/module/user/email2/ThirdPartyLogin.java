/*
 * Runs Google, Facebook and guest logins for a LoginResultView and reports each outcome back to
 * it. dispatchLogin picks a path by login type. The Google and Facebook paths ask ModuleRegistry
 * for a platform RSAbsUser and run its login. They then turn the returned JSON data into a Bundle
 * of strings and pass it to bindAccount, which does the account login through UserManager. The
 * guest path skips the platform step and calls UserManager's guest or silent login directly. Paths
 * report to the same callback through showProgress, onLoginSuccess, onCancelled or showTips, and
 * on success also forward the result to UserManager.notifyResult.
 */
package com.solrotra.sdk.oversea.na.module.user.email2;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.api.RastarCallback;
import com.solrotra.sdk.oversea.na.api.RastarResult;
import com.solrotra.sdk.oversea.na.core.ModuleRegistry;
import com.solrotra.sdk.oversea.na.framework.utils.ResourcesUtils;
import com.solrotra.sdk.oversea.na.module.user.UserManager;
import com.solrotra.sdk.oversea.na.module.user.contract.login.LoginAction;
import com.solrotra.sdk.oversea.na.module.user.contract.login.LoginResultView;
import com.solrotra.sdk.oversea.na.module.user.params.RequestParams;
import com.solrotra.sdk.oversea.na.track.TrackManager;
import com.solrotra.sdk.oversea.na.user.RSAbsUser;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * 第三方平台(google和facebook) 登录
 */

public class ThirdPartyLogin implements LoginAction {
	/**
	 * Set once in the constructor; used as the host for platform logins and for looking up tip
	 * strings.
	 */
	private Activity activity;
	private LoginResultView callback;

	public ThirdPartyLogin(Activity activity, LoginResultView resultView) {
		this.activity = activity;
		this.callback = resultView;
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void dispatchLogin(int loginType, boolean isLogin) {
		// Any login type other than Google Play, Facebook or guest hits default and does nothing,
		// so the view gets no callback at all.
		switch (loginType) {
			case UserManager.LOGIN_TYPE_GOOGLE_PLAY:
				loginGoogle(isLogin);
				break;
			case UserManager.LOGIN_TYPE_FACEBOOK:
				loginFacebook(isLogin);
				break;
			case UserManager.LOGIN_TYPE_GUEST:
				loginVs(isLogin);
				break;
			default:
				break;
		}
	}

	/**
	 * google 登录接口
	 * @param isLogin
	 */
	public void loginGoogle(boolean isLogin) {
		//google 登录
		TrackManager.getInstance().trackEvent("gp_login", null);

		// The module is looked up by a name pair. A null result means no Google user module is
		// available, so the user gets the platform-failed tip and no login is tried.
		RSAbsUser googleUser = (RSAbsUser) ModuleRegistry.getModule("GOOGLE", "USER");
		if (googleUser == null) {
			LogUtils.e("Login Google", "Login Google failed: google login not supported!");
			String googleFailed = String.format(ResourcesUtils.getString("rastar_sdk_login_platform_failed_format", activity),
					ResourcesUtils.getString("rastar_sdk_google_account", activity));
			callback.showTips(UserManager.LOGIN_TYPE_GOOGLE_PLAY, googleFailed);
			return;
		}

		googleUser.login(activity, "", new RastarCallback() {
			@Override
			public void onResult(@NonNull RastarResult result) {
				// 2003 goes to onCancelled and 2001 moves on to the bind step. Every other code
				// shows the same platform-failed tip as the missing-module case.
				switch (result.code) {
					case 2003:
						//登录取消
						callback.onCancelled(UserManager.LOGIN_TYPE_GOOGLE_PLAY);
						break;
					case 2001:
						//google第三方登录成功，去走绑定接口
						try {
							Gson gson = new Gson();
							// The TypeToken captures Map<String, String> so Gson can parse the
							// platform data as flat string pairs, which are copied key for key
							// into a Bundle. For example {"id_token":"t"} becomes a Bundle holding
							// id_token="t". Malformed JSON is caught below and shown as the
							// network-exception tip.
							Type type = new TypeToken<Map<String, String>>() {
							}.getType();
							Map<String, String> resultMap = gson.fromJson(result.data, type);
							Bundle userinfo = new Bundle();
							for (Map.Entry<String, String> entry : resultMap.entrySet()) {
								userinfo.putString(entry.getKey(), entry.getValue());
							}
							bindAccount(UserManager.BIND_TYPE_GOOGLE_PLAY, userinfo, isLogin);
						} catch (JsonSyntaxException e) {
							callback.showTips(UserManager.LOGIN_TYPE_GOOGLE_PLAY, ResourcesUtils.getString("rastar_sdk_network_exception", activity));
						}
						break;
					default:
						String googleFailed = String.format(ResourcesUtils.getString("rastar_sdk_login_platform_failed_format", activity),
								ResourcesUtils.getString("rastar_sdk_google_account", activity));
						callback.showTips(UserManager.LOGIN_TYPE_GOOGLE_PLAY, googleFailed);
						break;
				}
			}
		});
	}

	public void loginFacebook(boolean isLogin) {
		//facebook 登录
		TrackManager.getInstance().trackEvent("fb_login", null);
		// A missing Facebook module returns here with no tip and no callback, unlike the Google
		// path.
		RSAbsUser facebookUser = (RSAbsUser) ModuleRegistry.getModule("FACEBOOK", "USER");
		if (facebookUser == null) {
			return;
		}
		facebookUser.login(activity, "", new RastarCallback() {
			@Override
			public void onResult(@NonNull RastarResult result) {
				switch (result.code) {
					case 2003:
						//登录取消
						callback.onCancelled(UserManager.LOGIN_TYPE_FACEBOOK);
						break;
					case 2001:
						//facebook第三方登录成功，去走绑定接口
						try {
							Gson gson = new Gson();
							Type type = new TypeToken<Map<String, String>>() {
							}.getType();
							Map<String, String> resultMap = gson.fromJson(result.data, type);
							Bundle userinfo = new Bundle();
							for (Map.Entry<String, String> entry : resultMap.entrySet()) {
								userinfo.putString(entry.getKey(), entry.getValue());
							}
							bindAccount(UserManager.BIND_TYPE_FACEBOOK, userinfo, isLogin);
						} catch (JsonSyntaxException e) {
							LogUtils.d((isLogin ? "Login account with facebook failed. exception -> "
									: "Switch account with facebook failed. exception -> ") + e.toString());
							callback.showTips(UserManager.LOGIN_TYPE_FACEBOOK, activity.getString(ResourcesUtils.getResourcesID("rastar_sdk_network_exception", "string", activity)));
						}
						break;
					// Any code other than 2001 or 2003 is logged and shown with the
					// network-exception text rather than a platform-failed message.
					default:
						LogUtils.d(isLogin ? "Login account with facebook failed: login to facebook failed"
								: "Switch account with facebook failed: login to facebook failed");
						callback.showTips(UserManager.LOGIN_TYPE_FACEBOOK, activity.getString(ResourcesUtils.getResourcesID("rastar_sdk_network_exception", "string", activity)));
						break;
				}
			}
		});
	}

	private void loginVs(boolean isLogin) {

		TrackManager.getInstance().trackEvent("vs_login", null);

		// Guest login runs when there is no current account or UserManager reports a bound
		// account. Otherwise silent login runs, and progress, success and tips are all reported
		// under LOGIN_TYPE_SILENT.
		if (RequestParams.isGuest(activity) || UserManager.getInstance().hasBoundAccount()) {
			callback.showProgress(UserManager.LOGIN_TYPE_GUEST);
			UserManager.getInstance().guestLogin(activity, isLogin, false, new RastarCallback() {
				@Override
				public void onResult(@NonNull RastarResult result) {
					// Both 2001 and 2004 count as success. The view is told first, then the raw
					// code, msg and data are passed on to notifyResult.
					if (2001 == result.code || 2004 == result.code) {
						callback.onLoginSuccess(UserManager.LOGIN_TYPE_GUEST);
						UserManager.getInstance().notifyResult(result.code, result.msg, result.data);
					} else {
						callback.showTips(UserManager.LOGIN_TYPE_GUEST, activity.getString(ResourcesUtils.getResourcesID("rastar_sdk_network_exception", "string", activity)));
					}
				}
			});
		} else {
			//设备已登录账号，Vs登录，触发账号邮箱自动登录
			callback.showProgress(UserManager.LOGIN_TYPE_SILENT);
			UserManager.getInstance().silentLogin(activity, isLogin, new RastarCallback() {
				@Override
				public void onResult(@NonNull RastarResult result) {
					if (2001 == result.code || 2004 == result.code) {
						callback.onLoginSuccess(UserManager.LOGIN_TYPE_SILENT);
						UserManager.getInstance().notifyResult(result.code, result.msg, result.data);
					} else {
						callback.showTips(UserManager.LOGIN_TYPE_SILENT, activity.getString(ResourcesUtils.getResourcesID("rastar_sdk_network_exception", "string", activity)));
					}
				}
			});
		}
	}

	/**
	 * Takes a bind type, not a login type. Each callback call maps it through
	 * UserManager.toLoginType before reporting.
	 */
	private void bindAccount(final int loginType, Bundle userinfo, final boolean isLogin) {
		callback.showProgress(UserManager.toLoginType(loginType));
		UserManager.getInstance().accountLogin(activity, loginType, userinfo, isLogin, new RastarCallback() {
			@Override
			public void onResult(@NonNull RastarResult result) {
				if (2001 == result.code || 2004 == result.code) {
					callback.onLoginSuccess(UserManager.toLoginType(loginType));
					// The code sent to notifyResult comes from isLogin, not from the server. A
					// success returned as 2004 is still reported as 2001 when isLogin is true, and
					// 2001 is reported as 2004 when it is false.
					UserManager.getInstance().notifyResult(isLogin ? 2001 : 2004, result.msg, result.data);
				} else {
					// On failure the server's msg itself is shown as the tip text.
					callback.showTips(UserManager.toLoginType(loginType), result.msg);
				}
			}
		});
	}

}
