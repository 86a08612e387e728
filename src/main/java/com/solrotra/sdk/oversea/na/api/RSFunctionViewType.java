package com.solrotra.sdk.oversea.na.api;

import java.io.Serializable;

/**
 * The page the float window opens with (sent as an Intent extra).
 */
public enum RSFunctionViewType implements Serializable {
    /** switch account page of an account with a bound login */
    RSUserTypeSwitchAccount,
    /** switch account warning page of a guest account */
    RSGuestTypeSwitchAccount,
    /** bind email page */
    RSEmailTypeBind,
    /** "More" page */
    RSFunctionTypeMore
}
