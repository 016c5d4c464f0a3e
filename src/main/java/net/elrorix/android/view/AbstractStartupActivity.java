/*
 * An abstract base activity that hosts a fragment tab host, a navigation drawer, an options menu
 * driven by the current fragment, and Cast session tracking. In onCreate, subclasses supply the
 * tab table through computeAppTabIndexTitles, tabs are added in array order, the drawer toggle is
 * wired, and then reloadStartupPage and checkLocation choose the start tab. Tab switches and
 * reloads that arrive while isActive is false are recorded in bShouldReloadStartupPage and
 * requestSwitchToTabIndex, and they are replayed from onResume. The geo-IP lookup in checkLocation
 * chains into either an interstitial or the consent check, and its UI work is routed back to the
 * main thread. Subclasses supply the tab loading, the drawer selection, the activity results and
 * the menu item handling.
 */
package net.elrorix.android.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.elrorix.video.R;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.medialets.advertising.AdManager;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.lang.reflect.Method;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.Starter;
import net.elrorix.android.data.dao.UserDao;
import net.elrorix.android.fragment.ElrorixNavigationDrawerFragment;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.util.ElrorixNavigationDrawerSelectionListener;
import net.elrorix.android.util.TabletUtils;
import net.elrorix.android.util.concurrent.ResultListener;
import net.elrorix.android.util.utils.ActivityHolder;
import net.elrorix.android.util.utils.ElrorixLogger;
import net.elrorix.android.util.utils.ElrorixVideoDeepLinkData;
import net.elrorix.android.util.utils.ObjectHolder;
import net.elrorix.android.util.utils.StringHelper;
import net.elrorix.android.view.bootstrap.BootstrapActivity;
import net.elrorix.android.view.common.ElrorixOptionItemsResponseInterface;
import net.elrorix.android.view.common.TimerDialogTabActivity;
import net.elrorix.android.view.widget.ActionBarSearchModule;

/**
 * Extends the timer dialog tab activity and also acts as the ad service listener, the drawer
 * selection listener and the tab change listener for its own tab host.
 */
