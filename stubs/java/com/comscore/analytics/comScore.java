// Stand-in for comScore's app analytics: takes the calls and reports nothing.
package com.comscore.analytics;

import android.content.Context;

public final class comScore {
    public static void setAppContext(Context context) {
    }

    public static void setCustomerC2(String c2) {
    }

    public static void setPublisherSecret(String secret) {
    }

    public static void enableAutoUpdate() {
    }

    public static void onEnterForeground() {
    }

    public static void onExitForeground() {
    }

    public static void onUxActive() {
    }

    public static void onUxInactive() {
    }
}
