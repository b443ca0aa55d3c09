/*
 * Fixed build metadata for this library: a release, non-debug build with no flavor, version name
 * 1.0.2 and version code 3.
 */
package cn.talrolor.lib.webview.tbs;

public final class WebViewBuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "cn.talrolor.lib.webview.tbs";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.0.2";
}
