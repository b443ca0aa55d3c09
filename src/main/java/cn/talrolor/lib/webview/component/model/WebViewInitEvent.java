package cn.talrolor.lib.webview.component.model;

/**
 * X5内核初始化已开始(WebViewInitService发出)
 */
public class WebViewInitEvent {
}
