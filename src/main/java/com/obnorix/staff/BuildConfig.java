package com.obnorix.staff;

/**
 * Build configuration constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.obnorix.staff";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.3";
    public static final int VERSION_CODE = 15;
    public static final String NATIVE_ORIGIN = "https://staff-portal.example";
    public static final String NATIVE_ENVIRONMENT = "production";
    public static final boolean HAS_FIREBASE = true;
    public static final String DISTRIBUTION_CHANNEL = "web";
}
