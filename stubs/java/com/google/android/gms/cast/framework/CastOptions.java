// Stand-in for Google Play services' CastOptions: the receiver app that sessions launch.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {
    private final String mReceiverApplicationId;

    private CastOptions(String receiverApplicationId) {
        mReceiverApplicationId = receiverApplicationId;
    }

    public String getReceiverApplicationId() {
        return mReceiverApplicationId;
    }

    public static final class Builder {
        private String mReceiverApplicationId;

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            mReceiverApplicationId = receiverApplicationId;
            return this;
        }

        /** The stand-in shows no media notification or expanded controller, so these options go unused. */
        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            return this;
        }

        public CastOptions build() {
            return new CastOptions(mReceiverApplicationId);
        }
    }
}
