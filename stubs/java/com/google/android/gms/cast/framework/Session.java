// Stand-in for Google Play services' cast framework Session: a connection to a receiver device.
package com.google.android.gms.cast.framework;

public abstract class Session {
    Session() {
    }
}
