/*
 * The main activity, built on AbstractStartupActivity's tab host and navigation drawer.
 * computeAppTabIndexTitles declares the five tabs. A drawer pick goes through handleSelectItem,
 * which stores the key in mDrawerSelection and closes the drawer; handleDrawerSelection then maps
 * that key to a tab switch. Activity results go to the drawer fragment and, for Google sign-in
 * codes, also to the social login handling.
 */
package net.elrorix.android.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.elrorix.android.data.dao.GooglePlusHelper;
import net.elrorix.android.fragment.CollectionAllFragment;
import net.elrorix.android.fragment.TitleSelectionTabFragment;
import net.elrorix.android.fragment.tab.CollectionTabFragment;
import net.elrorix.android.fragment.tab.SettingsTabFragment;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.util.ElrorixLoginUtils;
import net.elrorix.android.util.ElrorixNavigationDrawerSelectionListener;

/**
 * The main screen: the landing page for guests, and the collection, redeem, settings and help
 * tabs reached from the drawer.
 */
public final class Elrorix extends AbstractStartupActivity {

    /**
     * Tab indices passed to switchToTab; each must equal the position of its entry in
     * computeAppTabIndexTitles.
     */
    private static final int TAB_LANDING = 0;
    private static final int TAB_COLLECTION = 1;
    private static final int TAB_REDEMPTION = 2;
    private static final int TAB_SETTINGS = 3;
    private static final int TAB_HELP = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tabs are switched through the drawer, so the tab strip stays hidden.
        mFragmentTabHost.getTabWidget().setVisibility(View.GONE);
    }

    /**
     * Tab i sits at index i. The landing page has no drawer row and no title key, so it shows the
     * app name.
     */
    @Override
    TabIndexTitles[] computeAppTabIndexTitles() {
        // Each entry pairs a tab index with its title key, its drawer key, a name and the fragment
        // or activity class it shows. The drawer key ties a drawer row back to its tab.
        return new TabIndexTitles[] {
                new TabIndexTitles(TAB_LANDING, null,
                        ElrorixNavigationDrawerSelectionListener.DRAWER_SELECTION_NONE, "landing", LandingPageFragment.class),
                new TabIndexTitles(TAB_COLLECTION, KEYS.HEADER_COLLECTION,
                        ElrorixNavigationDrawerSelectionListener.DRAWER_SELECTION_COLLECTION_PAGE, "collection", CollectionTabFragment.class),
                new TabIndexTitles(TAB_REDEMPTION, KEYS.HEADER_REDEEM,
                        ElrorixNavigationDrawerSelectionListener.DRAWER_SELECTION_REDEMPTION_PAGE, "redeem", TitleSelectionTabFragment.class),
                new TabIndexTitles(TAB_SETTINGS, KEYS.GENERAL_SETTINGS,
                        ElrorixNavigationDrawerSelectionListener.DRAWER_SELECTION_SETTINGS_PAGE, "settings", SettingsTabFragment.class),
                new TabIndexTitles(TAB_HELP, KEYS.HEADER_HELP,
                        ElrorixNavigationDrawerSelectionListener.DRAWER_SELECTION_HELP, "help", HelpActivity.class)
        };
    }

    /**
     * Runs once the drawer has closed after a row was picked. A tab switch made meanwhile (the
     * drawer's login button) has already replaced the key with that tab's one.
     */
    @Override
    void handleDrawerSelection(int drawerKey) {
        // Collection and redemption go through their load methods, while settings and help switch
        // tabs directly.
        switch (drawerKey) {
            case ElrorixNavigationDrawerSelectionListener.DRAWER_SELECTION_COLLECTION_PAGE:
                loadCollectionsTab();
                break;
            case ElrorixNavigationDrawerSelectionListener.DRAWER_SELECTION_REDEMPTION_PAGE:
                loadRedemptionTab();
                break;
            case ElrorixNavigationDrawerSelectionListener.DRAWER_SELECTION_SETTINGS_PAGE:
                switchToTab(TAB_SETTINGS);
                break;
            case ElrorixNavigationDrawerSelectionListener.DRAWER_SELECTION_HELP:
                switchToTab(TAB_HELP);
                break;
            // DRAWER_SELECTION_NONE (the landing page's key) and any unknown key leave the current
            // tab as it is.
            default:
                break;
        }
    }

    /**
     * The drawer's sign-up flow is started on this activity, so its results go to the drawer; the
     * Google sign-in screens a tab's login buttons start on it report back to that tab's buttons.
     */
    @Override
    void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The drawer fragment may not exist yet, hence the null check. It sees every result, not
        // only its own.
        if (mDrawerFragment != null) {
            mDrawerFragment.onActivityResult(requestCode, resultCode, data);
        }
        // Google sign-in results are also handled by ElrorixLoginUtils, so such a result reaches
        // both the drawer and the login handling.
        if (requestCode == GooglePlusHelper.G_PLUS_SIGN_IN || requestCode == GooglePlusHelper.G_PLUS_USER_RECOVERABLE_AUTH) {
            ElrorixLoginUtils.handleSocialLoginSuccess(requestCode, resultCode, data);
        }
    }

    /**
     * Marks the picked drawer key and closes the drawer; the tab changes when it has closed.
     */
    @Override
    boolean handleSelectItem(int itemId) {
        // Returning true marks the item as handled here.
        mDrawerSelection = itemId;
        handleDrawerAction = true;
        mDrawerLayout.closeDrawer(leftdrawer);
        return true;
    }

    /**
     * After a redemption or a UV link the locker has changed, so the collection grid fetches it
     * again when it next resumes.
     */
    @Override
    void loadCollectionsTab(boolean reloadRedemptionTab) {
        if (reloadRedemptionTab) {
            // A static flag shared with CollectionAllFragment. It is only ever set here, never
            // cleared, so a false argument leaves an earlier request in place.
            CollectionAllFragment.bShouldReload = true;
        }
        switchToTab(TAB_COLLECTION);
    }

    @Override
    void loadRedemptionTab() {
        switchToTab(TAB_REDEMPTION);
    }

    @Override
    public void loadLandingPageTab() {
        // The landing page has no drawer row, so this public method is its only route in this
        // class.
        switchToTab(TAB_LANDING);
    }
}
