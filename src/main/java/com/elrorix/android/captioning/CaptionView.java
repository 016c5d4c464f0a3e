/*
 * Turns the stored caption preferences into TextView styling: colors get their opacity as alpha,
 * size is set in sp, then typeface and style, an underline flag, and an edge effect drawn as a
 * text shadow. The view keeps no copy of the settings, so applyPreferences must be called again
 * after they change before the change shows.
 */
package com.elrorix.android.captioning;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A caption line drawn in the style held by CaptionPreferences.
 */
public class CaptionView extends TextView {

    public CaptionView(Context context) {
        super(context);
    }

    public CaptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CaptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Every property is set on every call, including clearing the underline and the shadow, so a
     * later call fully replaces the previous look.
     */
    public void applyPreferences() {
        CaptionPreferences prefs = CaptionPreferences.instance();

        setTextColor(withOpacity(prefs.getTextColor(), prefs.getTextOpacity()));
        setBackgroundColor(withOpacity(prefs.getBgColor(), prefs.getBgOpacity()));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, prefs.getTextSize());

        Typeface face;
        // Any code other than 0 or 2 falls to sans-serif, which also covers out-of-range stored
        // values.
        switch (prefs.getFontType()) {
        case 0:
            face = Typeface.MONOSPACE;
            break;
        case 2:
            face = Typeface.SERIF;
            break;
        default:
            face = Typeface.SANS_SERIF;
            break;
        }
        int style = prefs.getTextStyle();
        // Underline (3) has no typeface style, so it draws as normal here and gets a paint flag
        // below.
        setTypeface(face, style == 1 ? Typeface.BOLD : style == 2 ? Typeface.ITALIC : Typeface.NORMAL);
        if (style == 3) {
            setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            setPaintFlags(getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }

        // Edges are drawn as shadows: a tight halo for outline, offset ones for the others.
        switch (prefs.getTextEdgeStyle()) {
        case 1:
            setShadowLayer(2f, 0f, 0f, Color.BLACK);
            break;
        case 2:
            setShadowLayer(3f, 2f, 2f, Color.BLACK);
            break;
        case 3:
            setShadowLayer(1f, -1.5f, -1.5f, Color.BLACK);
            break;
        case 4:
            setShadowLayer(1f, 1.5f, 1.5f, Color.WHITE);
            break;
        default:
            setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
            break;
        }
    }

    private static int withOpacity(int color, int percent) {
        // The percentage is clamped to 0..100 and scaled to 0..255 with integer division, e.g. 75
        // gives 75*255/100 = 191. The color's own alpha is discarded.
        int alpha = Math.max(0, Math.min(100, percent)) * 255 / 100;
        return (alpha << 24) | (color & 0x00FFFFFF);
    }
}
