/*
 * Builds the string maps sent as request parameters for account login, binding, email
 * verification, email change and password change. Most builders re-parse the current account's
 * UserDetail from its toString() into a JSONObject, or start from an empty one when there is none.
 * They overlay the request's fields, such as bind_v, bind_type, pwd or vcode, and store the result
 * under uinfo after SDKUtils.encodeSpecial. Device fields (brand, model, android id, and ad_id
 * from the rs_sdk_config preferences when non-empty) are added by some builders here, or later
 * through addCommonParams. Builders that catch JSONException return null when it is thrown, so
 * callers must handle a null map.
 */
package com.solrotra.sdk.oversea.na.module.user.params;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.solrotra.sdk.library.utils.DeviceUtils;
import com.solrotra.sdk.library.utils.LogUtils;
import com.solrotra.sdk.oversea.na.core.CoreSdkManager;
import com.solrotra.sdk.oversea.na.framework.model.sp.SPHelper;
import com.solrotra.sdk.oversea.na.framework.utils.SDKUtils;
import com.solrotra.sdk.oversea.na.module.user.entity.AccountInfo;
import com.solrotra.sdk.oversea.na.module.user.entity.UserDetail;
import com.solrotra.sdk.oversea.na.module.user.entity.UserResultInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取账号登录，绑定，切换，邮箱注册，修改密码，邮箱验证等请求参数的类
 */

public class RequestParams {
	public static final String TYPE_LOGIN = "login";
	public static final String TYPE_CHANGE_BIND = "change_bind"; // 换绑邮箱
	public static final String TYPE_FORGET_PWD = "forget_pwd";   //忘记密码
	public static final String TYPE_BIND = "bind";             //绑定邮箱


	/**
	 * Serializes only the access token and the detail's bind_vinfo. Both accountInfo and its
	 * UserDetail must be non-null.
	 */
	public static String userResultJson(AccountInfo accountInfo) {
		UserResultInfo userResultInfo = new UserResultInfo(accountInfo.getAccess_token(), accountInfo.getUserDetail().getBind_vinfo());
		Gson gson = new Gson();
		return gson.toJson(userResultInfo);
	}

	/**
	 * Basic device map for a token. ad_id is added only when a non-empty value is stored under
	 * ad_id in rs_sdk_config, and android_id comes from DeviceUtils.getAndroidID.
	 */
	public static HashMap<String, String> deviceParams(Context context, String token) {
		HashMap<String, String> deviceParams = new HashMap<>();
		deviceParams.put("device_brand", Build.BRAND);
		deviceParams.put("device_model", DeviceUtils.getModel());
		deviceParams.put("android_id", DeviceUtils.getAndroidID(context));
		deviceParams.put("token", token);
		String adid = new SPHelper(context, "rs_sdk_config").getString("ad_id", "");
		if (!TextUtils.isEmpty(adid)) {
			deviceParams.put("ad_id", adid);
		}
		return deviceParams;
	}

	/**
	 * Same device fields as deviceParams, plus uinfo. uinfo is an empty string when there is no
	 * current account or the account has no UserDetail; otherwise it is the encoded detail string.
	 */
	public static HashMap<String, String> deviceParamsWithUserInfo(Context context, String token) {
		HashMap<String, String> deviceParams = new HashMap<>();

		AccountInfo accountInfo = CoreSdkManager.getInstance().getCurrentAccountInfo();
		if (null == accountInfo) {     //账号信息为空
			deviceParams.put("uinfo", "");
		} else {
			UserDetail userDetail = accountInfo.getUserDetail();
			if (null == userDetail) {  //空
				deviceParams.put("uinfo", "");
			} else {
				deviceParams.put("uinfo", SDKUtils.encodeSpecial(userDetail.toString()));
			}
		}
		deviceParams.put("device_brand", Build.BRAND);
		deviceParams.put("device_model", DeviceUtils.getModel());
		deviceParams.put("token", token);
		deviceParams.put("android_id", DeviceUtils.getAndroidID(context));
		String adid = new SPHelper(context, "rs_sdk_config").getString("ad_id", "");
		if (!TextUtils.isEmpty(adid)) {
			deviceParams.put("ad_id", adid);
		}
		return deviceParams;

	}

