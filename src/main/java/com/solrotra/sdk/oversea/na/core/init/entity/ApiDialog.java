/*
 * Read-only holder for one ApiLogout; with no setter, logout stays null unless a deserializer
 * fills it by reflection.
 */
package com.solrotra.sdk.oversea.na.core.init.entity;

/**
 * Dialog config of the init data's api part.
 */
public class ApiDialog {

    private ApiLogout logout;

    public ApiLogout getLogout() {
        return logout;
    }
}
