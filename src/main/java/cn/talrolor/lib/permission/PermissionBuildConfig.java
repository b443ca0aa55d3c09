/*
 * Build-time constants for the permission library: a release build with no flavor and debug off,
 * plus its package name and its version code and name.
 */
package cn.talrolor.lib.permission;

public final class PermissionBuildConfig {
  public static final boolean debug = false;
  public static final String libraryPackageName = "cn.talrolor.lib.permission";
  public static final String buildType = "release";
  public static final String flavor = "";
  public static final int versionCode = 3;
  public static final String versionName = "1.0.2";
}
