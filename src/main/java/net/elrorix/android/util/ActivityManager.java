/*
 * Maps each app screen role to the Activity class that implements it, so callers build intents
 * from a getter instead of naming a class directly. A static initializer fills the fields once,
 * when the class is first loaded, and each getter just returns its stored class. The details
 * screens are chosen between phone and tablet variants by TabletUtils.isTablet() at that moment,
 * and the choice is not re-evaluated later.
 */
package net.elrorix.android.util;

import android.app.Activity;

import net.elrorix.android.view.EpisodesDetailsAvtivity;
import net.elrorix.android.view.Elrorix;
import net.elrorix.android.view.MovieDetailsActivity;
import net.elrorix.android.view.RegisterWebViewActivity;
import net.elrorix.android.view.SeasonDetailsActivity;
import net.elrorix.android.view.WebViewActivity;
import net.elrorix.android.view.bootstrap.BootstrapActivity;
import net.elrorix.android.view.tablet.MovieDetailsActivityTablet;
import net.elrorix.android.view.tablet.SeasonDetailsActivityTablet;

public final class ActivityManager {
    /**
     * There are no setters, so the classes assigned in init() are what the getters return for the
     * life of the process.
     */
    private static Class<? extends Activity> startupActivity;
    private static Class<? extends Activity> bootstrapActivity;
    private static Class<? extends Activity> registerWebViewActivity;
    private static Class<? extends Activity> collectionActivity;
    private static Class<? extends Activity> movieDetailsActivity;
    private static Class<? extends Activity> seasonDetailsActivity;
    private static Class<? extends Activity> episodesDetailsActivity;
    private static Class<? extends Activity> webViewActivity;

    private static Class<? extends Activity> landingPageActivity;

    static {
        // Runs on first use of the class, so the first getter call anywhere triggers the tablet
        // check before it returns.
        init();
    }

    private static void init() {
        startupActivity = Elrorix.class;
        bootstrapActivity = BootstrapActivity.class;
        registerWebViewActivity = RegisterWebViewActivity.class;
        webViewActivity = WebViewActivity.class;

        // On tablets the movie and season screens switch to their Tablet variants, while episodes
        // use EpisodesDetailsAvtivity in both branches, so only two of the three details getters
        // differ between layouts.
        if (!TabletUtils.isTablet()) {
            movieDetailsActivity = MovieDetailsActivity.class;
            seasonDetailsActivity = SeasonDetailsActivity.class;
            episodesDetailsActivity = EpisodesDetailsAvtivity.class;
        } else {
            movieDetailsActivity = MovieDetailsActivityTablet.class;
            seasonDetailsActivity = SeasonDetailsActivityTablet.class;
            episodesDetailsActivity = EpisodesDetailsAvtivity.class;
        }
    }

    public static Class<? extends Activity> getMovieDetailsActivity() {
        return movieDetailsActivity;
    }

    public static Class<? extends Activity> getCollectionActivity() {
        return collectionActivity;
    }

    public static Class<? extends Activity> getSeasonDetailsActivity() {
        return seasonDetailsActivity;
    }

    public static Class<? extends Activity> getEpisodesDetailsActivity() {
        return episodesDetailsActivity;
    }

    public static Class<? extends Activity> getFlixterActivity() {
        return startupActivity;
    }

    public static Class<? extends Activity> getBootstrapActivity() {
        return bootstrapActivity;
    }

    public static Class<? extends Activity> getRegisterWebViewActivity() {
        return registerWebViewActivity;
    }

    public static Class<? extends Activity> getLandingPageActivity() {
        return landingPageActivity;
    }

    /**
     * Declared as Class<?>, unlike the other getters, so a caller that needs Class<? extends
     * Activity> has to cast.
     */
    public static Class<?> getWebViewActivity() {
        return webViewActivity;
    }
}
