package com.zaldalio.gzk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zaldalio.gzk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gzk";
  public static final int VERSION_CODE = 310;
  public static final String VERSION_NAME = "3.10";
}
