package com.misanor.mercedes.driver;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.misanor.mercedes.driver";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "12.08";
  public static final int VERSION_CODE = 1208;
}
