/*
 * Plugin that calls the page's lib.phone.onChangeAvatarCallback with a success flag and a
 * single-quoted string.
 */
package cn.talrolor.lib.qrcode.bridge;

import cn.talrolor.lib.webview.component.plugin.PluginComponent;

public class PhoneJSBridge extends PluginComponent {

    public void notifyAvatarChanged(boolean isSuccess, String commander) {
        executeScript("lib.phone.onChangeAvatarCallback(%s, '%s');", isSuccess,commander);
    }

}
