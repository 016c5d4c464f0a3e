// Stand-in for Google Play services' ApplicationMetadata: the receiver app running on the TV.
package com.google.android.gms.cast;

public class ApplicationMetadata {
    private final String mApplicationId;

    ApplicationMetadata(String applicationId) {
        mApplicationId = applicationId;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    /** The stand-in TV knows receiver apps only by their id. */
    public String getName() {
        return mApplicationId;
    }
}
