package com.garnorex.driver;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.garnorex.driver";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "0.1.1";
    public static final String DEFAULT_BASE_URL = "https://app.dispatch.example";
}
