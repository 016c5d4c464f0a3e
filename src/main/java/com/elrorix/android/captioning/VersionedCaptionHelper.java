/*
 * Overwrites the in-app caption preferences with the device's accessibility caption settings. The
 * enabled flag and size need API 19, while colors and edge need API 21, and each of those is
 * written only when the system style defines it. Each value is written as soon as it is read, so a
 * call replaces earlier in-app choices for those fields.
 */
package com.elrorix.android.captioning;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.accessibility.CaptioningManager;

/**
 * Copies the system caption settings (API 19 and later) into CaptionPreferences; older systems
 * have none, and the in-app settings stand.
 */
public final class VersionedCaptionHelper {

    private static final VersionedCaptionHelper instance = new VersionedCaptionHelper();

    public static VersionedCaptionHelper instance() {
        return instance;
    }

    public void setSystemCaptionPreferences(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        CaptioningManager manager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
        if (manager == null) {
            return;
        }
        CaptionPreferences prefs = CaptionPreferences.instance();
        prefs.setCaptionsEnabled(manager.isEnabled());

        // The scales offered by the system (0.25 to 2.0) map onto the four in-app sizes.
        float scale = manager.getFontScale();
        // e.g. a scale of 0.5 gives 10, 1.0 gives 15, 1.5 gives 20 and 2.0 gives 25.
        prefs.setTextSize(scale < 1f ? 10 : scale < 1.5f ? 15 : scale < 2f ? 20 : 25);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        CaptioningManager.CaptionStyle style = manager.getUserStyle();
        if (style.hasForegroundColor()) {
            // The color is stored opaque and its alpha is kept apart as a percentage, e.g. alpha
            // 128 gives 128*100/255 = 50.
            prefs.setTextColor(style.foregroundColor | 0xFF000000);
            prefs.setTextOpacity(Color.alpha(style.foregroundColor) * 100 / 255);
        }
        if (style.hasBackgroundColor()) {
            prefs.setBgColor(style.backgroundColor | 0xFF000000);
            prefs.setBgOpacity(Color.alpha(style.backgroundColor) * 100 / 255);
        }
        if (style.hasEdgeType()) {
            // The system edge types, none 0 through depressed 4, use the same numbers as the
            // in-app codes, so the value is copied unchanged.
            prefs.setTextEdgeStyle(style.edgeType);
        }
    }
}
