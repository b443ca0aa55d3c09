/*
 * Sends the picture-selection result to the web page by running a script call with a success flag,
 * a message and a JSON string.
 */
package cn.valvofen.lib.photo.method;

import cn.talrolor.lib.webview.component.plugin.PluginComponent;

/**
 * 选择图片结果回调页面
 */
public class PhotoJSMethod extends PluginComponent {

    /**
     * The message and the resource JSON (empty on failure) reach the page as single-quoted string
     * literals, hence the escaping.
     */
    public void notifySelectPictureResult(boolean success, String message, String resultJson) {
        executeScript("lib.photo.onSelectPictureCallback(%s, '%s', '%s');", success, escapeJsString(message),
                escapeJsString(resultJson));
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Quotes and backslashes get a backslash in front, so it's becomes it\'s and cannot
            // close the single-quoted literal early.
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
