package com.selrorio.sdk.tradplus.adapters;

public final class BuildConfig {

  public static final String LIBRARY_PACKAGE_NAME = "com.selrorio.sdk.tradplus.adapters";

  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
}
