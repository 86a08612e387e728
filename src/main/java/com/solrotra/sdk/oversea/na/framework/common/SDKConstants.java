/*
 * Holds only static string constants: paths relative to the assets root, all in the rsdk folder.
 * The private constructor stops instances, so the class is used only through its fields.
 */
package com.solrotra.sdk.oversea.na.framework.common;

/**
 * Asset file names of the SDK.
 */
public final class SDKConstants {

    /** SDK settings (Java properties): app_id, cch_id, md_id, sdk_version, api_host, ... */
    public static final String CONFIG_FILE_NAME = "rsdk/rastar_na_config.ini";
    /** Init data used when neither the server nor the cache has any (JSON). */
    public static final String DATA_DEFAULT_FILE_NAME = "rsdk/rastar_na_default_init_data.json";
    /** Role levels that are reported as events (JSON array). */
    public static final String REPORT_LEVEL_CONFIG = "rsdk/rastar_na_report_level.json";

    private SDKConstants() {
    }
}
