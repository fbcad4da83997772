package it.norralor.livetalk;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "it.norralor.livetalk";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 75;

  public static final String VERSION_NAME = "1.74";

  public static final String LT_DOMAIN = "chat-vendor.example";
}
