/*
 * Immutable video content made only through its Builder; the builder's setter carries the photo
 * builder's name but fills the video uri.
 */
package com.solrotra.sdk.oversea.na.share.model;

import android.net.Uri;

/**
 * A video to share, given by its content uri.
 */
public class RSShareVideoContent extends RSShareContent {

    private final Uri videoUri;

    private RSShareVideoContent(Builder builder) {
        this.videoUri = builder.videoUri;
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    public static class Builder {
        private Uri videoUri;

        public Builder() {
        }

        /**
         * Sets the video's uri (the game calls it under the photo builder's name).
         */
        public Builder setPhotoUri(Uri videoUri) {
            // Returns the builder for chaining; build copies the uri, and one never set stays
            // null.
            this.videoUri = videoUri;
            return this;
        }

        public RSShareVideoContent build() {
            return new RSShareVideoContent(this);
        }
    }
}
