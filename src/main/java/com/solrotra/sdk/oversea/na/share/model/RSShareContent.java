package com.solrotra.sdk.oversea.na.share.model;

/**
 * Content the game shares through a SHARE module (ShareManager.share); built with the Builder of
 * RSSharePhotoContent or RSShareVideoContent.
 */
public abstract class RSShareContent {
}
