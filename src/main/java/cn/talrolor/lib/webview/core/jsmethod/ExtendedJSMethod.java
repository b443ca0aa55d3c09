package cn.talrolor.lib.webview.core.jsmethod;

import android.support.annotation.Keep;

import cn.talrolor.lib.webview.component.plugin.PluginComponent;

/**
 * 供扩展的插件: 树中没有调用它自己方法的代码或页面, 只有插件的默认行为
 */
@Keep
public class ExtendedJSMethod extends PluginComponent {
}
