package cn.bingoogolapple.qrcode.core;

/**
 * Stand-in for BGAQRCode-Android's BarcodeType (the library is not served): which codes the scanner
 * looks for.
 */
public enum BarcodeType {
    ALL, ONLY_QR_CODE
}
