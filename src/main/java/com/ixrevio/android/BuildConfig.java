package com.ixrevio.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.ixrevio.android";
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.ixrevio.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String US_CLOUD_API_URL = "https://us.labnotebook.example/api.ashx";
  public static final String EU_CLOUD_API_URL = "https://www.labnotebook.example/API/api.ashx";
  public static final String US_CLOUD_API_V1_URL = "https://us.labnotebook.example/api/v1/";
  public static final String EU_CLOUD_API_V1_URL = "https://www.labnotebook.example/api/v1/";
}
