// Stand-in for Crashlytics' crash-reporting kit: takes part in Fabric.with and reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
