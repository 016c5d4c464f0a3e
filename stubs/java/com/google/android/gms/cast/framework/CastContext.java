// Stand-in for Google Play services' CastContext: built from the manifest's options provider, it puts the one TV on the
// network into the media router and manages the sessions with it.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

public class CastContext {
    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext sInstance;

    private final MediaRouteSelector mSelector;
    private final SessionManager mSessionManager;

    private CastContext(Context appContext, CastOptions options) {
        mSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId()))
                .build();
        MediaRouter router = MediaRouter.getInstance(appContext);
        mSessionManager = new SessionManager(appContext, options.getReceiverApplicationId(), router, mSelector);
        // Adds one fixed route that is never discovered, unlike Google Play services, which finds
        // Cast devices on the network.
        CastDevice tv = new CastDevice("living-room-tv", "Living Room TV");
        Bundle extras = new Bundle();
        tv.putInBundle(extras);
        router.addRoute(tv.getDeviceId(), tv.getFriendlyName(), extras, mSelector.getControlCategories());
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sInstance == null) {
            Context appContext = context.getApplicationContext();
            sInstance = new CastContext(appContext, loadOptions(appContext));
        }
        return sInstance;
    }

    private static CastOptions loadOptions(Context appContext) {
        try {
            Bundle metaData = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String className = metaData == null ? null : metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
            if (className == null) {
                throw new IllegalStateException("The manifest has no meta-data " + OPTIONS_PROVIDER_CLASS_NAME_KEY);
            }
            OptionsProvider provider = (OptionsProvider) Class.forName(className).getDeclaredConstructor().newInstance();
            // Only getCastOptions is read and additional session providers are never asked for,
            // unlike Google Play services, which merges their routes into the selector.
            return provider.getCastOptions(appContext);
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to initialize CastContext", e);
        }
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }

    /** The routes this app can cast to: devices that run its receiver app. */
    public MediaRouteSelector getMergedSelector() {
        return mSelector;
    }
}
