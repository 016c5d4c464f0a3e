// Stand-in for Google Play services' CastButtonFactory: points media route buttons at the CastContext's routes.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.app.MediaRouteButton;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null) {
            throw new IllegalArgumentException("The menu has no item with id " + menuResourceId);
        }
        ActionProvider provider = MenuItemCompat.getActionProvider(item);
        if (!(provider instanceof MediaRouteActionProvider)) {
            throw new IllegalArgumentException("Menu item " + menuResourceId + " has no MediaRouteActionProvider");
        }
        ((MediaRouteActionProvider) provider).setRouteSelector(CastContext.getSharedInstance(context).getMergedSelector());
        return item;
    }

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        button.setRouteSelector(CastContext.getSharedInstance(context).getMergedSelector());
    }
}
