// Stand-in for Google Play services' CastMediaOptions: the stand-in has no notification or expanded controller to use them.
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {

    public static final class Builder {
        public Builder setMediaIntentReceiverClassName(String className) {
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String className) {
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions();
        }
    }
}
