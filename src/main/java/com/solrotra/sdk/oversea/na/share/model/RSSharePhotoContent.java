/*
 * Immutable photo content; the private constructor means it is only made through Builder, which
 * hands its uri over at build.
 */
package com.solrotra.sdk.oversea.na.share.model;

import android.net.Uri;

/**
 * A photo to share, given by its content uri.
 */
public class RSSharePhotoContent extends RSShareContent {

    private final Uri photoUri;

    private RSSharePhotoContent(Builder builder) {
        this.photoUri = builder.photoUri;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public static class Builder {
        private Uri photoUri;

        public Builder() {
        }

        public Builder setPhotoUri(Uri photoUri) {
            // Returns the builder itself so calls chain; a uri never set stays null in the built
            // content.
            this.photoUri = photoUri;
            return this;
        }

        public RSSharePhotoContent build() {
            return new RSSharePhotoContent(this);
        }
    }
}
