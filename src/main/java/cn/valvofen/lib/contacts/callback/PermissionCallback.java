/*
 * Callback that receives whether a requested permission was granted.
 */
package cn.valvofen.lib.contacts.callback;

/**
 * 权限申请回调
 */

public interface PermissionCallback {

    void onPermissionResult(boolean result);
}
