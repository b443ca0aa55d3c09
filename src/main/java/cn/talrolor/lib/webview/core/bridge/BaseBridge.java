package cn.talrolor.lib.webview.core.bridge;

import android.support.annotation.Keep;

import cn.talrolor.lib.webview.component.bridge.interceptor.BridgeComponent;

/**
 * 基础Bridge: 树中没有要它改写的地址或样式, 只有Bridge的默认行为(不拦截)
 */
@Keep
public class BaseBridge extends BridgeComponent {
}
