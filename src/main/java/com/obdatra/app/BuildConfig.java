package com.obdatra.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.obdatra.pro1";
    public static final String BASE_URL = "https://free.books.example/ObdaTra/api/";
    public static final String BUILD_TYPE = "release";
    public static final int CATEGORY_ID = -1;
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "pro";
    public static final Boolean IS_CATEGORY = Boolean.valueOf(false);
    public static final Boolean IS_FREE = Boolean.valueOf(false);
    public static final String SUBSCRIPTION_TOPIC = "book";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "1.8.3.1";
}
