package com.dorderio.menus;

/** Build constants that Gradle would generate; the code reads FLAVOR. */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.dorderio.menus";
    public static final String FLAVOR = "free";
}
