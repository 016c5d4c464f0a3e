/*
 * String constants used as log tags, one per feature area, with no behaviour of their own.
 */
package net.elrorix.android.util.utils;

/**
 * Log tags passed to ElrorixLogger. Keep the Flx prefix on new tags so all app output groups
 * together.
 */
public class Tags {
    /**
     * TAG is the general tag; Properties uses it for its splash log lines.
     */
    public static final String TAG = "FlxMain";
    public static final String TAG_AD = "FlxAd";
    public static final String TAG_API = "FlxApi";
    public static final String TAG_DASH = "FlxDash";
    public static final String TAG_DB = "FlxDB";
    public static final String TAG_DEEPLINK = "FlxDeepLink";
    public static final String TAG_DOWNLOAD = "FlxDownload";
    public static final String TAG_DRM = "FlxDrm";
    public static final String TAG_GA = "FlxGa";
    public static final String TAG_KRUX = "FlxKrux";
    public static final String TAG_NETFLIX = "FlxNf";
    public static final String TAG_USER_ACTION = "FlxUserAction";
    public static final String TAG_WIDGET = "FlxWdgt";
    public final static String TAG_CAST = "FlxCast";
    public static final String TAG_GPLUS = "FlxGPlus";
    public final static String TAB_DOWNLOAD_MIGRATION = "FlxDownloadMigration";
}