	/**
	 * 构造登录代理的接口
	 *
	 * @param context
	 * @param userInfo
	 * @param userToken
	 * @param loginType
	 * @return
	 */
	public static HashMap<String, String> loginParams(Context context, Bundle userInfo, String userToken, int loginType) {
		try {
			HashMap<String, String> loginParams = new HashMap<>();

			AccountInfo accountInfo = CoreSdkManager.getInstance().getCurrentAccountInfo();
			JSONObject uinfo;
			if (null != accountInfo && null != accountInfo.getUserDetail()) {
				uinfo = new JSONObject(accountInfo.getUserDetail().toString());
			} else {
				uinfo = new JSONObject();
			}
			// Sets bind_v from the credential that matches the login type. Type 2 (GooglePlay)
			// prefers id_token and falls back to player_id. Type 3 (FaceBook) uses access_token.
			// Type 4 (Email) uses the email plus either the code, sent as vcode, or the password.
			// Other types add no bind_v of their own. Example: type 3 with access_token "abc"
			// gives bind_v "abc", bind_type 3 and ltype "FaceBook".
			if (loginType == 2) {
				if (userInfo.containsKey("id_token")) {
					uinfo.put("bind_v", userInfo.getString("id_token"));
				} else {
					// Bundle.getString returns null for a missing key, and org.json's put with a
					// null value removes the key. So a bundle with neither id_token nor player_id
					// removes any bind_v carried over from the stored detail.
					uinfo.put("bind_v", userInfo.getString("player_id"));
				}
			} else if (loginType == 3) {
				uinfo.put("bind_v", userInfo.getString("access_token"));
			} else if (loginType == 4) {
				// code is checked before pwd, so a bundle holding both is sent as a code login
				// with no pwd added. With neither key, only bind_type and ltype are set for the
				// type.
				if (userInfo.containsKey("code")) {      //邮箱登录
					uinfo.put("bind_v", userInfo.getString("email"));
					uinfo.put("vcode", userInfo.getString("code"));
				} else if (userInfo.containsKey("pwd")) {
					uinfo.put("bind_v", userInfo.getString("email"));
					uinfo.put("pwd", userInfo.getString("pwd"));
				}
			}
			uinfo.put("bind_type", loginType);
			loginParams.put("ltype", loginTypeName(loginType));

			// Only the key names of uinfo are logged, so values such as pwd stay out of this log
			// line.
			LogUtils.d("make login api param uinfo keys -> " + uinfo.names());
			loginParams.put("uinfo", SDKUtils.encodeSpecial(uinfo.toString()));
			loginParams.put("device_brand", Build.BRAND);
			loginParams.put("device_model", DeviceUtils.getModel());
			loginParams.put("token", userToken);
			Activity activity = CoreSdkManager.getInstance().getActivity();
			// The device id here comes from SDKUtils.getDeviceId on the SDK activity, not
			// DeviceUtils.getAndroidID as in deviceParams.
			String deviceID = SDKUtils.getDeviceId(activity);
			loginParams.put("android_id", deviceID);

			String adid = new SPHelper(context, "rs_sdk_config").getString("ad_id", "");
			if (!TextUtils.isEmpty(adid)) {
				loginParams.put("ad_id", adid);
			}

			return loginParams;
		} catch (JSONException e) {
			e.printStackTrace();
			LogUtils.d("make login api param exception -> " + e.toString());
			return null;
		}
	}

