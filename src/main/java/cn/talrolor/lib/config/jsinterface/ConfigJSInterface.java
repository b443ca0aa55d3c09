/*
 * Lets a web page read a local config file. The JavaScript-callable method reads the file's text
 * through ConfigManager, then hands it to the ConfigPlugin found among the registered JS methods.
 * The text reaches the page as a script callback, not as a return value.
 */
package cn.talrolor.lib.config.jsinterface;

import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.config.ConfigManager;
import cn.talrolor.lib.config.plugin.ConfigPlugin;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;

/**
 * 配置脚本接口, 页面读取本地配置文件(files/config/下)
 */
@Keep
public class ConfigJSInterface extends SimpleJSInterface {

    /**
     * 读取配置文件, 内容通过{@link ConfigPlugin#notifyConfigFile}回调页面, 文件不存在时为""
     *
     * @param fileName 相对配置目录的文件名, 如 "huiqian/common.config"
     */
    @JavascriptInterface
    public void readConfigFile(String fileName) {
        Logger.info(LogModule.CONFIG, "fileName: [%s]", fileName);
        String content = ConfigManager.getInstance().readConfigFile(fileName);
        // When no ConfigPlugin is registered, the text that was read is dropped and the page gets
        // no callback.
        ConfigPlugin plugin = findJSMethod(ConfigPlugin.class);
        if (plugin != null) {
            plugin.notifyConfigFile(fileName, content);
        }
    }
}
