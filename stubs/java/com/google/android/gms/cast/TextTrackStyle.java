// Stand-in for Google Play services' TextTrackStyle: caption style sent to the TV, which renders no captions.
package com.google.android.gms.cast;

import android.content.Context;

public class TextTrackStyle {

    public static TextTrackStyle fromSystemSettings(Context context) {
        // Ignores the context and the system caption settings, unlike Google Play services, which
        // reads them into the style.
        return new TextTrackStyle();
    }
}
