package com.ixverix.dittosenderlib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String LIBRARY_PACKAGE_NAME = "com.ixverix.dittosenderlib";
  public static final String DITTO_BUILD = "271";
  public static final String DITTO_ENABLE_API_SERVER = "true";
  public static final String DITTO_ENABLE_AUDIO = "true";
  public static final String DITTO_ENABLE_CUSTOMIZATION = "false";
  public static final String DITTO_ENABLE_DIRECT_CONNECTION = "false";
  public static final String DITTO_ENABLE_MDNS = "false";
  public static final String DITTO_ENABLE_QR = "false";
  public static final String DITTO_ENABLE_REPORTS = "false";
  public static final String DITTO_ENABLE_STATS_CAPTURE = "true";
  public static final String DITTO_ENABLE_TOUCHBACK = "false";
  public static final String DITTO_ENABLE_VIDEO = "true";
  public static final String DITTO_INTERNAL = "false";
  public static final String DITTO_PARTNER = "Ditto";
  public static final String DITTO_QA = "false";
}