	/**
	 * 创建CCH登陆接口的请求参数
	 * @param context 上下文
	 * @param loginData 登陆数据
	 * @return 返回生成的参数map
	 */
	public static HashMap<String, String> cchLoginParams(@NonNull Context context,
														 @NonNull Map<String, String> loginData, String userToken) {
		HashMap<String, String> loginParams = new HashMap<>();

		// Only the cch_login_data entry of loginData is copied; if it is absent the map holds a
		// null value under that key. No uinfo or ltype is sent.
		loginParams.put("cch_login_data", loginData.get("cch_login_data"));

		loginParams.put("device_brand", Build.BRAND);
		loginParams.put("device_model", DeviceUtils.getModel());
		loginParams.put("token", userToken);
		Activity activity = CoreSdkManager.getInstance().getActivity();
		String deviceID = SDKUtils.getDeviceId(activity);
		loginParams.put("android_id", deviceID);

		String adid = new SPHelper(context, "rs_sdk_config").getString("ad_id", "");
		if (!TextUtils.isEmpty(adid)) {
			loginParams.put("ad_id", adid);
		}

		return loginParams;
	}

	/**
	 * 绑定邮箱，发邮件的请求参数，conf_vcode，忘记密码，向原来的邮箱发邮件
	 * @param email
	 * @param userToken
	 * @param type
	 * @return
	 */
	public static HashMap<String, String> sendEmailParams(String email, String userToken, String type) {
		try {
			HashMap<String, String> params = new HashMap<>();

			AccountInfo accountInfo = CoreSdkManager.getInstance().getCurrentAccountInfo();
			JSONObject uinfo;     //构建 usefDetail 信息
			if (null != accountInfo && null != accountInfo.getUserDetail()) {
				uinfo = new JSONObject(accountInfo.getUserDetail().toString());
			} else {
				uinfo = new JSONObject();
			}

			// An empty or null email leaves bind_v as the stored detail has it, so the request
			// carries whatever bind_v the current account already holds.
			if (!TextUtils.isEmpty(email)) {
				uinfo.put("bind_v", email);         //用户输入的新邮箱
			}
			LogUtils.d("make send email api param. uinfo -> " + uinfo.toString());
			params.put("uinfo", SDKUtils.encodeSpecial(uinfo.toString()));
			params.put("type", type);
			params.put("token", userToken);

			return params;
		} catch (JSONException e) {
			e.printStackTrace();
			LogUtils.d("make send email api param. exception -> " + e.toString());
			return null;
		}
	}

	/**
	 * 第一次绑定邮箱
	 *
	 * @param context
	 * @param userToken
	 * @param email
	 * @param vcode
	 * @param password
	 * @return
	 */
	public static HashMap<String, String> registerEmailParams(Context context, String userToken, String email, String vcode, String password) {
		try {
			HashMap<String, String> params = new HashMap<>();
			// Starts from an empty JSONObject rather than the current detail, so uinfo holds only
			// the five fields set here. It uses bind_type 4 and ltype "Email" from
			// loginTypeName(4).
			JSONObject uinfo = new JSONObject();
			uinfo.put("bind_v", email);
			uinfo.put("bind_type", 4);
			uinfo.put("vcode", vcode);
			uinfo.put("pwd", password);
			uinfo.put("bind_vinfo", email);

			LogUtils.d("make send email api param. uinfo keys -> " + uinfo.names());
			params.put("uinfo", SDKUtils.encodeSpecial(uinfo.toString()));
			params.put("ltype", loginTypeName(4));
			params.put("token", userToken);
			params.put("device_brand", Build.BRAND);
			params.put("device_model", DeviceUtils.getModel());
			Activity activity = CoreSdkManager.getInstance().getActivity();
			String deviceID = SDKUtils.getDeviceId(activity);
			params.put("android_id", deviceID);
			String adid = new SPHelper(context, "rs_sdk_config").getString("ad_id", "");
			if (!TextUtils.isEmpty(adid)) {
				params.put("ad_id", adid);
			}

			return params;
		} catch (JSONException e) {
			e.printStackTrace();
			LogUtils.d("make send email api param. exception -> " + e.toString());
			return null;
		}
	}

