/*
 * Delivers scan results from QRCodeScanActivity to the web page that asked for them. Each instance
 * registers on the default EventBus when its controller is created and unregisters on destroy. A
 * QRCodeEvent is handled only when its target id equals this plugin's event id. The code is
 * escaped before being placed inside a single-quoted JavaScript call.
 */
package cn.talrolor.lib.qrcode.bridge;

import android.net.Uri;

import cn.talrolor.lib.qrcode.model.QRCodeEvent;
import cn.talrolor.lib.webview.component.WebViewHost;
import cn.talrolor.lib.webview.component.plugin.PluginComponent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class QRCodeJSBridge extends PluginComponent {

    @Subscribe
    public void onQRCodeEventArrived(QRCodeEvent event) {
        if (event.getTargetId() == getEventId()) {
            executeScript("lib.appQRCode.onQRCodeScanCallback('%s');", escapeJsString(event.getQrCode()));
        }
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '<':
                case '>':
                case '%':
                case '&':
                case '\u2028':
                case '\u2029':
                    sb.append(String.format("\\u%04X", (int) c));
                    break;
                default:
                    if (c < 0x20 || c == 0x7F) {
                        sb.append(String.format("\\u%04X", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
    @Override
    public void onControllerCreate(WebViewHost host, Uri uri, long eventId) {
        super.onControllerCreate(host, uri, eventId);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onControllerDestroy() {
        super.onControllerDestroy();
        EventBus.getDefault().unregister(this);
    }
}
