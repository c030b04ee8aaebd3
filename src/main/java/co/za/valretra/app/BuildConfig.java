package co.za.valretra.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "co.za.valretra.patrol";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "patrol";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "0.4.31-patrol";
  public static final String BASE_URL = "https://backend.example";
}
