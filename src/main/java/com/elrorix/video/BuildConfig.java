package com.elrorix.video;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.elrorix.video";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "fv";
    public static final int VERSION_CODE = 234;
    public static final String VERSION_NAME = "2.9.0";
}
