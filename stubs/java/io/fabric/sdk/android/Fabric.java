// Stand-in for Fabric's kit loader: takes the kits and starts no reporting.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    /**
     * This returns nothing and starts none of the kits, whereas the library's with initializes
     * each kit and returns the Fabric instance.
     */
    public static void with(Context context, Object... kits) {
    }
}
