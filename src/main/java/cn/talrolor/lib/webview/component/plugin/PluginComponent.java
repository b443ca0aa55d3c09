/*
 * Base for native components that call back into the page. Each instance belongs to one page's
 * WebViewService and gets key events first through onKeyDown. It sends scripts with executeScript,
 * which formats them and posts the WebView call to the main thread.
 */
package cn.talrolor.lib.webview.component.plugin;

import android.view.KeyEvent;

import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.utils.ThreadUtils;
import cn.talrolor.lib.webview.component.WebViewComponent;
import cn.talrolor.lib.webview.component.service.WebViewService;

/**
 * 插件(JS方法): 原生回调页面的一方, 以executeScript在页面中执行 lib.xxx.onXxx(...)
 * 用WebViewRegistry.registerPlugin注册, 每个页面一个实例
 */
public abstract class PluginComponent extends WebViewComponent {

    /**
     * 按键先交给插件
     * @return true表示已处理
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // By default the key is left unhandled.
        return false;
    }

    /**
     * 按String.format格式化后在页面中执行(转到主线程)
     * @param format 脚本格式, 如 "lib.page.onStart();"
     * @param args 参数
     */
    protected void executeScript(String format, Object... args) {
        final WebViewService service = getService();
        // Without args the format is used verbatim, so a % in a plain script is never parsed; for
        // example, ("lib.a.onX(%s);", "1") gives "lib.a.onX(1);".
        final String script = args.length == 0 ? format : String.format(format, args);
        // With no service the script is only logged and dropped.
        if (service == null) {
            Logger.warn(LogModule.WEBVIEW, "No WebView for script: [%s]", script);
        } else {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    service.executeScript(script, null);
                }
            });
        }
    }
}
