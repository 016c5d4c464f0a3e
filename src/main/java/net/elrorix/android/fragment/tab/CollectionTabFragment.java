/*
 * Shows the user's collection as two swipeable pages, all owned content and downloaded content,
 * under a tab strip, and routes menu and search actions to whichever page is visible.
 * onViewCreated builds a FragmentPagerAdapter on the child fragment manager, binds the tab strip
 * to the ViewPager and registers this class as a login listener; onDestroyView unregisters it. The
 * visible page is found through findFragmentByPosition, which looks up the tag the pager adapter
 * assigns. Sort and filter menu items open single-choice dialogs that change the grid's indices
 * and refresh it. Search calls are delegated to the grid page, and logging out returns the pager
 * to the first page.
 */
package net.elrorix.android.fragment.tab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.elrorix.video.R;

import net.elrorix.android.ElrorixApplication;
import net.elrorix.android.analytics.GAnalytics;
import net.elrorix.android.fragment.CollectionAllFragment;
import net.elrorix.android.fragment.CollectionDownloadedFragment;
import net.elrorix.android.fragment.ContentsGridViewFragment;
import net.elrorix.android.localization.Localizer;
import net.elrorix.android.localization.constants.KEYS;
import net.elrorix.android.model.flixmodel.ContentLocker;
import net.elrorix.android.model.flixmodel.ContentsCollection;
import net.elrorix.android.model.flixmodel.ElrorixContent;
import net.elrorix.android.util.LoginStatusListener;
import net.elrorix.android.util.SortingFilterItem;
import net.elrorix.android.util.utils.F;
import net.elrorix.android.view.AbstractStartupActivity;
import net.elrorix.android.view.common.ElrorixOptionItemsResponseInterface;
import net.elrorix.android.view.dev.ForceLaspActivity;

