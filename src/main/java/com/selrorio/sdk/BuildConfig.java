package com.selrorio.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String LIBRARY_PACKAGE_NAME = "com.selrorio.sdk";
  public final static String BUILD_TYPE = "release";
}
