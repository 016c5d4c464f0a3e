/*
 * Tab fragments refresh the startup activity's menu items every time they come back to the front.
 */
package net.elrorix.android.fragment.tab;

import net.elrorix.android.fragment.common.ElrorixFragment;
import net.elrorix.android.view.AbstractStartupActivity;

/**
 * Base of the fragments shown as tabs of the startup activity.
 */
public abstract class ElrorixTabFragment extends ElrorixFragment {

    @Override
    public void onResume() {
        super.onResume();
        // The action bar shows the items of the tab now in front.
        if (AbstractStartupActivity.getInstance() != null) {
            AbstractStartupActivity.getInstance().resetMenuItems();
        }
    }
}
