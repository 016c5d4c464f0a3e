/*
 * Sends screen views and events to Google Analytics through a single static tracker. The tracker
 * is created when the class loads, using the production or development property ID. If creation
 * fails, the tracker stays null and every tracking method returns without sending anything.
 * trackMAAEvent adds custom dimensions: the content ID, a preview/full mode, the playback location
 * and, for a signed-in user, the user ID.
 */
package net.elrorix.android.analytics;

import com.elrorix.video.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.util.utils.APP_ENVIRONMENT_MODE;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.AbstractStartupActivity;

/*
 * A class for Google Analytics
 */

public class GAnalytics extends AbstractAnalytics {
    /**
     * Null until refreshAnalyticID succeeds; every send is guarded by a null check on it.
     */
    private static com.google.android.gms.analytics.Tracker mGaTracker;

    public static final boolean ANONYMIZE_IP = true;

    // Dimensions for MAA
    private static final int CUSTOM_DIMENSION_CID = 1;
    /**
     * These indexes select the custom dimension slots of the Google Analytics property, so each
     * must match the slot set up there for the same meaning.
     */
    private static final int CUSTOM_DIMENSION_MODE = 2;
    private static final int CUSTOM_DIMENSION_LOCATION = 3;
    private static final int CUSTOM_DIMENSION_USER_ID = 4;

    // Values for Mode
    private static final String MODE_PREVIEW = "preview";
    private static final String MODE_FULL = "full";

    // Values for Playback location
    private static final String PLAYBACK_DEVICE = "device";
    private static final String PLAYBACK_CHROMECAST = "chromecast";
    private static final String PLAYBACK_FIRETV = "fire_tv";

    private GAnalytics() {
    }

    static {
        // Runs on first use of GAnalytics, which requires ElrorixApplication's context to be
        // available by then.
        refreshAnalyticID();
    }

    public static String getAnalyticsID() {
        // The production key is chosen only in PRODUCTION_MODE; every other environment uses the
        // development key.
        return ElrorixApplication.getAppEnvironment() == APP_ENVIRONMENT_MODE.PRODUCTION_MODE ?
                ElrorixApplication.getContext().getResources().getString(R.string.google_analytic_key_prod) :
                    ElrorixApplication.getContext().getResources().getString(R.string.google_analytic_key_dev);
    }

    public static void refreshAnalyticID() {
        try {
            // Creates a tracker only when none exists; an existing tracker is kept as it is, so a
            // later call does not switch to a different ID. Any exception is logged and leaves
            // mTrackerless state unchanged.
            if (mGaTracker == null) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(ElrorixApplication.getContext());
                mGaTracker = analytics.newTracker(getAnalyticsID());
            }
        } catch (Exception e) {
            ElrorixLogger.d("FlxMain", e.getLocalizedMessage());
        }
    }

    public static void trackEvent(String category, String eventAction, String eventLabel) {
        if (mGaTracker != null) {
            mGaTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(eventAction).setLabel(eventLabel).build());
        }
    }

    /**
     * Uses errorType as the category and message as the label, and sets no action.
     */
    public static void trackError(String errorType, String message) {
        if (mGaTracker != null) {
            mGaTracker.send(new HitBuilders.EventBuilder().setCategory(errorType).setLabel(message).build());
        }
    }

    /**
     * The same name for the screen view or the hit is built as follows: "LoginDialogView" becomes
     * "Image~Login", while an unmapped "FooActivity" becomes "Image~FooActivity". setScreenName
     * stays on the tracker, so later hits also carry this screen name until it is set again.
     */
    public static void trackPageViewByClassName(String className) {
        String name = screenNameMap.get(className);
        if (name == null) {
            name = className;
        }
        if (mGaTracker != null) {
            mGaTracker.setScreenName("Image~" + name);
            mGaTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /*
     * Track events for MAA module
     */
    public static void trackMAAEvent(ContentLocker movie, String eventCategory, String eventAction, String eventLabel) {
        // Defaults used when movie is null: an empty content ID and preview mode.
        String cid = "";
        String mode = MODE_PREVIEW;
        if (movie != null) {
            cid = movie.getContentId();
            // An empty rights ID means preview and any non-empty one means full; for example, a
            // movie with rights ID "" reports mode "preview".
            if (StringHelper.isEmpty(movie.getRightsId())) {
                mode = MODE_PREVIEW;
            } else {
                mode = MODE_FULL;
            }
        }
        String playbackLocation = PLAYBACK_DEVICE;
        // The location is "chromecast" while the startup activity reports casting and "device"
        // otherwise.
        if (AbstractStartupActivity.getInstance().isCasting()) {
            playbackLocation = PLAYBACK_CHROMECAST;
        }

        if (mGaTracker != null) {
            // Only a signed-in user gets dimension 4 with the user ID; the other branch sends the
            // same event without it.
            if (ElrorixApplication.isLoggedin()) {
            mGaTracker.send(new HitBuilders.EventBuilder()
                    .setCustomDimension(CUSTOM_DIMENSION_CID, cid)
                    .setCustomDimension (CUSTOM_DIMENSION_MODE, mode)
                    .setCustomDimension (CUSTOM_DIMENSION_LOCATION, playbackLocation)
                    .setCustomDimension (CUSTOM_DIMENSION_USER_ID, ElrorixApplication.getUserID())
                    .setCategory(eventCategory)
                    .setAction(eventAction)
                    .setLabel(eventLabel)
                    .build());
            } else {
                mGaTracker.send(new HitBuilders.EventBuilder()
                .setCustomDimension(CUSTOM_DIMENSION_CID, cid)
                .setCustomDimension (CUSTOM_DIMENSION_MODE, mode)
                .setCustomDimension (CUSTOM_DIMENSION_LOCATION, playbackLocation)
                .setCategory(eventCategory)
                .setAction(eventAction)
                .setLabel(eventLabel)
                .build());
            }
        }
    }
}
