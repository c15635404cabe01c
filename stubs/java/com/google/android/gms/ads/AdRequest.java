// Stand-in for an ad request.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {

        /**
         * Ignores the id, unlike the SDK's builder.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
