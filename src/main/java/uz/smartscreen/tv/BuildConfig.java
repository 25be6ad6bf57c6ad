package uz.smartscreen.tv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uz.smartscreen.tv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.0.19";
  public static final String API_BASE_URL = System.getProperty("smartscreen.apiBaseUrl", "https://signage.example");
}
