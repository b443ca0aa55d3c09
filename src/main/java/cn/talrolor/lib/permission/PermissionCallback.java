package cn.talrolor.lib.permission;

/**
 * onResult always comes first. onOpenSettings or onCancel follow only after a denial that shows
 * the settings dialog.
 */
public interface PermissionCallback {

    /**
     * 返回权限检查结果
     * @param result 是否允许
     */
    void onResult(boolean result);

    /**
     * 打开设置页面
     */
    void onOpenSettings();

    /**
     * 取消设置
     */
    void onCancel();
}
