/*
 * Turns a Gson-filled remote notification record into the colors, icon and localized strings of a
 * banner. Callers get the result through getNotificationAppearance, which builds a
 * NotificationAppearance once with fromRemoteInfo and caches it. When type is set, fromRemoteInfo
 * maps it to a NotificationStyle and copies that style's resource colors from getUIAppearance. It
 * then lets any hex colors in the record replace single colors, and finally resolves the text keys
 * through Localizer. Because of the cache, fields changed after the first
 * getNotificationAppearance call no longer affect the returned appearance.
 */
package net.elrorix.android.model.flixmodel;

import android.content.Context;
import android.graphics.Color;

import com.elrorix.video.R;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.util.utils.StringHelper;

/**
 * This class will take the information from the remote notification structure and contain all the figured out details that makes up the notification banner appearance
 */
public class NotificationRemoteInfo {

    /** May be empty. The style it picks is overridden by backgroundColorHex, textColorHex and subTextColorHex when those are present */
    @SerializedName("type")
    public String type;

    /**
     * Holds a localization key, not display text; fromRemoteInfo resolves it with
     * Localizer.getMessageForStringKey into the banner's main text.
     */
    @SerializedName("text_key")
    public String textKey;

    /**
     * Resolved the same way as textKey; when empty it is skipped and the subtext stays null.
     */
    @SerializedName("sub_text_key")
    public String subTextKey;

    /**
     * Hex color with or without a leading #, such as "FF8800" or "#FF8800"; toAndroidColorHex adds
     * the # before Color.parseColor, which throws IllegalArgumentException on text it cannot
     * parse.
     */
    @SerializedName("background_color")
    public String backgroundColorHex;

    @SerializedName("text_color")
    public String textColorHex;

    @SerializedName("subtext_color")
    public String subTextColorHex;

    @SerializedName("apps")
    public List<String> availableAppList;

    @SerializedName("message_id")
    public String messageId;

    @SerializedName("available_countries")
    public List<String> availableCountriesList;

    /**
     * Filled on the first getNotificationAppearance call and never cleared.
     */
    private NotificationAppearance appearance = null;

    /**
     * An enumerated representation of the type attribute in the JSON object
     */
    public enum NotificationStyle implements Serializable {

        /**
         * Each constant pairs a numeric code for valueFromInt with the exact token that
         * valueFromString compares against the type field.
         */
        NOTIFICATION_MESSAGE(1, "MESSAGE"),
        NOTIFICATION_SUCCESS(2, "SUCCESS"),
        NOTIFICATION_WARNING(3, "WARNING"),
        NOTIFICATION_ERROR(4, "ERROR"),
        NOTIFICATION_CUSTOM(5, "CUSTOM");

        public final int intValue;
        public final String stringValue;

        private NotificationStyle(final int value, final String sValue) {
            this.intValue = value;
            this.stringValue = sValue;
        }

        /**
         * Linear search on intValue with a NOTIFICATION_MESSAGE fallback: 3 gives
         * NOTIFICATION_WARNING, 9 gives NOTIFICATION_MESSAGE.
         */
        public static NotificationStyle valueFromInt(int val) {
            NotificationStyle[] sa = NotificationStyle.values();

            for (NotificationStyle s : sa) {
                if (s.intValue == val) {
                    return s;
                }
            }
            return NOTIFICATION_MESSAGE;
        }

        /**
         * Case-sensitive match on stringValue with the same fallback, so "WARNING" gives
         * NOTIFICATION_WARNING while "warning", null or an unknown word all give
         * NOTIFICATION_MESSAGE.
         */
        public static NotificationStyle valueFromString(String sVal) {
            NotificationStyle[] sa = NotificationStyle.values();
            for (NotificationStyle s : sa) {
                if (s.stringValue.equals(sVal)) {
                    return s;
                }
            }
            return NOTIFICATION_MESSAGE;
        }
    }

    /**
     * Built lazily on first use; later calls return the same instance.
     */
    public NotificationAppearance getNotificationAppearance() {
        if (appearance == null) {
            appearance = NotificationAppearance.fromRemoteInfo(this);
        }
        return appearance;
    }

    /**
     * Resolved banner look: four colors and an icon, set from style resources by the five-argument
     * constructor, plus text and subtext, which only fromRemoteInfo fills.
     */
    public static class NotificationAppearance {

        private String text, subtext;
        private int backgroundColor, textColor, subTextColor;
        /**
         * Default icon, so an instance made by the no-argument constructor, as for the custom
         * style, still has one; every case in getUIAppearance sets this same icon.
         */
        private int iconDrawableResourceId = android.R.drawable.ic_dialog_alert;
        private int buttonBackgroundColor;

        public String getText() {
            return text;
        }

