// Stand-in for Crashlytics' Answers analytics kit: takes part in Fabric.with and reports nothing.
package com.crashlytics.android.answers;

public class Answers {
}
