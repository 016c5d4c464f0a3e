/*
 * Stores the caption settings as separate keys in one private SharedPreferences file and hands
 * them out through a lazily created, process-wide singleton. Each getter reads its key with a
 * default from the constants below, so a value that was never written reads as that default. Each
 * setter writes one key and applies it. restoreDefaults rewrites every style key in a single edit
 * so they change together, and leaves the enabled flag as it was. Values are read fresh on every
 * call, so nothing is cached here beyond the SharedPreferences object.
 */
package com.elrorix.android.captioning;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import net.elrorix.android.ElrorixApplication;

/**
 * The user's caption style and on/off choice, kept in the app's SharedPreferences. Colors are
 * opaque Color values, opacities are percentages, size is in sp, style is 0 normal, 1 bold,
 * 2 italic, 3 underline, edge is 0 none, 1 outline, 2 drop shadow, 3 raised, 4 depressed, and font
 * is 0 monospace, 1 sans-serif, 2 serif.
 */
public final class CaptionPreferences {

    /**
     * The key names are the persisted schema: renaming one makes earlier saved values unreachable,
     * and the getters then fall back to the defaults.
     */
    private static final String PREFS_NAME = "caption_preferences";
    private static final String KEY_ENABLED = "captions_enabled";
    private static final String KEY_TEXT_COLOR = "text_color";
    private static final String KEY_TEXT_OPACITY = "text_opacity";
    private static final String KEY_BG_COLOR = "bg_color";
    private static final String KEY_BG_OPACITY = "bg_opacity";
    private static final String KEY_EDGE = "text_edge_style";
    private static final String KEY_FONT = "font_type";
    private static final String KEY_SIZE = "text_size";
    private static final String KEY_STYLE = "text_style";

    /**
     * The defaults use the class comment's codes: white text at full opacity on black at 75
     * percent, no edge, sans-serif, size 15 and normal style.
     */
    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;
    private static final int DEFAULT_TEXT_OPACITY = 100;
    private static final int DEFAULT_BG_COLOR = Color.BLACK;
    private static final int DEFAULT_BG_OPACITY = 75;
    private static final int DEFAULT_EDGE = 0;
    private static final int DEFAULT_FONT = 1;
    private static final int DEFAULT_SIZE = 15;
    private static final int DEFAULT_STYLE = 0;

    /**
     * Created on the first instance() call and kept for the rest of the process.
     */
    private static CaptionPreferences instance;

    private final SharedPreferences prefs;

    private CaptionPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads calling at once cannot each build an instance. The
     * application context must already be available, since the constructor opens the preferences
     * through it.
     */
    public static synchronized CaptionPreferences instance() {
        if (instance == null) {
            instance = new CaptionPreferences(ElrorixApplication.getContext());
        }
        return instance;
    }

    public boolean getCaptionsEnabled() {
        // Captions stay off until something stores true.
        return prefs.getBoolean(KEY_ENABLED, false);
    }

    public void setCaptionsEnabled(boolean enabled) {
        // apply updates the in-memory value at once and writes to disk later, so a get that
        // follows already sees the new value.
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public int getTextColor() {
        return prefs.getInt(KEY_TEXT_COLOR, DEFAULT_TEXT_COLOR);
    }

    public void setTextColor(int color) {
        // Values are stored as given, with no range or code check here. CaptionView clamps the
        // opacities and sends unknown font, style and edge codes to its default branch.
        put(KEY_TEXT_COLOR, color);
    }

    public int getTextOpacity() {
        return prefs.getInt(KEY_TEXT_OPACITY, DEFAULT_TEXT_OPACITY);
    }

    public void setTextOpacity(int percent) {
        put(KEY_TEXT_OPACITY, percent);
    }

    public int getBgColor() {
        return prefs.getInt(KEY_BG_COLOR, DEFAULT_BG_COLOR);
    }

    public void setBgColor(int color) {
        put(KEY_BG_COLOR, color);
    }

    public int getBgOpacity() {
        return prefs.getInt(KEY_BG_OPACITY, DEFAULT_BG_OPACITY);
    }

    public void setBgOpacity(int percent) {
        put(KEY_BG_OPACITY, percent);
    }

    public int getTextEdgeStyle() {
        return prefs.getInt(KEY_EDGE, DEFAULT_EDGE);
    }

    public void setTextEdgeStyle(int edge) {
        put(KEY_EDGE, edge);
    }

    public int getFontType() {
        return prefs.getInt(KEY_FONT, DEFAULT_FONT);
    }

    public void setFontType(int font) {
        put(KEY_FONT, font);
    }

    public int getTextSize() {
        return prefs.getInt(KEY_SIZE, DEFAULT_SIZE);
    }

    public void setTextSize(int size) {
        put(KEY_SIZE, size);
    }

    public int getTextStyle() {
        return prefs.getInt(KEY_STYLE, DEFAULT_STYLE);
    }

    public void setTextStyle(int style) {
        put(KEY_STYLE, style);
    }

    /**
     * Resets the style; the on/off choice is kept.
     */
    public void restoreDefaults() {
        // One editor carries every style key, so once applied the whole reset lands together
        // rather than key by key.
        prefs.edit()
                .putInt(KEY_TEXT_COLOR, DEFAULT_TEXT_COLOR)
                .putInt(KEY_TEXT_OPACITY, DEFAULT_TEXT_OPACITY)
                .putInt(KEY_BG_COLOR, DEFAULT_BG_COLOR)
                .putInt(KEY_BG_OPACITY, DEFAULT_BG_OPACITY)
                .putInt(KEY_EDGE, DEFAULT_EDGE)
                .putInt(KEY_FONT, DEFAULT_FONT)
                .putInt(KEY_SIZE, DEFAULT_SIZE)
                .putInt(KEY_STYLE, DEFAULT_STYLE)
                .apply();
    }

    /**
     * Shared by the int setters; each call opens and applies its own edit, so setting several
     * values costs one apply each.
     */
    private void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
