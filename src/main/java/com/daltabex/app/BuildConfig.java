package com.daltabex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.daltabex.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
  public static final boolean ENABLE_WEBSITE_APK_UPDATER = true;
  public static final String APK_UPDATE_MANIFEST_URL = "https://penwise.example/downloads/update-manifest.json";
  public static final String DISTRIBUTION_CHANNEL = "website";
}
