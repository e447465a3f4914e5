package com.belrivio.intent_library;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String LIBRARY_PACKAGE_NAME = "com.belrivio.intent_library";
  public static final String BuildTime = "20260404005127";
}