        public String getSubtext() {
            return subtext;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public int getTextColor() {
            return textColor;
        }

        public int getSubTextColor() {
            return subTextColor;
        }

        public int getIconDrawableResourceId() {
            return iconDrawableResourceId;
        }

        public int getButtonBackgroundColor() {
            return buttonBackgroundColor;
        }

        /**
         * Leaves every color at 0, which as an Android color int is fully transparent black, and
         * leaves text and subtext null.
         */
        public NotificationAppearance() {

        }

        public NotificationAppearance(int backgroundColor, int textColor, int subTextColor, int iconDrawableResourceId,
                int buttonBackgroundColor) {
            super();
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
            this.subTextColor = subTextColor;
            this.iconDrawableResourceId = iconDrawableResourceId;
            this.buttonBackgroundColor = buttonBackgroundColor;
        }

        /**
         * Order matters: the style's colors are laid down first and each non-empty hex field then
         * replaces one color, so swapping the steps would let style colors overwrite the record's.
         * For example, type "ERROR" with text_color "FFFFFF" keeps the error background and
         * subtitle colors but uses white text. Type "CUSTOM" with no hex fields gives all-zero
         * colors, because getUIAppearance returns null for it. buttonBackgroundColor has no hex
         * override and keeps whatever the style set.
         */
        public static NotificationAppearance fromRemoteInfo(NotificationRemoteInfo notificationJSON) {
            NotificationAppearance appearance = new NotificationAppearance();

            if (!StringHelper.isEmpty(notificationJSON.type)) {
                // Pick UI flavor; the custom style has no predefined one
                NotificationStyle style = NotificationStyle.valueFromString(notificationJSON.type);
                NotificationAppearance styled = getUIAppearance(ElrorixApplication.getContext(), style);
                // A null result keeps the blank instance from the no-argument constructor.
                if (styled != null) {
                    appearance = styled;
                }
            }

            // Pick Customized UI elements (the color is optional)
            if (!StringHelper.isEmpty(notificationJSON.backgroundColorHex)) {
                appearance.backgroundColor = Color.parseColor(toAndroidColorHex(notificationJSON.backgroundColorHex));
            }
            if (!StringHelper.isEmpty(notificationJSON.textColorHex)) {
                appearance.textColor = Color.parseColor(toAndroidColorHex(notificationJSON.textColorHex));
            }
            if (!StringHelper.isEmpty(notificationJSON.subTextColorHex)) {
                appearance.subTextColor = Color.parseColor(toAndroidColorHex(notificationJSON.subTextColorHex));
            }

            // Text stays null when textKey is empty.
            if (!StringHelper.isEmpty(notificationJSON.textKey)) {
                appearance.text = Localizer.getMessageForStringKey(notificationJSON.textKey);
            }
            if (!StringHelper.isEmpty(notificationJSON.subTextKey)) {
                appearance.subtext = Localizer.getMessageForStringKey(notificationJSON.subTextKey);
            }

            return appearance;
        }

        /**
         * Convert the server specified hex color string to android color hex string
         */
        public static String toAndroidColorHex(String serverHex) {
            // The black default is only returned for empty input, which fromRemoteInfo never
            // passes because it checks emptiness first; "FF0000" becomes "#FF0000" and "#00FF00"
            // is returned unchanged.
            String colorHex = "#000000";
            if (!StringHelper.isEmpty(serverHex)) {
                if (serverHex.startsWith("#"))
                    colorHex = serverHex;
                else
                    colorHex = "#" + serverHex;
            }
            return colorHex;
        }

        /**
         * Maps the four predefined styles to resource colors; NOTIFICATION_CUSTOM has no case and
         * yields null. Each case reuses its background color as the button background.
         */
        public static NotificationAppearance getUIAppearance(Context context, NotificationStyle notificationStyle) {
            NotificationAppearance appearance = null;
            switch (notificationStyle) {
                case NOTIFICATION_MESSAGE:
                    appearance = new NotificationAppearance(context.getResources().getColor(
                            R.color.notification_banner_message_background),
                            context.getResources().getColor(R.color.notification_banner_message_text), context
                                    .getResources().getColor(R.color.notification_banner_message_subtitle),
                            android.R.drawable.ic_dialog_alert, context.getResources().getColor(
                                    R.color.notification_banner_message_background));
                    break;
                case NOTIFICATION_SUCCESS:
                    appearance = new NotificationAppearance(context.getResources().getColor(
                            R.color.notification_banner_success_background),
                            context.getResources().getColor(R.color.notification_banner_success_text), context
                                    .getResources().getColor(R.color.notification_banner_success_subtitle),
                            android.R.drawable.ic_dialog_alert, context.getResources().getColor(
                                    R.color.notification_banner_success_background));
                    break;
                case NOTIFICATION_WARNING:
                    appearance = new NotificationAppearance(context.getResources().getColor(
                            R.color.notification_banner_warning_background),
                            context.getResources().getColor(R.color.notification_banner_warning_text), context
                                    .getResources().getColor(R.color.notification_banner_warning_subtitle),
                            android.R.drawable.ic_dialog_alert, context.getResources().getColor(
                                    R.color.notification_banner_warning_background));
                    break;
                case NOTIFICATION_ERROR:
                    appearance = new NotificationAppearance(context.getResources().getColor(
                            R.color.notification_banner_error_background),
                            context.getResources().getColor(R.color.notification_banner_error_text), context
                                    .getResources().getColor(R.color.notification_banner_error_subtitle),
                            android.R.drawable.ic_dialog_alert, context.getResources().getColor(
                                    R.color.notification_banner_error_background));
                    break;
            }
            return appearance;
        }

    }
}
