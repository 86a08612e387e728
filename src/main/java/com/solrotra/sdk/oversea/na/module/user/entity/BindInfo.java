/*
 * Gson entity: each flag is true when that identity is bound. Gson fills the fields under their
 * own names, and a key missing from the JSON leaves the flag false.
 */
package com.solrotra.sdk.oversea.na.module.user.entity;

/**
 * Which identities are bound to the account.
 */
public class BindInfo {

    private boolean google_play;

    private boolean email;

    private boolean face_book;

    public boolean isGoogle_play() {
        return google_play;
    }

    public boolean isEmail() {
        return email;
    }

    public boolean isFace_book() {
        return face_book;
    }
}
