package cn.valvofen.lib.pdf;

public final class BuildConfig {
  public static final boolean debug = false;
  public static final String applicationId = "cn.valvofen.lib.pdf";
  public static final String buildType = "release";
  public static final String flavor = "";
  public static final int versionCode = 3;
  public static final String versionName = "1.0.2";
}
