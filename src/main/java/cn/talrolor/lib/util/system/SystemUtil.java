/*
 * Opens this app's details page in system settings, where the user can change its permissions,
 * through a package: URI built from the package name.
 */
package cn.talrolor.lib.util.system;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 系统页面跳转.
 */
public class SystemUtil {

    /**
     * 打开本应用的系统设置页(权限设置).
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