public abstract class AbstractStartupActivity extends TimerDialogTabActivity
        implements AdManager.ServiceListener, AdManager.SyncListener, ElrorixNavigationDrawerSelectionListener, TabHost.OnTabChangeListener {

    /**
     * Set in every onCreate to the newest instance, and getInstance returns it. The field is
     * static, so it outlives a single activity object.
     */
    private static AbstractStartupActivity instance;
    /**
     * Static count of live instances: onCreate increments it and onDestroy decrements it.
     */
    private static int instanceCount = 0;
    /**
     * Set when a reload or tab switch is requested while the activity is inactive. onResume checks
     * it, and reloadStartupPage clears it only when it runs while active.
     */
    private boolean bShouldReloadStartupPage = false;
    private ConnectivityReceiver connectionReceiver;
    /**
     * True after onStart or onResume, false after onPause, onStop or onSaveInstanceState. While it
     * is false, tab switches are deferred rather than applied.
     */
    private boolean isActive;
    private View previousTab;
    /**
     * Each array position equals the tab index in mFragmentTabHost, because onCreate adds the tabs
     * in array order. The tab handler and getCurrentSelectedDrawerKey index it by the current tab
     * position.
     */
    private TabIndexTitles[] tabIndexTitles;
    protected FragmentTabHost mFragmentTabHost;

    protected RelativeLayout leftdrawer;
    private ElrorixActionBarDrawerToggle mDrawerToggle;
    protected DrawerLayout mDrawerLayout;
    protected ElrorixNavigationDrawerFragment mDrawerFragment;

    /**
     * When true, the next drawer close runs handleDrawerSelection with mDrawerSelection instead of
     * restoring the tab title, and the flag is then reset to false.
     */
    protected boolean handleDrawerAction = false;
    /**
     * -1 means no explicit drawer selection, and getCurrentSelectedDrawerKey then falls back to
     * the current tab's drawer key.
     */
    protected int mDrawerSelection = -1;

    /**
     * msg.what carries the target tab index. The no-argument Handler binds to the looper of the
     * thread that constructs the activity, so switches run later on the main thread.
     */
    protected final Handler switchTabsHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // When active, the handler switches the tab and aligns the drawer selection with it.
            // For example, msg.what 2 selects tab 2 and sets mDrawerSelection to
            // tabIndexTitles[2].tabDrawerKey.
            if (isActive) {
                mFragmentTabHost.setCurrentTab(msg.what);
                mDrawerSelection = tabIndexTitles[msg.what].tabDrawerKey;
                mDrawerFragment.resetDrawer();
            } else {
                // Remember the request until the activity is active again
                bShouldReloadStartupPage = true;
                // The stored index is applied by reloadStartupPage at the next onResume.
                requestSwitchToTabIndex = msg.what;
            }
        }
    };
    /**
     * -1 means no tab switch is pending. Any other value must be a valid index into
     * tabIndexTitles.
     */
    private int requestSwitchToTabIndex = -1;

    /**
     * Lets callbacks that may run off the main thread, such as the ResultListeners below, reset
     * the drawer on the activity's looper. The message content is ignored.
     */
    protected final Handler resetDrawerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            mDrawerFragment.resetDrawer();
        }
    };

    /**
     * Defaults to false. The method is public and not final, so a subclass can return true.
     */
    public boolean shouldLockLandscapeForTable() {
        return false;
    }

    /**
     * Called once in onCreate before any tab exists. The order of the returned array fixes each
     * tab's index.
     */
    abstract TabIndexTitles[] computeAppTabIndexTitles();
    /**
     * Invoked when the drawer finishes closing after a selection set handleDrawerAction, and it
     * receives mDrawerSelection.
     */
    abstract void handleDrawerSelection(int drawerKey);
    /**
     * Receives every result after the superclass has dispatched it.
     */
    abstract void handleActivityResult(int requestCode, int resultCode, Intent data);
    abstract boolean handleSelectItem(int itemId);
    abstract void loadCollectionsTab(boolean reloadRedemptionTab);
    abstract void loadRedemptionTab();

    /**
     * The convenience overload passes false for reloadRedemptionTab.
     */
    public void loadCollectionsTab() {
        loadCollectionsTab(false);
    }

    public abstract void loadLandingPageTab();

    /**
     * The login page is served by the landing page tab.
     */
    public void loadLoginPageTab() {
        loadLandingPageTab();
    }

    public static AbstractStartupActivity getInstance() {
        return instance;
    }

      /**
       * Looked up once at class load through reflection. If the TabSpec method does not exist,
       * only a warning is logged and the field stays null.
       */
      private static Method setIndicator;
      static {
          try {
                Class<?>[] args = new Class[1];
                args[0] = View.class;
                setIndicator = TabHost.TabSpec.class.getMethod("setIndicator", args);
            } catch (NoSuchMethodException e) {
                ElrorixLogger.w("FlxMain",
                        "Elrorix.class setIndicator(View) not available");
            }
      }

    /**
     * The order of steps matters here. The tab table must exist before the tabs are added,
     * setContentView must precede every findViewById, and the drawer fragment must be found before
     * checkLocation resets it. isActive is still false at this point, so the reloadStartupPage
     * call below only sets the reload flag, and the actual start tab loads in onResume.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup the cast session manager
        mSessionManager = CastContext.getSharedInstance(this).getSessionManager();

        tabIndexTitles = computeAppTabIndexTitles();
        instance = this;

        // Add rate dialog

        actionBarSearch = new ActionBarSearchModule(this);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.star_rate_dialog, null);
        // The string is looked up by the name app_name in the application's own package, so it
        // resolves against the app package's resources rather than any fixed R class.
        Resources r = getApplicationContext().getResources();
        CharSequence c = r.getText(r.getIdentifier(
                "app_name", "string", getApplicationContext().getPackageName()));

        // Configures the rate prompt thresholds: 2 days after install, 5 launches and a remind
        // interval of 1. monitor() records this launch toward those counts.
        AppRate.with(this)
                .setInstallDays(2)
                .setLaunchTimes(5)
                .setRemindInterval(1)
                .setShowLaterButton(true)
                .setDebug(ElrorixApplication.isDebugBuild())
                .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
                    @Override
                    public void onClickButton(int which) {
                        ElrorixLogger.d(LandingPageFragment.class.getName(), Integer.toString(which));
                    }
                })
                .setView(view)
                .setMessage("Touch the star to rate")
                .setShowLaterButton(false)
                .setTitle("Like " + c + "?")
                .monitor();

        // Show a dialog if meets conditions
        if (AppRate.with(this).shouldShowRateDialog() ) {
            ElrorixApplication.showStarRateDialog();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.elrorix_drawer_view);

        // Phones stay in portrait mode
        if (!TabletUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Paired with the decrement in onDestroy.
        instanceCount++;

        Intent intent = getIntent();
        ElrorixLogger.d(
                "FlxMain",
                "Elrorix.onCreate intent: " + intent.filterHashCode()
                        + ", extras: "
                        + (intent.getExtras() == null ? "null" : intent.getExtras().keySet()) + " " + intent);

        // The receiver is registered here and unregistered in onDestroy, so it receives
        // CONNECTIVITY_ACTION broadcasts for the whole time between creation and destruction.
        connectionReceiver = new ConnectivityReceiver();
        registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        mFragmentTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before addTab. It binds the support fragment manager and the tabcontent
        // container that holds each tab's fragment.
        mFragmentTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        mFragmentTabHost.setOnTabChangedListener(this);

        // Each entry i becomes tab i, and its localized title serves as both the tab tag and the
        // indicator text. getCurrentFragment looks fragments up by this tag, so titles need to be
        // distinct.
        for (int i = 0; i < tabIndexTitles.length; i++) {
            TabHost.TabSpec ts = mFragmentTabHost.newTabSpec(tabIndexTitles[i].getTitleText()).setIndicator(
                    tabIndexTitles[i].getTitleText());
            mFragmentTabHost.addTab(ts, tabIndexTitles[i].tabClass, null);
        }

        //For a beautiful navigation drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The drawer fragment comes from the framework fragment manager, not the support one used
        // for the tabs.
        mDrawerFragment = (ElrorixNavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.drawer_list);
        mDrawerFragment.setListener(this);
        leftdrawer = (RelativeLayout) findViewById(R.id.left_drawer);
        mDrawerToggle = new ElrorixActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close
        );
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Aligns the toggle indicator with the drawer's current open state.
        mDrawerToggle.syncState();

        // During onCreate this only sets bShouldReloadStartupPage, because isActive is false;
        // onResume performs the load.
        reloadStartupPage();

        checkLocation();

        // Clears the launch URI after it has been logged, so later reads of getIntent() see no
        // data.
        intent.setData(null);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Subclass handling runs after the superclass has dispatched the result.
        handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean hasOptionsMenu = false;
        if (mOptionsMenu == null) {
            getMenuInflater().inflate(R.menu.detail_page_menu, menu);
            mOptionsMenu = menu;
            hasOptionsMenu = super.onCreateOptionsMenu(menu);
        }
        else {
            hasOptionsMenu = true;
        }

        return hasOptionsMenu;
    }

    private Menu mOptionsMenu;

    /**
     * A static, mutable switch that gates the cast route button and the session listener
     * registered in onResume and removed in onPause.
     */
    public static boolean ENABLE_CHROMECAST = true;
    private ActionBarSearchModule actionBarSearch;

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.main_phone_menu, menu);
        mOptionsMenu = menu;

        if (ENABLE_CHROMECAST) {
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.menuChromecast);
        }

        MenuItem searchItem = menu.findItem(R.id.menuSearch);
        if(searchItem != null){
            searchItem.setActionView(R.layout.action_bar_search);
            actionBarSearch.initUI(searchItem);
        }

        resetMenuItems();
        return true;
    }

    /**
     * Does nothing if the search module has not been created.
     */
    public void clearSearch() {
        if (actionBarSearch != null) {
            actionBarSearch.clearSearchText();
        }
    }

    /**
     * FragmentTabHost adds each tab's fragment under its tab tag, so lookup by the current tag
     * finds it. The result is null before that fragment is attached.
     */
    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentByTag(mFragmentTabHost.getCurrentTabTag());
    }

    /**
     * Works in two passes: it first hides and disables every id in allMenuItems, then shows the
     * items the current fragment lists. For example, a fragment listing {menuSearch,
     * menuChromecast, X} gets search as collapsible and always shown, cast always shown, and X
     * shown if there is room. Every listed id must exist in the inflated menu, because findItem's
     * result is used without a null check.
     */
    public void resetMenuItems(){
        if(mOptionsMenu != null){
            if (mOptionsMenu != null) {
                if (actionBarSearch != null) {
                    actionBarSearch.collapseActionView();
                }

                MenuItem mi;
                int i;
                for (i = 0; i < ElrorixOptionItemsResponseInterface.allMenuItems.length; ++i) {
                    mi = mOptionsMenu.findItem(ElrorixOptionItemsResponseInterface.allMenuItems[i]);
                    if(mi != null) {
                        mi.setShowAsAction(0);
                        mi.setVisible(false);
                        mi.setEnabled(false);
                    }
                }

                // When the fragment does not provide menu items, everything stays hidden and this
                // early return skips invalidateOptionsMenu.
                if (!(getCurrentFragment() instanceof ElrorixOptionItemsResponseInterface)) {
                    return;
                }

                int[] visibleItems = ((ElrorixOptionItemsResponseInterface) getCurrentFragment()).getVisibleMenuItems();
                if (visibleItems != null && visibleItems.length > 0) {
                    for (i = 0; i < visibleItems.length; ++i) {
                        mi = mOptionsMenu.findItem(visibleItems[i]);
                        if (mi.getItemId() == R.id.menuSearch) {
                            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
                        } else if (mi.getItemId() == R.id.menuChromecast) {
                            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        } else {
                            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        }

                        mi.setVisible(true);
                        mi.setEnabled(true);
                    }
                }

            }
            // Makes the framework call onPrepareOptionsMenu again so the new visibility takes
            // effect.
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if(mDrawerToggle.onOptionsItemSelected(item)){
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mDrawerLayout.isDrawerVisible(leftdrawer)) {
                    mDrawerLayout.closeDrawer(leftdrawer);
                } else {
                    mDrawerLayout.openDrawer(leftdrawer);
                }
                break;
            default:
                if (mDrawerLayout.isDrawerVisible(leftdrawer)) {
                    mDrawerLayout.closeDrawer(leftdrawer);
                }
                if (getCurrentFragment() instanceof ElrorixOptionItemsResponseInterface) {
                    handled = ((ElrorixOptionItemsResponseInterface) getCurrentFragment()).onSelectItem(item);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
        }

        return handled;
    }

    /**
     * Forwards to the subclass's handleSelectItem.
     */
    public boolean onSelectItem(int menuItem) {
        return handleSelectItem(menuItem);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }


    /**
     * Extends the standard toggle to restore titles and to run a deferred drawer selection once
     * the close animation settles.
     */
    private class ElrorixActionBarDrawerToggle extends ActionBarDrawerToggle{

        public ElrorixActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            // A null toolbar is passed, so the toggle drives the activity's action bar.
            super(activity, drawerLayout, null, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        /** Called when a drawer has settled in a completely closed state. */
        public void onDrawerClosed(View view) {
            super.onDrawerClosed(view);
            // Without a pending action, the title returns to the current tab's title. With one,
            // the flag is cleared before dispatch so that a later plain close restores the title
            // again.
            if(!handleDrawerAction){
                setTitle(tabIndexTitles[mFragmentTabHost.getCurrentTab()].getTitleText());
            }else{
                handleDrawerAction = false;
                handleDrawerSelection(mDrawerSelection);
                mDrawerToggle.syncState();
            }
        }

        /** Called when a drawer has settled in a completely open state. */
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            mDrawerFragment.resetDrawer();
            // Shows the app name while the drawer is open.
            setTitle(com.captioning.R.string.app_name);

            try {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                // getCurrentFocus may be null when no view has focus, and any exception from this
                // call is swallowed so that opening the drawer still completes.
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
            }catch (Exception e){}
            mDrawerToggle.syncState();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // isActive becomes true here, but deferred reloads are replayed only in onResume.
        isActive = true;
        ElrorixLogger.d("FlxMain", "Elrorix.onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        // Replays a reload or tab switch that was requested while the activity was inactive.
        if (bShouldReloadStartupPage) {
            reloadStartupPage();
        }
        if(ENABLE_CHROMECAST) {
            // Caches the current session and registers the listener; onPause undoes both.
            mCastSession = mSessionManager.getCurrentCastSession();
            mSessionManager.addSessionManagerListener(mSessionManagerListener);
        }
    }

    /**
     * If the locale changed, this activity finishes and BootstrapActivity starts so the UI is
     * rebuilt in the new locale. Otherwise pending deep links are checked.
     */
    protected void onPostResume() {
        super.onPostResume();

        if(!Localizer.isLocaleChanged()) {
            handleDeepLinks();
        }
        else{
            finish();
            Intent i = new Intent(ElrorixApplication.getContext(), BootstrapActivity.class);
            startActivity(i);
        }
    }

    /**
     * The reset-tab flag is one-shot and cleared after use. A deep link triggers a reload only if
     * it is unconsumed and asks for one; this method does not mark it consumed.
     */
    private void handleDeepLinks() {

        if(ElrorixApplication.isResetTab()) {
            reloadStartupPage();
            ElrorixApplication.setResetTab(false);
        }

        // handle deep links
        ElrorixVideoDeepLinkData deepLinkData = ElrorixApplication.getDeepLinkData();
        if (deepLinkData != null && !deepLinkData.isConsumed() && deepLinkData.shouldReloadStartupPage()) {
            reloadStartupPage();
        }
    }

    /**
     * When active, it picks the start tab in priority order: a pending tab switch, then an
     * unconsumed redeem deep link, then collections for a logged-in user, then the landing page.
     * When inactive, it only raises the flag. For example, with requestSwitchToTabIndex 1 on tab
     * 0, it posts message 1 and clears the index. If the activity becomes inactive before the
     * message runs, the handler stores the index again.
     */
    public void reloadStartupPage() {
        if (isActive) {
            ElrorixVideoDeepLinkData deepLinkData = ElrorixApplication.getDeepLinkData();
            if (requestSwitchToTabIndex != -1) {
                // No message is posted if the target tab is already current, but the index is
                // cleared either way.
                if (mFragmentTabHost.getCurrentTab() != requestSwitchToTabIndex) {
                    switchTabsHandler.sendMessage(Message.obtain(switchTabsHandler, requestSwitchToTabIndex));
                }
                requestSwitchToTabIndex = -1;
            }
            else if (deepLinkData != null && 
                    !deepLinkData.isConsumed() && 
                    ElrorixVideoDeepLinkData.DeepLinkAction.ACTION_REDEEM.equals(deepLinkData.action)) {
                loadRedemptionTab();
            }
            else if (ElrorixApplication.isLoggedin()) {
                loadCollectionsTab();
            }
            else {
                loadLandingPageTab();
            }

            // The drawer views are only assigned after setContentView in onCreate, hence the null
            // check.
            if(mDrawerLayout != null && leftdrawer != null) {
                mDrawerLayout.closeDrawer(leftdrawer);
            }
            bShouldReloadStartupPage = false;
        }
        else {
            bShouldReloadStartupPage = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any reload or tab switch from here on is deferred until onResume.
        isActive = false;

        if(ENABLE_CHROMECAST) {
            mSessionManager.removeSessionManagerListener(mSessionManagerListener);
            // Cleared along with the listener; isCasting queries the manager again when asked.
            mCastSession = null;
        }

        ElrorixLogger.d("FlxMain", "Elrorix.onPause");

    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;

        ElrorixLogger.d("FlxMain", "Elrorix.onStop");

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        ElrorixLogger.d("FlxMain", "Elrorix.onDestroy");
        instanceCount--;
        Activity foundActivity = ActivityHolder.instance().getTopLevelActivity();
        if (foundActivity == null) {
            ElrorixLogger.i("FlxMain", "ActivityHolder sanity check passed");
        } else {
            ElrorixLogger.w("FlxMain", "ActivityHolder sanity check failed: " + foundActivity);
            ActivityHolder.instance().clear();
        }

        int heldCount = ObjectHolder.instance().size();
        if (heldCount == 0) {
            ElrorixLogger.i("FlxMain", "ObjectHolder sanity check passed");
        } else {
            ElrorixLogger.w("FlxMain", "ObjectHolder sanity check failed: " + heldCount);
            ObjectHolder.instance().clear();
        }

        unregisterReceiver(connectionReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ElrorixLogger.i(
                "FlxMain",
                "Elrorix.onNewIntent intent: " + intent.filterHashCode()
                        + ", extras: "
                        + (intent.getExtras() == null ? "null" : intent.getExtras().keySet()) + " " + intent);
        setIntent(intent);
        intent.setData(null);
    }

    /**
     * Describes one tab: the localization key for its title, its drawer item key, and the fragment
     * class the tab host instantiates.
     */
    public static class TabIndexTitles {
        public final int tabIndex;
        private final KEYS tabTitleKey;
        public final int tabDrawerKey;
        public final String tabSpecString;
        public final Class tabClass;

        public TabIndexTitles(int idx, KEYS key, int drawerKey, String tabSpec, Class tabClass) {
            this.tabIndex = idx;
            this.tabTitleKey = key;
            this.tabDrawerKey = drawerKey;
            this.tabSpecString = tabSpec;
            this.tabClass = tabClass;
        }

        /**
         * Localized text is resolved on every call, so it follows the current locale. A null key
         * falls back to the app name.
         */
        public String getTitleText() {
            String titleText;
            if (tabTitleKey != null) {
                titleText = Localizer.get(tabTitleKey);
            }
            else {
                titleText = ElrorixApplication.getContext().getResources().getString(com.captioning.R.string.app_name);
            }
            return titleText;
        }
    }

    public static int getInstanceCount() {
        return instanceCount;
    }

    @Override
    public int getCurrentSelectedDrawerKey() {
        return mDrawerSelection != -1 ? mDrawerSelection : tabIndexTitles[mFragmentTabHost.getCurrentTab()].tabDrawerKey;
    }

    /**
     * Goes through switchTabsHandler, so the switch is deferred if the activity is inactive.
     * tabIndex must be within the tab table.
     */
    protected void switchToTab(int tabIndex) {
        switchTabsHandler.sendMessage(Message
                .obtain(switchTabsHandler, tabIndex));
    }

    /**
     * Posts to resetDrawerHandler so callers on other threads get the reset on the activity's
     * looper.
     */
    public void resetDrawer() {
        resetDrawerHandler.sendEmptyMessage(0);
    }

    /**
     * On every connectivity broadcast, both branches reset the drawer. When disconnected,
     * setupOfflineTabs loads collections for a logged-in user and the landing page otherwise.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ElrorixLogger.d("FlxMain",
                    "ConnectivityReceiver.onReceive: action: " + intent.getAction());
            if (ElrorixApplication.isConnected()) {
                mDrawerFragment.resetDrawer();
                setupOnlineTabs();
            } else {
                mDrawerFragment.resetDrawer();
                setupOfflineTabs();
            }
        }
    }

    /**
     * Holds the toast from the first back press; onBackPressed checks its visibility to detect a
     * second press.
     */
    Toast exitToast = null;

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // isActive becomes false once state is saved, so later tab switches wait for onResume.
        isActive = false;
    }

    /**
     * Runs only while connected and answers asynchronously. If consent is required, it resets the
     * drawer, reloads the start page on the UI thread and launches the consent splash screen.
     * Failures are ignored.
     */
    protected void checkConsents() {
        if (ElrorixApplication.isConnected()) {

            UserDao.isConsentRequiredOnAppLoad(new ResultListener<Boolean>() {

                @Override
                public void onResult(Boolean result) {
                    if (result.booleanValue()) {
                        resetDrawerHandler.sendEmptyMessage(0);
                        AbstractStartupActivity.this.runOnUiThread(new Runnable() {

                            public void run() {
                                reloadStartupPage();
                            }
                        });
                        Starter.launchConsentSplashScreen(AbstractStartupActivity.this);
                    }
                }

                public <E extends Exception> void onException(E exception) {
                }
            });
        }
    }

    /**
     * First sets the showtimes flag at once from any stored country, then, if connected, refines
     * it through a geo-IP lookup. On success, an empty geo-IP country disables the flag, and a
     * client country missing from the configured list opens the country gate. On failure, the
     * stored country becomes the client country, or the gate opens if there is none. Both paths
     * end with an interstitial or the consent check.
     */
    protected void checkLocation() {
        if (!StringHelper.isEmpty(ElrorixApplication.getCurrentCountry())) {
            String currentCountry = ElrorixApplication.getCurrentCountry();
            ElrorixApplication.setShouldEnableShowtimeAndTickets(ElrorixApplication.getElrorixConfig().isShowtimesAndTicketsEnabledForCountry(currentCountry));
            mDrawerFragment.resetDrawer();

        }
        if (ElrorixApplication.isConnected()) {
            UserDao.checkGeoIP(new ResultListener<String>() {

                // UI work goes through runOnUiThread or resetDrawerHandler so it runs on the main
                // thread whichever thread delivers this callback.
                public void onResult(String geoIpCountry) {
                    ElrorixApplication.setShouldEnableShowtimeAndTickets(!StringHelper.isEmpty(geoIpCountry)
                            && ElrorixApplication.getElrorixConfig().isShowtimesAndTicketsEnabledForCountry(geoIpCountry));
                    ElrorixApplication.setGeoIPCountry(geoIpCountry);
                    if (!ElrorixApplication.getElrorixConfig().getCountryCodeList().contains(ElrorixApplication.getClientCountryCode())) {
                        AbstractStartupActivity.this.runOnUiThread(new Runnable() {

                            public void run() {
                                Starter.launchCountryGateActivity(AbstractStartupActivity.this);
                            }
                        });
                    }
                    resetDrawerHandler.sendEmptyMessage(0);
                    AbstractStartupActivity.this.runOnUiThread(new Runnable() {

                        public void run() {
                            reloadStartupPage();
                        }
                    });
                    // Only one of the two follow-ups runs: the interstitial when the application
                    // asks for it, the consent check otherwise.
                    if (ElrorixApplication.shouldLaunchInterstitual()) {
                        ElrorixApplication.launchInterstitial(AbstractStartupActivity.this);
                    } else {
                        checkConsents();
                    }
                }

                // For example, with no stored country and a failed lookup, the country gate opens
                // and the interstitial or consent step still follows.
                public <E extends Exception> void onException(E exception) {
                    if (!StringHelper.isEmpty(ElrorixApplication.getCurrentCountry())) {
                        ElrorixApplication.setClientCountryCode(ElrorixApplication.getCurrentCountry());
                    } else {
                        AbstractStartupActivity.this.runOnUiThread(new Runnable() {

                            public void run() {
                                Starter.launchCountryGateActivity(AbstractStartupActivity.this);
                            }
                        });
                    }
                    if (ElrorixApplication.shouldLaunchInterstitual()) {
                        ElrorixApplication.launchInterstitial(AbstractStartupActivity.this);
                    } else {
                        checkConsents();
                    }
                }
            });
        }
    }

    /**
     * The positive button sends the user to the home screen, finishes this activity and ends the
     * process. The neutral and negative buttons do nothing.
     */
    private final DialogBuilder.DialogListener exitDialogListener = new DialogBuilder.DialogListener() {

        public void onPositiveButtonClick(int dialogId) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
            System.exit(0);
        }

        public void onNeutralButtonClick(int dialogId) {
        }

        public void onNegativeButtonClick(int dialogId) {
        }
    };

    @Override
    public void onBackPressed() {
        // A second back press while the exit toast is still showing leaves the app
        if (exitToast == null || exitToast.getView().getWindowVisibility() != View.VISIBLE) {
            // The toast counts as showing while its view's window is visible. Once it disappears,
            // the next press shows a fresh toast instead of exiting.
            exitToast = Toast.makeText(this, Localizer.get(KEYS.ANDROID_BACK_EXIT_MSG),
                    Toast.LENGTH_SHORT);
            exitToast.show();
        } else {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();
            // Terminates the whole process after the home screen is launched.
            System.exit(0);
        }

    }

    /**
     * The ad service and sync callbacks only log.
     */
    public void onServiceConnected() {
        ElrorixLogger.d("FlxAd", "Elrorix.onServiceConnected Medialets");
    }

    public void onSyncComplete() {
        ElrorixLogger.d("FlxAd", "Elrorix.onSyncComplete Medialets");
    }

    public void onSyncFailed(int arg0) {
        ElrorixLogger.d("FlxAd", "Elrorix.onSyncFailed Medialets");
    }

    public void onSyncStarted() {
        ElrorixLogger.d("FlxAd", "Elrorix.onSyncStarted Medialets");
    }

    private void setupOnlineTabs(){

    }

    /**
     * Called on disconnection. It reloads collections for a logged-in user and the login or
     * landing page otherwise.
     */
    private void setupOfflineTabs() {

        if (ElrorixApplication.isLoggedin()) {
            loadCollectionsTab();
        } else {
            loadLoginPageTab();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // The current fragment is forwarded the change directly, and the toggle is updated so its
        // indicator matches the new configuration.
        if (getCurrentFragment() != null) {
            getCurrentFragment().onConfigurationChanged(newConfig);
        }

        if(mDrawerToggle != null){
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Consumes the hardware menu key so the default menu handling never runs for it.
        return keyCode == KeyEvent.KEYCODE_MENU ? true : super.onKeyDown(keyCode, event);
    }

    /**
     * tabId is the tab's localized title used as its tag in onCreate, so the activity title
     * follows the selected tab. The keyboard is then hidden, and failures are swallowed as when
     * the drawer opens.
     */
    public void onTabChanged(String tabId) {
        setTitle(tabId);

        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
        }catch (Exception e){}
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Set in onCreate. mCastSession is refreshed in onResume and cleared in onPause.
     */
    private SessionManager mSessionManager;
    private CastSession mCastSession;
    private final SessionManagerListener mSessionManagerListener = new SessionManagerListenerImpl();

    /**
     * Queries the manager again when no session is cached. For example, after onPause clears the
     * cache, a call here fetches the current session.
     */
    public boolean isCasting() {
        if(mCastSession == null && mSessionManager != null) {
            mCastSession = mSessionManager.getCurrentCastSession();
        }

        return mCastSession != null;
    }

    /**
     * Session start and resume invalidate the options menu so it is rebuilt; every other session
     * event only logs.
     */
    private class SessionManagerListenerImpl implements SessionManagerListener {
        @Override
        public void onSessionStarted(Session session, String sessionId) {
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionEnded(Session session, int error) {
            ElrorixLogger.d("this","this");
        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {
            ElrorixLogger.d("this", "this");
        }

        @Override
        public void onSessionStarting(Session session) {
            ElrorixLogger.d("this", "this");
        }

        @Override
        public void onSessionStartFailed(Session session, int error) {
            ElrorixLogger.d("this", "this");
        }

        @Override
        public void onSessionEnding(Session session) {
            ElrorixLogger.d("this", "this");
        }

        @Override
        public void onSessionResumeFailed(Session session, int error) {
            ElrorixLogger.d("this", "this");
        }

        @Override
        public void onSessionSuspended(Session session, int error) {
            ElrorixLogger.d("this", "this");
        }
    }

    /**
     * Returns the cached session without querying again, so it can be null after onPause even
     * while a session exists; isCasting refreshes the cache.
     */
    public CastSession getCastSession() {
        return mCastSession;
    }


}
