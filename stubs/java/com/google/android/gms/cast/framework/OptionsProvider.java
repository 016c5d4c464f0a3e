// Stand-in for Google Play services' OptionsProvider: the app class named in the manifest that gives the Cast options.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context appContext);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
