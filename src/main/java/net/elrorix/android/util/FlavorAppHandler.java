/*
 * Both hooks ignore their arguments. getContentViewHolder always returns null, so callers must
 * cope with a missing holder.
 */
package net.elrorix.android.util;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Hooks for flavor-specific behaviour; no-ops in this build.
 */
public class FlavorAppHandler {

    public static void handleSettingDebugWebAppClicked(final Activity activity, final Fragment fragment) {
        // No-op.
    }

    public static RecyclerView.ViewHolder getContentViewHolder(ViewGroup parent, String tag) {
        // No-op.
        return null;
    }

}
