/*
 * Sends config read results back to the page by running a JavaScript callback script.
 */
package cn.talrolor.lib.config.plugin;

import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.webview.component.plugin.PluginComponent;

/**
 * 配置JsBridge, 把读取的配置回调给页面
 */
public class ConfigPlugin extends PluginComponent {

    /**
     * 读取配置文件的回调
     *
     * @param fileName 文件名
     * @param content  文件内容
     */
    public void notifyConfigFile(String fileName, String content) {
        // Both values pass through JsonUtils.toJsonString before filling the %s slots, so they
        // enter the script as JSON text, not raw strings.
        executeScript("lib.config.onReadConfigFileCallback(%s, %s);", JsonUtils.toJsonString(fileName),
                JsonUtils.toJsonString(content));
    }
}