	public static HashMap<String, String> bindParams(Bundle userInfo, String userToken, int bindType) {
		try {
			AccountInfo accountInfo = CoreSdkManager.getInstance().getCurrentAccountInfo();
			JSONObject uinfo;     //构建 usefDetail 信息
			//存在用户信息，就直接使用
			if (null != accountInfo && null != accountInfo.getUserDetail()) {
				uinfo = new JSONObject(accountInfo.getUserDetail().toString());
			} else {
				uinfo = new JSONObject();
			}
			//需要绑定的用户的信息
			String bindVinfo = "";
			if (bindType == 2) {
				if (userInfo.containsKey("id_token")) {
					uinfo.put("bind_v", userInfo.getString("id_token"));
				} else {
					uinfo.put("bind_v", userInfo.getString("player_id"));
				}
				bindVinfo = userInfo.getString("display_name");
			} else if (bindType == 3) {
				uinfo.put("bind_v", userInfo.getString("access_token"));
				bindVinfo = userInfo.getString("name");
			} else if (bindType == 4) {      //接受到邮箱验证的绑定
				uinfo.put("bind_v", userInfo.getString("email"));
				uinfo.put("pwd", userInfo.getString("pwd"));
				uinfo.put("vcode", userInfo.getString("vcode"));
				bindVinfo = userInfo.getString("email");
			}
			uinfo.put("bind_type", bindType);

			HashMap<String, String> params = new HashMap<>();
			// Uses btype rather than ltype, and adds no device fields; addCommonParams can append
			// them afterwards.
			params.put("btype", loginTypeName(bindType));

			LogUtils.d("make bind api param. unifo keys -> " + uinfo.names());
			params.put("uinfo", SDKUtils.encodeSpecial(uinfo.toString()));
			params.put("token", userToken);

			params.put("bind_vinfo", bindVinfo);
			return params;
		} catch (JSONException e) {
			e.printStackTrace();
			LogUtils.d("make bind api param. exception -> " + e.toString());
			return null;
		}
	}

	/**
	 * 验证邮箱接口的参数
	 *
	 * @param email    邮箱
	 * @param userToken
	 * @param type     类型  conf_vcode | forget_vcode
	 * @return
	 */
	public static HashMap<String, String> verifyEmailParams(String email, String vcode, String userToken, String type) {
		try {
			HashMap<String, String> params = new HashMap<>();
			AccountInfo accountInfo = CoreSdkManager.getInstance().getCurrentAccountInfo();
			JSONObject uinfo;     //构建 usefDetail 信息
			if (null != accountInfo && null != accountInfo.getUserDetail()) {
				uinfo = new JSONObject(accountInfo.getUserDetail().toString());
			} else {
				uinfo = new JSONObject();
			}

			// 修改邮箱，忘记密码时的验证码
			if(null != email){
				uinfo.put("email", email);
			}

			LogUtils.d("make verify email api param. uinfo -> " + uinfo.toString());
			params.put("uinfo", SDKUtils.encodeSpecial(uinfo.toString()));

			params.put("type", type);
			params.put("vcode", vcode);
			params.put("token", userToken);
			return params;
		} catch (JSONException e) {
			e.printStackTrace();
			LogUtils.d("make verify email api param. exception -> " + e.toString());
			return null;
		}
	}

