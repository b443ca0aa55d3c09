/*
 * Receives the string result of a script run through WebViewService.executeScript.
 */
package cn.talrolor.lib.webview.component.jsinterface;

/**
 * JS脚本执行结果回调
 */
public interface JSCallback {

    void onResult(String result);
}