public final class CollectionTabFragment extends ElrorixTabFragment implements ElrorixOptionItemsResponseInterface,
        HandleSearchInterface, LoginStatusListener {
    private static final int COLLECTION_ALL = 0;
    private static final int COLLECTION_DOWNLOADED = 1;
    /**
     * Returned by getCount; it must match the cases handled in getItem and getPageTitle.
     */
    private static final int COLLECTION_TAB_COUNT = 2;
    private static final String CURRENT_FRAGMENT_TAG = "currentFragment";
    private int currentSelectedTabNum = -1;
    private boolean shouldReatachView = true;
    private boolean isFirstTabActive = true;
    CollectionPagerAdapter mCollectionPagerAdapter;
    ViewPager mViewPager;
    protected PagerSlidingTabStrip mNavBar;

    public static boolean uvRelinkDisplayed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // super is called only for its ad, orientation and analytics side effects; this class
        // supplies the view itself.
        return inflater.inflate(R.layout.collection_page, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        shouldReatachView = true;

        // Uses the child fragment manager, so the pages are nested fragments, and
        // findFragmentByPosition searches that same manager.
        mCollectionPagerAdapter = new CollectionPagerAdapter(getChildFragmentManager());
        mViewPager = (ViewPager) v.findViewById(R.id.collection_view_pager);
        mViewPager.setAdapter(mCollectionPagerAdapter);
        // The limit of 3 is larger than the two pages, so once both pages exist neither is torn
        // down on swipe and the tag lookup can still find it.
        mViewPager.setOffscreenPageLimit(3);

        mNavBar = (PagerSlidingTabStrip) v.findViewById(R.id.collection_tabs);

        // Bind the tabs to the ViewPager
        mNavBar.setViewPager(mViewPager);

        mNavBar.setTextColor(getResources().getColor(R.color.tab_title_color));
        // Set on the tab strip rather than the pager, because the strip is bound to the pager and
        // forwards page changes to this listener.
        mNavBar.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // Lets a grid page react when it becomes the selected page. A page that has not
                // been created yet yields null and is skipped.
                Fragment fragment = findFragmentByPosition(position);
                if (fragment instanceof ContentsGridViewFragment) {
                    ((ContentsGridViewFragment) fragment).onFragmentSelectedByViewPager();
                }
            }
        });
        // Paired with removeLoginStatusListener in onDestroyView, so the application does not keep
        // calling back a fragment whose view is gone.
        ElrorixApplication.addLoginStatusListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ElrorixApplication.removeLoginStatusListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Uses the pager's child view count as the upper bound for page positions. Each grid page
        // found by tag re-lays itself out for the new orientation.
        for (int i = 0; i < mViewPager.getChildCount(); i++) {
            Fragment fragment = findFragmentByPosition(i);
            if (fragment instanceof ContentsGridViewFragment) {
                ((ContentsGridViewFragment) fragment).modifyUIAccordingToCurrentOrientation();
            }
        }
    }

    @Override
    public int[] getVisibleMenuItems() {
        Fragment currentFragment = getCurrentFragment();
        // Covers both a page that is not yet created and a page that is not a grid.
        if (currentFragment == null || !(currentFragment instanceof ContentsGridViewFragment)) {
            return F.API_LEVEL > 15 ? new int[] {R.id.menuChromecast, R.id.menuFilter, R.id.menuSort} : new int[] {
                    R.id.menuChromecast, R.id.menuFilter, R.id.menuSort};
        }
        // Only the All page adds search. On API level 15 or lower it also shows refresh.
        if (currentFragment instanceof CollectionAllFragment) {
            return F.API_LEVEL > 15 ? new int[] {R.id.menuChromecast, R.id.menuFilter, R.id.menuSort, R.id.menuSearch}
                    : new int[] {R.id.menuChromecast, R.id.menuFilter, R.id.menuSort, R.id.menuRefresh, R.id.menuSearch};
        } else {
            return F.API_LEVEL > 15 ? new int[] {R.id.menuChromecast, R.id.menuFilter, R.id.menuSort} : new int[] {
                    R.id.menuChromecast, R.id.menuFilter, R.id.menuSort};
        }
    }

    @Override
    public boolean onSelectItem(MenuItem item) {
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof ContentsGridViewFragment) {
            // Unchecked cast: the grid is treated as holding ContentLocker items so that the
            // dialog callbacks can use its typed accessors.
            final ContentsGridViewFragment<ContentLocker> contentGrid = (ContentsGridViewFragment<ContentLocker>) currentFragment;
            if (item.getItemId() == R.id.menuSort) {
                SortingFilterItem[] items = ((ContentsGridViewFragment) currentFragment).getSortList();
                // An empty or missing sort list consumes the event without opening a dialog.
                if (items == null || items.length <= 0) {
                    return true;
                }
                String[] displayTexts = new String[items.length];

                for (int i = 0; i < displayTexts.length; i++) {
                    displayTexts[i] = items[i].getDisplayText();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(Localizer.get(KEYS.SORT_HEADER));
                // Captured before the dialog opens. Picking the already selected entry just
                // dismisses the dialog, without a refresh or an analytics event.
                final int currentSelectionSortingIndex = contentGrid.getCurrentSortingIndex();
                builder.setSingleChoiceItems(displayTexts, currentSelectionSortingIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // For example, with sort index 0 checked, tapping entry 2 sets
                                // index 2, refreshes the grid and logs the new sorting key.
                                if (which != currentSelectionSortingIndex) {
                                    contentGrid.setCurrentSortingIndex(which);
                                    contentGrid.refreshUIWithCurrentSortFilters();
                                    GAnalytics.trackEvent("Collection-Sort", "Success", contentGrid
                                            .getCurrentSortingKey().toString());

                                }
                                dialog.dismiss();
                            }
                        });
                builder.create();
                builder.show();
                return true;

            } else if (item.getItemId() == R.id.menuFilter) {
                SortingFilterItem[] items = ((ContentsGridViewFragment) currentFragment).getTypeFilterList();
                // Unlike sort, an empty filter list returns false, so the event counts as not
                // consumed.
                if (items == null || items.length <= 0) {
                    return false;
                }
                String[] displayTexts = new String[items.length];

                for (int i = 0; i < displayTexts.length; i++) {
                    displayTexts[i] = items[i].getDisplayText();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(Localizer.get(KEYS.MENU_FILTER));
                final int currentSelectionFilterIndex = contentGrid.getCurrentTypeFilterIndex();
                builder.setSingleChoiceItems(displayTexts, currentSelectionFilterIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same rule as sort: only a changed filter index triggers a
                                // refresh and an event.
                                if (which != currentSelectionFilterIndex) {
                                    contentGrid.setCurrentTypeFilterIndex(which);
                                    contentGrid.refreshUIWithCurrentSortFilters();
                                    GAnalytics.trackEvent("Collection-Filter", "Success",
                                            contentGrid.getCurrentTypeFilterKey());

                                }
                                dialog.dismiss();
                            }
                        });
                builder.create();
                builder.show();
                return true;
            } else if (item.getItemId() == R.id.menuRefresh) {
                // Refresh falls through to return false even though the grid was refreshed.
                contentGrid.onRefresh();
            }

        }
        return false;
    }

    public class CollectionPagerAdapter extends FragmentPagerAdapter {

        public CollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;

            // Only positions 0 and 1 create a page; getCount keeps the pager within that range.
            switch (i) {
            case CollectionTabFragment.COLLECTION_ALL:
                fragment = new CollectionAllFragment();
                break;
            case CollectionTabFragment.COLLECTION_DOWNLOADED:
                fragment = new CollectionDownloadedFragment();
                break;
            default:

            }

            // Create a new Bundle for our Fragment, put the int in it
            Bundle args = new Bundle();
            // The stored value is one-based; for example, position 1 (downloaded) stores 2.
            args.putInt("grid_object", i + 1);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            return CollectionTabFragment.COLLECTION_TAB_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Positions other than the two tabs get an empty title.
            String pageTitle = "";

            switch (position) {
            case CollectionTabFragment.COLLECTION_ALL:
                pageTitle = Localizer.get(KEYS.MYCOLLECTION_IOWN);
                break;
            case CollectionTabFragment.COLLECTION_DOWNLOADED:
                pageTitle = Localizer.get(KEYS.TITLEDETAIL_DOWNLOADED);
                break;
            default:

            }

            return pageTitle;
        }

    }

    private Fragment getCurrentFragment() {
        // Returns null before the view is created, and also when the current page has no fragment
        // yet.
        return mViewPager != null ? findFragmentByPosition(mViewPager.getCurrentItem()) : null;
    }

    // Hack to retrieve particular page fragment
    public Fragment findFragmentByPosition(int position) {
        // FragmentPagerAdapter tags each page "android:switcher:" plus the pager's view id plus
        // ":" plus getItemId(position), which defaults to the position. Rebuilding that tag finds
        // an existing page, and the lookup returns null when none has been added.
        return mViewPager != null ? getChildFragmentManager().findFragmentByTag(
                "android:switcher:" + mViewPager.getId() + ":" + mCollectionPagerAdapter.getItemId(position)) : null;
    }

    Handler refreshUIhandler = new Handler() {
    };

    @Override
    public void handleSearchEnter(String searchValue) {
        // This exact search text, in any letter case, opens ForceLaspActivity and clears the
        // search field instead of filtering.
        if ("flxvid.devtool".equalsIgnoreCase(searchValue)) {
            Intent devIntent = new Intent(getActivity(), ForceLaspActivity.class);
            this.startActivity(devIntent);
            AbstractStartupActivity.getInstance().clearSearch();
            return;
        }
        Fragment searchFrag = getCurrentFragment();
        if (searchFrag instanceof ContentsGridViewFragment) {
            ContentsGridViewFragment currentFrgment = (ContentsGridViewFragment) searchFrag;
            // Skips the refresh and the analytics event when the grid already holds this search
            // value.
            if (currentFrgment.matchSearchValue(searchValue)) {
                return;
            }
            currentFrgment.setSearchValue(searchValue);
            ((ContentsGridViewFragment) searchFrag).refreshUIWithCurrentSortFilters();
            GAnalytics.trackEvent("Offer-Search", "Success", searchValue);
        }
    }

    @Override
    public void handleSearchSelect(ElrorixContent flixterContent) {
        Fragment searchFrag = getCurrentFragment();
        if (searchFrag instanceof ContentsGridViewFragment) {
            ((ContentsGridViewFragment) searchFrag).onSearchResultSelected(flixterContent);
        }
    }

    @Override
    public void clearSearch() {
        // Clearing is done by entering an empty search, so it follows the same match check and
        // refresh path.
        handleSearchEnter("");
    }

    @Override
    public ContentsCollection handleSearchTyping(String newText) {
        Fragment searchFrag = getCurrentFragment();
        // A page that is not a grid yields a new, empty ContentsCollection rather than null.
        return searchFrag instanceof ContentsGridViewFragment ? ((ContentsGridViewFragment) searchFrag)
                .filterSearchResult(newText, 5) : new ContentsCollection();
    }

    @Override
    public boolean shouldHandleSearch() {
        Fragment searchFrag = getCurrentFragment();
        // Search is handled only when the visible page is a grid whose contents collection is not
        // empty.
        return searchFrag instanceof ContentsGridViewFragment
                && !((ContentsGridViewFragment) searchFrag).isContentsCollectionEmpty();
    }

    @Override
    public void onUserLoggedInStatusChanged(LoginStatus newStatus) {
        // Ignores login changes that arrive before the view exists.
        if (mViewPager == null) {
            return;
        }

        // On logout the pager jumps back to page 0, the All collection.
        if (newStatus == LoginStatus.USER_LOGGED_OUT && mViewPager != null) {
            mViewPager.setCurrentItem(0);
        }
    }

}
