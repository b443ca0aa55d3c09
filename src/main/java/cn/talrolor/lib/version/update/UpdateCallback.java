/*
 * Callback with one no-argument method, onUpdate, handed to UpdateManager.init.
 */
package cn.talrolor.lib.version.update;

/**
 * 更新回调
 *
 */
public interface UpdateCallback {

    void onUpdate();

}
