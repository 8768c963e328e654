/*
 * Plain stand-in for the ad SDK's AdRequest, which can't be had here: the builder calls AdUtils
 * makes. No ad is ever asked for.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addKeyword(String keyword) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
