/*
 * Asks the user at runtime for groups of Android permissions and reports the outcome through a
 * PermissionCallback. Each public method fixes a permission set and a settings hint, then
 * delegates to a shared AndPermission request. On denial the callback hears false, and a dialog
 * offers to open the app's settings page. The dialog's buttons map to onOpenSettings or onCancel.
 * A Dexter-based variant follows the same grant, deny and dialog flow.
 */
package cn.talrolor.lib.permission;

import android.Manifest;
import android.support.v4.app.FragmentActivity;

import cn.talrolor.lib.widget.dialog.AlertDialog;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.system.SystemUtil;

import java.util.Arrays;
import java.util.List;

public class PermissionRequester {

    /**
     * 请求通讯录权限
     */
    public static void requestContacts(FragmentActivity activity, PermissionCallback callback) {
        String[] requestPermissions = {
                Manifest.permission.READ_CONTACTS,
        };
        // Passing true makes a denial also show the settings dialog with this hint. Every public
        // method here passes true.
        requestPermissions(activity, requestPermissions, "在设置中开启通讯录权限", true, callback);
    }

    /**
     * 请求存储权限
     */
    public static void requestStorage(FragmentActivity activity, PermissionCallback callback) {
        String[] requestPermissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };
        requestPermissions(activity, requestPermissions, "在设置中开启存储权限", true, callback);
    }

    /**
     * 请求位置信息权限
     */
    public static void requestLocation(FragmentActivity activity, PermissionCallback callback) {
        String[] requestPermissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
        };
        requestPermissions(activity, requestPermissions, "在设置中分享权限", true, callback);
    }


    /**
     * 请求相机权限
     */
    public static void requestCamera(FragmentActivity activity, PermissionCallback callback) {
        String[] requestPermissions = {
                Manifest.permission.CAMERA,
        };
        requestPermissions(activity, requestPermissions, "在设置中开启相机权限", true, callback);
    }

    /**
     * 请求日历权限
     */
    public static void requestCalendar(FragmentActivity activity, PermissionCallback callback) {
        String[] requestPermissions = {
                Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR,
        };
        requestPermissions(activity, requestPermissions, "在设置中开启日历权限", true, callback);
    }

    /**
     * 申请权限
     */
    private static void requestPermissions(FragmentActivity activity, String[] requestPermissions, String tip,
                                           boolean showSettings, PermissionCallback callback) {

        AndPermission.with(activity)
                .runtime()
                .permission(Manifest.permission.CAMERA)
                .permission(requestPermissions)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        Logger.info(LogModule.PERMISSION, "onGranted permissions: [%s]", permissions);
                        // Logs the permission list AndPermission reports as granted, then reports
                        // true.
                        callback.onResult(true);
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> permissions) {
                        Logger.info(LogModule.PERMISSION, "onDenied permissions: [%s]", permissions);
                        // The false result is delivered before the dialog is shown. A caller
                        // therefore first sees onResult(false) and later, after a button press,
                        // either onOpenSettings or onCancel.
                        callback.onResult(false);
                        if (showSettings) {
                            showSettingsDialog(activity, tip, callback);
                        }
                    }
                }).start();
    }

    /**
     * 申请权限, 使用Dexter库
     */
    private static void requestWithDexter(FragmentActivity activity, String[] requestPermissions, String tip, boolean showSettings, PermissionCallback callback) {
        Dexter.withActivity(activity).withPermissions(requestPermissions
        ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // Only a report with every permission granted counts as success, so one denial
                // among several gives false. Both log lines print the requested array, not the
                // per-permission outcome from the report.
                if (report.areAllPermissionsGranted()) {
                    Logger.info(LogModule.PERMISSION, "onGranted permissions: [%s]", Arrays.asList(requestPermissions));
                    callback.onResult(true);
                } else {
                    Logger.info(LogModule.PERMISSION, "onDenied permissions: [%s]", Arrays.asList(requestPermissions));
                    callback.onResult(false);
                    if (showSettings) {
                        showSettingsDialog(activity, tip, callback);
                    }
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
            }
        }).check();
    }

    private static void showSettingsDialog(final FragmentActivity activity, String message, PermissionCallback callback) {
        AlertDialog alertDialog = AlertDialog.newInstance("", message, "去设置", "取消", new AlertDialog.DialogButtonListener() {
            @Override
            public void onButtonClick(String text, int which, Object data) {
                // which == 1 opens the app's settings screen and then reports onOpenSettings. Any
                // other button value reports onCancel.
                if (which == 1) {
                    SystemUtil.openAppSettings(activity);
                    callback.onOpenSettings();
                } else {
                    callback.onCancel();
                }
            }
        });
        // A finishing activity gets no dialog, so neither onOpenSettings nor onCancel is called.
        // Any exception thrown while showing the dialog is printed and swallowed, which also
        // leaves the callback without a follow-up.
        if (!activity.isFinishing()) {
            try {
                alertDialog.showDialog(activity.getSupportFragmentManager(), "alertDialog_permission");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
