/*
 * Holder for the api section of the init data: the init url and the dialog config, read only
 * through getters, with no setters or constructor here to fill them.
 */
package com.solrotra.sdk.oversea.na.core.init.entity;

/**
 * The api part of the init data: the init url for later launches and the dialog config.
 */
public class ApiData {

    private String init_api;

    private ApiDialog dialog;

    public String getInit_api() {
        return init_api;
    }

    public ApiDialog getDialog() {
        return dialog;
    }
}
