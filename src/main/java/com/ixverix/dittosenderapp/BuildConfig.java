package com.ixverix.dittosenderapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixverix.ditto_sender_android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "1.1.8";
  public static final String DITTO_VANILLA = "true";
}
