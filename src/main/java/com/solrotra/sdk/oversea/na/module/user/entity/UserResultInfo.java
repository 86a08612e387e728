/*
 * Immutable pair built from an account's token and bound email. It has no getters, so it is only
 * ever read through its Gson JSON, where the field names are the keys.
 */
package com.solrotra.sdk.oversea.na.module.user.entity;

/**
 * What the game receives on login, switch and bind (as Gson JSON): the access token and the
 * bound email. The game reads the token under the key "accessToken".
 */
public class UserResultInfo {

    private String accessToken;

    private String bindVinfo;

    public UserResultInfo(String accessToken, String bindVinfo) {
        this.accessToken = accessToken;
        this.bindVinfo = bindVinfo;
    }
}
