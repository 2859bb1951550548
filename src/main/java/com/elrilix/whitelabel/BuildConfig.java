package com.elrilix.whitelabel;

/** 
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.elrilix.service";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "shipSdk";
  public static final int VERSION_CODE = 122;
  public static final String VERSION_NAME = "2.0.6";
  public static final String REMOTE_LOG_URL = "https://remote-log.example";
}
