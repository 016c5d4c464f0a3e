// Stand-in for mediarouter-v7's MediaRouter: the device's own route plus the routes that providers add, one of them
// selected, with callbacks told of added, selected and unselected routes.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

    private static MediaRouter sInstance;

    private final List<RouteInfo> mRoutes = new ArrayList<>();
    private final List<CallbackRecord> mCallbacks = new ArrayList<>();
    private final RouteInfo mDefaultRoute;
    private RouteInfo mSelectedRoute;

    private MediaRouter() {
        mDefaultRoute = new RouteInfo(this, "DEFAULT_ROUTE", "Phone", null, Collections.<String>emptyList());
        mRoutes.add(mDefaultRoute);
        mSelectedRoute = mDefaultRoute;
    }

    /**
     * The context is never used or checked, and every call gets the one shared router; the
     * mediarouter library's getInstance throws IllegalArgumentException for a null context and
     * IllegalStateException when called off the main thread.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    /** Stand-in for a route provider publishing a route (Play services adds its cast device this way). */
    public RouteInfo addRoute(String id, String name, Bundle extras, List<String> controlCategories) {
        RouteInfo route = new RouteInfo(this, id, name, extras, new ArrayList<>(controlCategories));
        mRoutes.add(route);
        for (CallbackRecord record : matchingCallbacks(route)) {
            record.mCallback.onRouteAdded(this, route);
        }
        return route;
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<>(mRoutes);
    }

    public RouteInfo getDefaultRoute() {
        return mDefaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    public void selectRoute(RouteInfo route) {
        if (route == mSelectedRoute) {
            return;
        }
        RouteInfo previous = mSelectedRoute;
        mSelectedRoute = route;
        for (CallbackRecord record : matchingCallbacks(previous)) {
            record.mCallback.onRouteUnselected(this, previous);
        }
        for (CallbackRecord record : matchingCallbacks(route)) {
            record.mCallback.onRouteSelected(this, route);
        }
    }

    /**
     * The flags are ignored and the default route is always skipped, while the library counts a
     * matching default route unless AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE is set; a null selector
     * gives false here, where the library throws IllegalArgumentException.
     */
    public boolean isRouteAvailable(MediaRouteSelector selector, int flags) {
        for (RouteInfo route : mRoutes) {
            if (route != mDefaultRoute && route.matchesSelector(selector)) {
                return true;
            }
        }
        return false;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        // Registering the same callback again replaces its selector here, and the library instead
        // keeps the one record and widens its selector and flags to cover both. No flag,
        // CALLBACK_FLAG_REQUEST_DISCOVERY included, starts any discovery here.
        removeCallback(callback);
        mCallbacks.add(new CallbackRecord(selector, callback));
    }

    public void removeCallback(Callback callback) {
        for (int i = mCallbacks.size() - 1; i >= 0; i--) {
            if (mCallbacks.get(i).mCallback == callback) {
                mCallbacks.remove(i);
            }
        }
    }

    /** The stand-in routes carry no volume, so there is nothing to pass to a remote control client. */
    public void addRemoteControlClient(Object remoteControlClient) {
    }

    public void removeRemoteControlClient(Object remoteControlClient) {
    }

    private List<CallbackRecord> matchingCallbacks(RouteInfo route) {
        List<CallbackRecord> records = new ArrayList<>();
        for (CallbackRecord record : mCallbacks) {
            if (route.matchesSelector(record.mSelector)) {
                records.add(record);
            }
        }
        return records;
    }

    private static final class CallbackRecord {
        final MediaRouteSelector mSelector;
        final Callback mCallback;

        CallbackRecord(MediaRouteSelector selector, Callback callback) {
            mSelector = selector;
            mCallback = callback;
        }
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        /**
         * Nothing here ever calls this, since no route is ever removed; the library calls it when
         * a provider drops a route.
         */
        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        private final MediaRouter mRouter;
        private final String mId;
        private final String mName;
        private final Bundle mExtras;
        private final List<String> mControlCategories;

        RouteInfo(MediaRouter router, String id, String name, Bundle extras, List<String> controlCategories) {
            mRouter = router;
            mId = id;
            mName = name;
            mExtras = extras;
            mControlCategories = controlCategories;
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        public boolean isDefault() {
            return this == mRouter.mDefaultRoute;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            if (selector == null) {
                return false;
            }
            for (String category : selector.getControlCategories()) {
                if (mControlCategories.contains(category)) {
                    return true;
                }
            }
            return false;
        }

        public void select() {
            mRouter.selectRoute(this);
        }

        @Override
        public String toString() {
            return mName;
        }
    }
}
