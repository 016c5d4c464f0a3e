/*
 * Lists which screen class reports under which analytics screen name. Each entry pairs a class's
 * simple name, taken from Class.getSimpleName(), with one of the ANALYTICS_* constants from
 * AbstractAnalytics. AbstractAnalytics copies every entry into its screenNameMap when it is
 * initialized, and that map is what the tracking code consults. Several classes may share one
 * report key. For example, the phone and tablet detail screens and OfferDetailActivity all report
 * as "Title Details", so they show up as a single screen.
 */
package net.elrorix.android.analytics;

import net.elrorix.android.drm.TrailerPlayer;
import net.elrorix.android.fragment.CollectionAllFragment;
import net.elrorix.android.fragment.RedemptionConfirmationFragment;
import net.elrorix.android.fragment.RedemptionConfirmationLoginFragment;
import net.elrorix.android.fragment.RedemptionCongratulationFragment;
import net.elrorix.android.fragment.RedemptionStartFragment;
import net.elrorix.android.fragment.TitleSelectionTabFragment;
import net.elrorix.android.fragment.tab.CollectionTabFragment;
import net.elrorix.android.fragment.tab.SettingsTabFragment;
import net.elrorix.android.view.AboutActivity;
import net.elrorix.android.view.AppPreferencesActivity;
import net.elrorix.android.view.AudioSubtitleSelectionViewActivity;
import net.elrorix.android.view.ChangeNameViewActivity;
import net.elrorix.android.view.ChangePasswordViewActivity;
import net.elrorix.android.view.DefinitionSelectionPageActivity;
import net.elrorix.android.view.ForgotPasswordWebViewActivity;
import net.elrorix.android.view.LandingPageFragment;
import net.elrorix.android.view.LoginDialogView;
import net.elrorix.android.view.ManageUVWebViewActivity;
import net.elrorix.android.view.MovieDetailsActivity;
import net.elrorix.android.view.OfferDetailActivity;
import net.elrorix.android.view.ProfileViewActivity;
import net.elrorix.android.view.RedemptionConfirmationOptinActivity;
import net.elrorix.android.view.RedemptionFlowActivity;
import net.elrorix.android.view.RegisterWebViewActivity;
import net.elrorix.android.view.RepermissionWebViewActivity;
import net.elrorix.android.view.SeasonDetailsActivity;
import net.elrorix.android.view.UVLinkingWebViewActivity;
import net.elrorix.android.view.UVPromoDialog;
import net.elrorix.android.view.tablet.MovieDetailsActivityTablet;
import net.elrorix.android.view.tablet.SeasonDetailsActivityTablet;

/**
 * Immutable pair of a class name and a report key; instances exist only to seed the lookup map in
 * AbstractAnalytics.
 */
public class AnalyticClassMap {
    /**
     * Simple name without the package, so two classes with the same simple name in different
     * packages would share one map key.
     */
    public final String className;
    /**
     * The screen name reported for className; it comes from an AbstractAnalytics constant.
     */
    public final String reportKey;

    public AnalyticClassMap(String className, String reportKey) {
        this.className = className;
        this.reportKey = reportKey;
    }

