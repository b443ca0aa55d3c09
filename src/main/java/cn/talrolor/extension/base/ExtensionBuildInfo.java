/*
 * Build constants for the extension package, with debugging off and a release build type.
 */
package cn.talrolor.extension.base;

public final class ExtensionBuildInfo {
  public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME = "cn.talrolor.extension.base";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
}
