package cn.talrolor.lib.qrcode.bridge;

import cn.talrolor.lib.webview.component.bridge.BaseJSBridge;

public class PhoneJSBridge extends BaseJSBridge {

    public void notifyAvatarChanged(boolean isSuccess, String commander) {
        executeScript("lib.phone.onChangeAvatarCallback(%s, '%s');", isSuccess,commander);
    }

}
