package com.ixranix.android.reco99fm;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LINK_PREFIX = "https://radio-links.example";
  public static final String IOS_BUNDLE_ID = "com.ixranix.Eco99FM";
  public static final String APPLICATION_ID = "com.ixranix.android.reco99fm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 148;
  public static final String VERSION_NAME = "3.5.6";
  public static final String BASE_URL = "https://radio-station.example/api/v1/";
  public static final String BASE_WEB = "https://radio-station.example";
  public static final String BASE_WEB_URL = "https://radio-station.example/";
  public static final String AUTH_VALUE = "AUTH_VALUE_PLACEHOLDER";
}
