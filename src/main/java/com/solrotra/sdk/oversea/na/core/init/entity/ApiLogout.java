/*
 * Read-only strings for the logout dialog; with no setters, either one is null when the data
 * leaves it out.
 */
package com.solrotra.sdk.oversea.na.core.init.entity;

/**
 * Title and text of the logout (exit) dialog.
 */
public class ApiLogout {

    private String title;

    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
