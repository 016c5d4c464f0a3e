// Stand-in for Google Play services' Api: a service a GoogleApiClient connects to (Cast.API, Plus.API).
package com.google.android.gms.common.api;

public class Api {

    /** Whether a connect to this service succeeds now; a service that needs a signed-in account says no without one. */
    protected boolean canConnect() {
        return true;
    }
}
