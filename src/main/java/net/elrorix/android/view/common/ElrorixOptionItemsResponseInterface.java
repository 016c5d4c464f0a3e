/*
 * Lets each screen pick its action bar items out of the fixed set in allMenuItems and answer their
 * clicks through onSelectItem. Search callbacks are inherited from HandleSearchInterface.
 */
package net.elrorix.android.view.common;

import android.view.MenuItem;

import com.elrorix.video.R;

import net.elrorix.android.fragment.tab.HandleSearchInterface;

/**
 * A screen or tab that chooses which action bar items show and handles their clicks, plus the
 * search events.
 */
public interface ElrorixOptionItemsResponseInterface extends HandleSearchInterface {
    /**
     * Every item id of the main menu. Hosts hide all of them, then show getVisibleMenuItems().
     */
    int[] allMenuItems = {
            R.id.menuChromecast, R.id.menuSearch, R.id.menuFilter, R.id.menuSort,
            R.id.menuRefresh, R.id.menuBack, R.id.menuForward, R.id.menuHelp
    };

    int[] getVisibleMenuItems();

    boolean onSelectItem(MenuItem item);
}
