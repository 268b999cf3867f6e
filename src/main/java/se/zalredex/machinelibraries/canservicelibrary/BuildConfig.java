package se.zalredex.machinelibraries.canservicelibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "se.zalredex.machinelibraries.canservicelibrary";
  public static final String BUILD_TYPE = "release";
}
