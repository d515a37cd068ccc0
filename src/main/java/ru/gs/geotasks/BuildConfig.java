package ru.gs.geotasks;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "gs.geo4.me";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "works";
  public static final int VERSION_CODE = 224;
  public static final String VERSION_NAME = "5.3";
}
