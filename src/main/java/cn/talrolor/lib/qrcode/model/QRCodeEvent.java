/*
 * Immutable pair of the id of the page that opened the scan and the scanned text, both set once in
 * the constructor.
 */
package cn.talrolor.lib.qrcode.model;

/**
 * 扫码结束事件: 由扫一扫页面发出, QRCodeJSBridge按targetId回调打开扫一扫的页面
 */
public class QRCodeEvent {
    private final long targetId;
    private final String qrCode;

    public QRCodeEvent(long targetId, String qrCode) {
        this.targetId = targetId;
        this.qrCode = qrCode;
    }

    public long getTargetId() {
        return targetId;
    }

    public String getQrCode() {
        return qrCode;
    }
}