    /**
     * Array order matters only when a class name repeats: AbstractAnalytics puts the entries in
     * this order, so a later entry for the same class name replaces an earlier one. To add a
     * screen, append a pair here; the screen is then picked up the next time the map is built,
     * which happens when AbstractAnalytics is initialized.
     */
    public static final AnalyticClassMap analyticClassMapArray[] = {
        new AnalyticClassMap(LandingPageFragment.class.getSimpleName(), AbstractAnalytics.ANALYTICS_LANDING_PAGE),
        new AnalyticClassMap(LoginDialogView.class.getSimpleName(), AbstractAnalytics.ANALYTICS_LOGIN),
        new AnalyticClassMap(RegisterWebViewActivity.class.getSimpleName(), AbstractAnalytics.ANALYTICS_REGISTER_WEBVIEW),
        new AnalyticClassMap(UVLinkingWebViewActivity.class.getSimpleName(), AbstractAnalytics.ANALYTICS_UVLINKING_WEBVIEW),
        new AnalyticClassMap(RepermissionWebViewActivity.class.getSimpleName(), AbstractAnalytics.ANALYTICS_REPERMISSION_WEBVIEW),
        new AnalyticClassMap(ForgotPasswordWebViewActivity.class.getSimpleName(), AbstractAnalytics.ANALYTICS_FORGOT_PASSWORD_WEBVIEW),
        new AnalyticClassMap(CollectionTabFragment.class.getSimpleName(), AbstractAnalytics.ANALYTICS_COLLECTION),
        new AnalyticClassMap(CollectionAllFragment.class.getSimpleName(), AbstractAnalytics.ANALYTICS_COLLECTION),
        new AnalyticClassMap(UVPromoDialog.class.getSimpleName(), AbstractAnalytics.ANALYTICS_UV_PROMO),
        new AnalyticClassMap(MovieDetailsActivity.class.getSimpleName(), AbstractAnalytics.ANALYTICS_MOVIE_DETAILS),
        new AnalyticClassMap(MovieDetailsActivityTablet.class.getSimpleName(), AbstractAnalytics.ANALYTICS_MOVIE_DETAILS),
        new AnalyticClassMap(SeasonDetailsActivity.class.getSimpleName(), AbstractAnalytics.ANALYTICS_MOVIE_DETAILS),
        new AnalyticClassMap(SeasonDetailsActivityTablet.class.getSimpleName(), AbstractAnalytics.ANALYTICS_MOVIE_DETAILS),
        new AnalyticClassMap(OfferDetailActivity.class.getSimpleName(), AbstractAnalytics.ANALYTICS_MOVIE_DETAILS),
        new AnalyticClassMap(AudioSubtitleSelectionViewActivity.class.getSimpleName(), AbstractAnalytics.ANALYTICS_AUDIO_SUBTITLE_SELECTION),
        new AnalyticClassMap(DefinitionSelectionPageActivity.class.getSimpleName(), AbstractAnalytics.ANALYTICS_DEFINITION_SELECTION),
        new AnalyticClassMap(TitleSelectionTabFragment.class.getSimpleName(), AbstractAnalytics.ANALYTICS_OFFER_SELECTION),
        new AnalyticClassMap(RedemptionFlowActivity.class.getSimpleName(), AbstractAnalytics.ANALYTICS_REDEMPTION_INPUT),
        new AnalyticClassMap(RedemptionStartFragment.class.getSimpleName(), AbstractAnalytics.ANALYTICS_REDEMPTION_INPUT),
        new AnalyticClassMap(RedemptionConfirmationLoginFragment.class.getSimpleName(), AbstractAnalytics.ANALYTICS_REDEMPTION_LOGIN),
        new AnalyticClassMap(RedemptionConfirmationFragment.class.getSimpleName(), AbstractAnalytics.ANALYTICS_REDEMPTION_CONFIRMATION),
        new AnalyticClassMap(RedemptionConfirmationOptinActivity.class.getSimpleName(), AbstractAnalytics.ANALYTICS_REDEMPTION_CONFIRMATION),
        new AnalyticClassMap(RedemptionCongratulationFragment.class.getSimpleName(), AbstractAnalytics.ANALYTICS_REDEMPTION_CONGRATULATIONS),
        new AnalyticClassMap(ProfileViewActivity.class.getSimpleName(), AbstractAnalytics.ANALYTICS_PROFILE),
        new AnalyticClassMap(ChangeNameViewActivity.class.getSimpleName(), AbstractAnalytics.ANALYTICS_CHANGE_NAME),
        new AnalyticClassMap(SettingsTabFragment.class.getSimpleName(), AbstractAnalytics.ANALYTICS_SETTING),
        new AnalyticClassMap(AppPreferencesActivity.class.getSimpleName(), AbstractAnalytics.ANALYTICS_PREFERENCES),
        new AnalyticClassMap(ChangePasswordViewActivity.class.getSimpleName(), AbstractAnalytics.ANALYTICS_CHANGE_PASSWORD),
        new AnalyticClassMap(AboutActivity.class.getSimpleName(), AbstractAnalytics.ANALYTICS_ABOUT),
        new AnalyticClassMap(UVLinkingWebViewActivity.class.getSimpleName(), AbstractAnalytics.ANALYTICS_MANAGE_UV_WEBVIEW),
        new AnalyticClassMap(ManageUVWebViewActivity.class.getSimpleName(), AbstractAnalytics.ANALYTICS_REPERMISSION_WEBVIEW),
        new AnalyticClassMap(TrailerPlayer.class.getSimpleName(), AbstractAnalytics.ANALYTICS_TRAILER_PLAYER_VIEW),
    };
}
