/*
 * Compile-time constants describing this push library's package and release build. As static final
 * values, they are inlined where they are used.
 */
package cn.valvofen.lib.push;

public final class PushConstants {
  public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME = "cn.valvofen.lib.push";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
}
