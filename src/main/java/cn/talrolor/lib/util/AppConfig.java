/*
 * Holds fixed build constants: debug flag, package name, build type, flavor, log level and version
 * name.
 */
package cn.talrolor.lib.util;

public final class AppConfig {

    /**
     * 调试模式
     */
    public static final boolean DEBUG = false;

    /**
     * 包名
     */
    public static final String PACKAGE_NAME = "cn.talrolor.lib.util";

    /**
     * build type
     */
    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "";

    /**
     * log输出等级
     */
    public static final int LOG_LEVEL = 3;

    public static final String VERSION_NAME = "1.0.2";
}
