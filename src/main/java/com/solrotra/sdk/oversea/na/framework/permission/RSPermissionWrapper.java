/*
 * Holds one Android runtime permission name together with the title and text that explain why it
 * is asked for, and whether the feature depends on it. All four values are fixed in the
 * constructor and are only read afterwards.
 */
package com.solrotra.sdk.oversea.na.framework.permission;

/**
 * A runtime permission to ask for, with the title and description shown to explain it.
 */
public class RSPermissionWrapper {

    private final String permission;
    private final String title;
    private final String description;
    /**
     * Set only at construction. Callers read it through isRequired to tell a permission the
     * feature cannot do without from an optional one.
     */
    private final boolean required;

    /**
     * @param permission  e.g. Manifest.permission.READ_EXTERNAL_STORAGE
     * @param title       title of the explanation
     * @param description why the permission is needed
     * @param required    true when the feature can't work without it
     */
    public RSPermissionWrapper(String permission, String title, String description, boolean required) {
        this.permission = permission;
        this.title = title;
        this.description = description;
        this.required = required;
    }

    public String getPermission() {
        return permission;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRequired() {
        return required;
    }
}
