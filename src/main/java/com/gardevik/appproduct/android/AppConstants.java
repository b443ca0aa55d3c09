/*
 * Holds compile-time build constants: debug off, the app package name, build type, an empty
 * flavor, the version name and schema version 3.
 */
package com.gardevik.appproduct.android;

/**
 * 常量信息
 *
 */
public final class AppConstants {
    /**
     * 是否为debug版
     */
    public static final boolean DEBUG = false;

    /**
     * 包名
     */
    public static final String APP_PACKAGE = "com.gardevik.xzhyz";

    /**
     * 编译类型
     */
    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "";

    /**
     * 版本
     */
    public static final String VERSION_NAME = "1.0.2";

    public static final int SCHEMA_VERSION = 3;
}
