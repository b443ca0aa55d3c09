/*
 * Implements every PermissionCallback method as empty, so callers can override only the outcomes
 * they need.
 */
package cn.talrolor.lib.permission;

public class PermissionCallbackAdapter implements PermissionCallback
{
    @Override
    public void onResult(boolean result) {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onOpenSettings() {

    }
}
