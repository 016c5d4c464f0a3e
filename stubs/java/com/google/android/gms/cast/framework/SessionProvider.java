// Stand-in for Google Play services' SessionProvider: a source of non-Cast sessions (the app adds none).
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
