/*
 * Maps every backend path to a full url held in a public static field. Those fields are shared by
 * the whole process and stay null until setApiHost first runs. Each later call rebuilds all of
 * them from the new host. applyInitData fills the two agreement urls separately, from the init
 * data's web part. The two setters share no state, so they may run in either order.
 */
package com.solrotra.sdk.oversea.na.framework.model.http;

import com.solrotra.sdk.oversea.na.core.init.entity.InitData;
import com.solrotra.sdk.oversea.na.core.init.entity.WebData;

/**
 * The backend's paths and the urls built from them. The PATH_ constants are the one path list:
 * the backend registers exactly these. The urls are host + path, set by setApiHost from the
 * api_host config key before the first request.
 */
public class ApiEndpoints {

    /**
     * Every path starts with a slash and setApiHost strips one trailing slash from the host, so a
     * host given with or without one trailing slash joins to a single separator.
     */
    public static final String PATH_INIT_GET = "/api/init";
    public static final String PATH_TOKEN = "/api/token";
    public static final String PATH_GUEST_LOGIN = "/api/user/guest_login";
    public static final String PATH_SILENT_LOGIN = "/api/user/silent_login";
    public static final String PATH_ACCOUNT_LOGIN = "/api/user/account_login";
    public static final String PATH_BIND_ACCOUNT = "/api/user/bind";
    public static final String PATH_CHANNEL_LOGIN = "/api/user/channel_login";
    public static final String PATH_VERIFY_EMAIL = "/api/email/verify";
    public static final String PATH_SEND_EMAIL_CODE = "/api/email/send_code";
    public static final String PATH_VERIFY_EMAIL_CODE = "/api/email/verify_code";
    public static final String PATH_REGISTER_EMAIL_PASSWORD = "/api/email/register";
    public static final String PATH_CHANGE_BIND_EMAIL = "/api/email/change_bind";
    public static final String PATH_RESET_PASSWORD = "/api/email/reset_password";
    public static final String PATH_UNBIND_EMAIL = "/api/email/unbind_verify";
    public static final String PATH_CREATE_ORDER = "/api/pay/create_order";
    /** Purchase delivery; an order names it as its notify_url. */
    public static final String PATH_PAY_NOTIFY = "/api/pay/notify";
    /** Order status; an order names it as its check_bills_url. */
    public static final String PATH_CHECK_BILLS = "/api/pay/check_bills";
    /** Web pay page, its form target and its result page. */
    public static final String PATH_PAY_WEB = "/pay/web";
    /**
     * setApiHost builds no url field from the web pay paths here, nor from the notify, check
     * bills, web and icon paths; for those only the path text is defined.
     */
    public static final String PATH_PAY_WEB_SUBMIT = "/pay/web/submit";
    public static final String PATH_PAY_WEB_RESULT = "/pay/web/result";
    public static final String PATH_COLLECT_RUN_LOG = "/api/collect/run_log";
    public static final String PATH_COLLECT_ENTER_GAME = "/api/collect/enter_game";
    public static final String PATH_COLLECT_ERROR = "/api/collect/error";
    public static final String PATH_COLLECT_ROLE_INFO = "/api/collect/role_info";
    public static final String PATH_COLLECT_DEVICE = "/api/collect/device";
    public static final String PATH_COLLECT_ENTER_GAME_TWO_DAYS = "/api/collect/enter_game_two_days";
    public static final String PATH_ONLINE_INIT = "/api/online/init";
    public static final String PATH_ONLINE_UPDATE = "/api/online/update";
    public static final String PATH_SERVER_TIME = "/api/server_time";
    public static final String PATH_TRANSLATE = "/api/translate/text";
    public static final String PATH_DETECT_LANGUAGE = "/api/translate/detect";
    public static final String PATH_SUPPORTED_LANGUAGES = "/api/translate/languages";
    /** Prefix of the web pages the init data names (agreement, privacy, float menu pages). */
    public static final String PATH_WEB = "/web/";
    /** Prefix of the float menu icons. */
    public static final String PATH_ICONS = "/icons/";

