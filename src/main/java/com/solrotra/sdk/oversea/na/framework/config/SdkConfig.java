/*
 * Carries the SDK's settings as public, writable fields. ConfigBuilder fills the ones taken from
 * the config file. initData, apiConfig and accountInfo have no builder method and are assigned
 * directly by other code once they are known, so they are null until then. Several builder methods
 * write to fields with other names: withSdkStyle sets theme, withAutoShowFlowBall sets
 * floatBallEnabled, withAutoLogin sets autoGuestLogin and withAutoShowLoginAgreement sets
 * agreementInDialog.
 */
package com.solrotra.sdk.oversea.na.framework.config;

import com.solrotra.sdk.oversea.na.core.init.entity.ApiData;
import com.solrotra.sdk.oversea.na.core.init.entity.InitData;
import com.solrotra.sdk.oversea.na.module.user.entity.AccountInfo;

/**
 * The SDK settings read from the config asset (built by ConfigBuilder in InitManager), plus the
 * init data and the current account once they are known.
 */
public class SdkConfig {
    /**
     * Read from the appKey that the game passes to init.
     */
    public String channel;
    /**
     * A setting never passed to the builder keeps its Java default, null for strings and false for
     * flags, so a missing autoLogin means no guest auto login.
     */
    public String appId;
    public String cchId;
    public String mdId;
    public String sdkVersion;
    public String appsFlyerKey;
    /**
     * sdk_style: "1" is the dark theme.
     */
    public String theme;
    /**
     * autoShowFlowBall: show the float ball after login.
     */
    public boolean floatBallEnabled;
    /**
     * isHKType: the HK logo set.
     */
    public boolean isHk;
    /**
     * autoLogin: a guest without an account logs in without the login dialog.
     */
    public boolean autoGuestLogin;
    /**
     * autoShowLoinAgreement: the agreement is confirmed in a dialog before login or register.
     */
    public boolean agreementInDialog;

    /**
     * Null until assigned after init; ConfigBuilder never sets it.
     */
    public InitData initData;
    /**
     * The init data's api part (logout dialog config); set beside initData.
     */
    public ApiData apiConfig;
    /**
     * Null until an account is known and assigned here; the builder has no method for it.
     */
    public AccountInfo accountInfo;

    /**
     * The builder wraps one SdkConfig created up front, and each with- method writes straight into
     * it. build returns that same object, not a copy, so a with- call after build still changes
     * the config already handed out, and a second build returns the identical instance.
     */
    public static class ConfigBuilder {
        private final SdkConfig config = new SdkConfig();

        public ConfigBuilder withChannel(String channel) {
            config.channel = channel;
            return this;
        }

        public ConfigBuilder withAppId(String appId) {
            config.appId = appId;
            return this;
        }

        public ConfigBuilder withCchId(String cchId) {
            config.cchId = cchId;
            return this;
        }

        public ConfigBuilder withMdId(String mdId) {
            config.mdId = mdId;
            return this;
        }

        public ConfigBuilder withSdkVersion(String sdkVersion) {
            config.sdkVersion = sdkVersion;
            return this;
        }

        public ConfigBuilder withAppsFlyerKey(String appsFlyerKey) {
            config.appsFlyerKey = appsFlyerKey;
            return this;
        }

        public ConfigBuilder withSdkStyle(String sdkStyle) {
            config.theme = sdkStyle;
            return this;
        }

        public ConfigBuilder withAutoShowFlowBall(boolean autoShowFlowBall) {
            config.floatBallEnabled = autoShowFlowBall;
            return this;
        }

        public ConfigBuilder withHkType(boolean hkType) {
            config.isHk = hkType;
            return this;
        }

        public ConfigBuilder withAutoLogin(boolean autoLogin) {
            config.autoGuestLogin = autoLogin;
            return this;
        }

        public ConfigBuilder withAutoShowLoginAgreement(boolean autoShowLoginAgreement) {
            config.agreementInDialog = autoShowLoginAgreement;
            return this;
        }

        public SdkConfig build() {
            return config;
        }
    }
}
