/*
 * Holds fixed build details for this library (package name, build type, debug flag, version code
 * and version name) as compile-time constants.
 */
package cn.talrolor.lib.version;

/**
 * 版本信息常量
 *
 */
public final class VersionConstants {
    public static final String PACKAGE_NAME = "cn.talrolor.lib.version";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.0.2";
    public static final String FLAVOR = "";
}