    /**
     * Each url below is null until setApiHost runs, and every later call overwrites it. The names
     * drop the PATH_ prefix, except CHANNEL_LOGIN_URL.
     */
    public static String INIT_GET;
    public static String TOKEN;
    public static String GUEST_LOGIN;
    public static String SILENT_LOGIN;
    public static String ACCOUNT_LOGIN;
    public static String BIND_ACCOUNT;
    public static String CHANNEL_LOGIN_URL;
    public static String VERIFY_EMAIL;
    public static String SEND_EMAIL_CODE;
    public static String VERIFY_EMAIL_CODE;
    public static String REGISTER_EMAIL_PASSWORD;
    public static String CHANGE_BIND_EMAIL;
    public static String RESET_PASSWORD;
    public static String UNBIND_EMAIL;
    public static String CREATE_ORDER;
    public static String COLLECT_RUN_LOG;
    public static String COLLECT_ENTER_GAME;
    public static String COLLECT_ERROR;
    public static String COLLECT_ROLE_INFO;
    public static String COLLECT_DEVICE;
    public static String COLLECT_ENTER_GAME_TWO_DAYS;
    public static String ONLINE_INIT;
    public static String ONLINE_UPDATE;
    public static String SERVER_TIME;
    public static String TRANSLATE;
    public static String DETECT_LANGUAGE;
    public static String SUPPORTED_LANGUAGES;

    /**
     * Agreement pages, set from the init data's web part.
     */
    public static String userAgreementUrl;
    /**
     * Both agreement urls stay null until applyInitData sees a web part; setApiHost does not touch
     * them.
     */
    public static String privacyPolicyUrl;

    /**
     * Rebuilds every url from a host such as "http://127.0.0.1:18088".
     */
    public static void setApiHost(String host) {
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        // Plain concatenation with no check of scheme or host: whatever text the config supplies
        // becomes the prefix of every url.
        INIT_GET = host + PATH_INIT_GET;
        TOKEN = host + PATH_TOKEN;
        GUEST_LOGIN = host + PATH_GUEST_LOGIN;
        SILENT_LOGIN = host + PATH_SILENT_LOGIN;
        ACCOUNT_LOGIN = host + PATH_ACCOUNT_LOGIN;
        BIND_ACCOUNT = host + PATH_BIND_ACCOUNT;
        CHANNEL_LOGIN_URL = host + PATH_CHANNEL_LOGIN;
        VERIFY_EMAIL = host + PATH_VERIFY_EMAIL;
        SEND_EMAIL_CODE = host + PATH_SEND_EMAIL_CODE;
        VERIFY_EMAIL_CODE = host + PATH_VERIFY_EMAIL_CODE;
        REGISTER_EMAIL_PASSWORD = host + PATH_REGISTER_EMAIL_PASSWORD;
        CHANGE_BIND_EMAIL = host + PATH_CHANGE_BIND_EMAIL;
        RESET_PASSWORD = host + PATH_RESET_PASSWORD;
        UNBIND_EMAIL = host + PATH_UNBIND_EMAIL;
        CREATE_ORDER = host + PATH_CREATE_ORDER;
        COLLECT_RUN_LOG = host + PATH_COLLECT_RUN_LOG;
        COLLECT_ENTER_GAME = host + PATH_COLLECT_ENTER_GAME;
        COLLECT_ERROR = host + PATH_COLLECT_ERROR;
        COLLECT_ROLE_INFO = host + PATH_COLLECT_ROLE_INFO;
        COLLECT_DEVICE = host + PATH_COLLECT_DEVICE;
        COLLECT_ENTER_GAME_TWO_DAYS = host + PATH_COLLECT_ENTER_GAME_TWO_DAYS;
        ONLINE_INIT = host + PATH_ONLINE_INIT;
        ONLINE_UPDATE = host + PATH_ONLINE_UPDATE;
        SERVER_TIME = host + PATH_SERVER_TIME;
        TRANSLATE = host + PATH_TRANSLATE;
        DETECT_LANGUAGE = host + PATH_DETECT_LANGUAGE;
        SUPPORTED_LANGUAGES = host + PATH_SUPPORTED_LANGUAGES;
    }

    /**
     * Takes the agreement pages from the init data's web part; a missing web part keeps them.
     */
    public static void applyInitData(InitData initData) {
        // initData must not be null, or getWeb throws NullPointerException.
        WebData web = initData.getWeb();
        if (web != null) {
            // When a web part exists, both urls are overwritten even with null, so a web part
            // without privacy_policy clears a privacy url set earlier.
            userAgreementUrl = web.getUser_agreement();
            privacyPolicyUrl = web.getPrivacy_policy();
        }
    }
}
