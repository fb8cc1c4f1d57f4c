package ro.meldalio.pm.TELEKOMRO;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final boolean showSeriesInEPG = Boolean.parseBoolean("false");
  public static final boolean ORIGIN = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ro.meldalio.pm.TELEKOMRO";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.0.9";
  public static final int VERSION_CODE = 1409;
  public static final String GA_TRACKER_ID = "UA-XXXXXXX-X";
}
