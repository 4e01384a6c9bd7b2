package com.aldatix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.aldatix.customer.NARMARKET";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "NARMARKETCustomer";
  public static final int VERSION_CODE = 125;
  public static final String VERSION_NAME = "v2.9.2";
}
