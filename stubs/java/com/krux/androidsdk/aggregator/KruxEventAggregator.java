// Stand-in for Krux's event aggregator: takes page views and events and reports nothing.
package com.krux.androidsdk.aggregator;

import android.content.Context;
import android.os.Bundle;

public final class KruxEventAggregator {
    public static void initialize(Context context, String configId, KruxSegments segmentsCallback, boolean debug) {
    }

    public static void trackPageView(String pageName, Bundle pageAttributes, Bundle userAttributes) {
    }

    public static void fireEvent(String eventId, Bundle attributes) {
    }
}
