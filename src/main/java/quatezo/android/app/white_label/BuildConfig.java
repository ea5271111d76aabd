package quatezo.android.app.white_label;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "quatezo.android.app.necxtcom";

  public static final String BUILD_TYPE = "Necxtcom";

  public static final String VERSION_NAME = "7.7.4 Build 54998";

  public static final int VERSION_CODE = 7742;
}
