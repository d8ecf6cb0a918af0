package com.soldalia.simpleexplorer;

/** Build-time constants (version, app id, update URL). */
public final class BuildConfig {
    public static final String VERSION_NAME = "1.6";
    public static final String APPLICATION_ID = "com.soldalia.simpleexplorer";
    public static final String UPDATE_URL = "https://updates.example/simpleexplorer/version.json";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 7;
    public static final boolean DEBUG = false;
}
