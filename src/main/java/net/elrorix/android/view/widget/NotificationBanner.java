/*
 * Banner view that inflates its own layout and styles its icon, text, subtext, background and
 * optional close button from a NotificationAppearance. A style given in XML attributes is turned
 * into an appearance during construction, and setupAppearance can replace it later. Click
 * listeners are attached to the close button rather than to the banner itself.
 */
package net.elrorix.android.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrorix.video.R;

import net.elrorix.android.model.flixmodel.NotificationRemoteInfo;

class NotificationBanner extends LinearLayout {
    ImageView notificationIcon;
    TextView notificationText;
    TextView notificationSubText;
    ImageView notificationButton;
    /**
     * Default style, kept when the view is created without attributes.
     */
    NotificationRemoteInfo.NotificationStyle notificationStyle = NotificationRemoteInfo.NotificationStyle.NOTIFICATION_MESSAGE;
    NotificationRemoteInfo.NotificationAppearance notificationAppearance;

    public NotificationBanner(Context context) {
        super(context);
        init(context, null);
    }

    public NotificationBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public NotificationBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflation must come before the lookups below, which read the inflated children.
        inflate(context, R.layout.notification_banner, this);
        notificationIcon = (ImageView) findViewById(R.id.notication_banner_icon);
        notificationText = (TextView) findViewById(R.id.notification_banner_text);
        notificationSubText = (TextView) findViewById(R.id.notification_banner_subtext);
        notificationButton = (ImageView) findViewById(R.id.notification_banner_button);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NotificationBanner);
            if (notificationAppearance == null) {
                // The style comes from the first styleable attribute as an int code, defaulting to
                // the message style's code, and is mapped back through valueFromInt.
                notificationStyle = NotificationRemoteInfo.NotificationStyle.valueFromInt(typedArray.getInt(0, NotificationRemoteInfo.NotificationStyle.NOTIFICATION_MESSAGE.intValue));
                NotificationRemoteInfo.NotificationAppearance appearance = NotificationRemoteInfo.NotificationAppearance.getUIAppearance(context, notificationStyle);
                setupAppearance(appearance,false);
            }
        }
    }

    /**
     * A null appearance leaves the current look unchanged; otherwise it is stored and each styled
     * child is updated, with the close button shown only when requested.
     */
    public void setupAppearance(NotificationRemoteInfo.NotificationAppearance appearance, boolean bShowCloseButton) {
        if (appearance != null) {
            notificationAppearance = appearance;
            notificationIcon.setImageResource(appearance.getIconDrawableResourceId());
            notificationText.setTextColor(appearance.getTextColor());
            notificationSubText.setTextColor(appearance.getSubTextColor());
            notificationText.setText(appearance.getText());
            notificationSubText.setText(appearance.getSubtext());
            setBackgroundColor(appearance.getBackgroundColor());
            notificationButton.setVisibility(bShowCloseButton?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Overridden so the listener goes to the close button; the banner body does not get clicks set
     * this way, and the call does nothing if the button was not found.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        if (notificationButton != null) {
            notificationButton.setOnClickListener(listener);
        }
    }
}
