package com.solrotra.sdk.oversea.na.module.user.entity;

/**
 * What the game receives on login, switch and bind (as Gson JSON): the access token and the
 * bound email.
 */
public class UserResultInfo {

    private String access_token;

    private String bind_vinfo;

    public UserResultInfo(String accessToken, String bindVinfo) {
        this.access_token = accessToken;
        this.bind_vinfo = bindVinfo;
    }
}