	/**
	 * 修改邮箱第三步的接口的参数
	 *
	 * @param bundle
	 * @param userToken
	 * @param bindType
	 * @return
	 */
	public static HashMap<String, String> changeBindParams(Bundle bundle, String userToken, int bindType) {
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			// Reads sdkInfo.accountInfo directly with no null checks. If there is no account or
			// detail, the exception is caught by the catch of Exception below and the method
			// returns null.
			JSONObject uinfo = new JSONObject(CoreSdkManager.getInstance().sdkInfo.accountInfo.getUserDetail().toString());

			uinfo.put("bind_v", bundle.getString("email"));
			// old_email defaults to an empty string when absent. A missing email or pwd gives
			// null, which removes that key from uinfo, and a missing vcode becomes a null map
			// value.
			uinfo.put("old_bind_v", bundle.getString("old_email", ""));
			uinfo.put("pwd", bundle.getString("pwd"));
			uinfo.put("bind_type", bindType);

			params.put("vcode", bundle.getString("vcode"));

			LogUtils.d("make change bind param. unifo keys -> " + uinfo.names());
			params.put("uinfo", SDKUtils.encodeSpecial(uinfo.toString()));
			params.put("token", userToken);
			return params;
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.d("make change bind param. exception -> " + e.toString());
			return null;
		}
	}

	/**
	 * 账号中心，邮箱修改密码
	 *
	 * @param password
	 * @param userToken
	 * @return
	 */
	public static HashMap<String, String> emailChangePasswordParams(String email, String password, String userToken) {
		try {
			HashMap<String, String> params = new HashMap<>();

			AccountInfo accountInfo = CoreSdkManager.getInstance().getCurrentAccountInfo();
			JSONObject uinfo;     //构建 usefDetail 信息
			if (null != accountInfo && null != accountInfo.getUserDetail()) {
				uinfo = new JSONObject(accountInfo.getUserDetail().toString());
			} else {
				uinfo = new JSONObject();
			}

			// Overwrites whatever pwd, bind_v and bind_type the stored detail held with the given
			// password, the given email and type 4.
			uinfo.put("pwd", password);
			uinfo.put("bind_v", email);
			uinfo.put("bind_type", 4);

			LogUtils.d("make change bind param. unifo keys -> " + uinfo.names());
			params.put("uinfo", SDKUtils.encodeSpecial(uinfo.toString()));
			params.put("token", userToken);
			return params;
		} catch (JSONException e) {
			e.printStackTrace();
			LogUtils.d("make email change password param. exception -> " + e.toString());
			return null;
		}
	}

	/**
	 * 账号中心绑定邮箱的获取验证码的请求参数
	 *
	 * @param email     邮箱
	 */
	public static HashMap<String, String> verifyEmailBindParams(String email, String userToken, String type) {
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			AccountInfo accountInfo = CoreSdkManager.getInstance().getCurrentAccountInfo();
			JSONObject uinfo;     //构建 usefDetail 信息
			if (null != accountInfo && null != accountInfo.getUserDetail()) {
				uinfo = new JSONObject(accountInfo.getUserDetail().toString());
			} else {
				uinfo = new JSONObject();
			}

			uinfo.put("bind_v", email);
			uinfo.put("bind_type", 4);
			// Here type goes inside uinfo, whereas sendEmailParams and verifyEmailParams send it
			// as a top-level parameter.
			uinfo.put("type", type);

			LogUtils.d("make verify email param. unifo -> " + uinfo.toString());
			params.put("uinfo", SDKUtils.encodeSpecial(uinfo.toString()));
			params.put("token", userToken);
			return params;
		} catch (JSONException e) {
			e.printStackTrace();
			LogUtils.d("make verify email param. exception -> " + e.toString());
			return null;
		}
	}

	/**
	 * 公共编辑参数部分，在每个参数的后面添加包含的相同参数
	 * @return
	 */
	public static HashMap<String, String> addCommonParams(String userToken, HashMap<String, String> params){
		// Adds device and token fields to the given map in place and returns that same map.
		// Existing token, brand, model or android_id entries are replaced, and no ad_id is added.
		params.put("device_brand", Build.BRAND);
		params.put("device_model", DeviceUtils.getModel());
		params.put("token", userToken);
		Activity activity = CoreSdkManager.getInstance().getActivity();
		String deviceID = SDKUtils.getDeviceId(activity);
		params.put("android_id", deviceID);
		return params;
	}

	/**
	 * 判断当前是否是游客模式
	 * @param context
	 * @return
	 */
	public static boolean isGuest(Activity context) {
		// Guest here means only that there is no current AccountInfo; bind state is not looked at.
		AccountInfo accountInfo = CoreSdkManager.getInstance().getCurrentAccountInfo();
		if (null == accountInfo) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Maps the numeric type used in uinfo's bind_type to the name sent as ltype or btype. Any
	 * value outside 1 to 4 gives an empty string.
	 */
	public static String loginTypeName(int loginType) {
		switch (loginType) {
			case 4:
				return "Email";
			case 3:
				return "FaceBook";
			case 2:
				return "GooglePlay";
			case 1:
				return "GameCenter";
			default:
				return "";
		}
	}


}
