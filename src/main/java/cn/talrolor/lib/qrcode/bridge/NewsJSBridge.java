package cn.talrolor.lib.qrcode.bridge;

import cn.talrolor.lib.webview.component.bridge.BaseJSBridge;

public class NewsJSBridge extends BaseJSBridge {
    public void notifyWriteComplete(boolean isSuccess, String merchantId) {
        executeScript("lib.news.onWriteComplete(%s, '%s','%s');", isSuccess,merchantId);
    }
}
