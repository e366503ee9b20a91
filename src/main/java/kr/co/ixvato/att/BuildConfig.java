package kr.co.ixvato.att;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "kr.co.ixvato.att";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.41";
  public static final int VERSION_CODE = 75;
}
