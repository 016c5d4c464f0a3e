/*
 * Drawer contract: integer page keys with NONE (100), the current key, and a boolean selection
 * handler.
 */
package net.elrorix.android.util;

public interface ElrorixNavigationDrawerSelectionListener {
    int DRAWER_SELECTION_COLLECTION_PAGE = 0;
    int DRAWER_SELECTION_REDEMPTION_PAGE = 1;
    int DRAWER_SELECTION_SETTINGS_PAGE = 2;
    int DRAWER_SELECTION_HELP = 3;
    int DRAWER_SELECTION_NONE = 100;
    int getCurrentSelectedDrawerKey();
    boolean onSelectItem(int key);
}
