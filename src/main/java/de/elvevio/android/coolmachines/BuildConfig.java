package de.elvevio.android.coolmachines;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.elvevio.android.coolmachines";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "game";
  public static final int VERSION_CODE = 1060;
  public static final String VERSION_NAME = "1.0.6";
}
