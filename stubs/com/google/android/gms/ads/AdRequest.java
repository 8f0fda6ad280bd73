// Stand-in for Google's ad request (the ad service is not here).
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /**
         * The device ID is dropped here; the real builder records it as a test device.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
