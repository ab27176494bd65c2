package com.veldatro.plugins.util;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.veldatro.plugins.util";
  public static final String BUILD_TYPE = "_64";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "1.5.1";
}
