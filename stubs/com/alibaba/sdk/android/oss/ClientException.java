// Stand-in for the Aliyun OSS Android SDK (not served): a failure on this side (no connection, unreadable file).
package com.alibaba.sdk.android.oss;

public class ClientException extends Exception {

    public ClientException(Throwable cause) {
        super(cause);
    }
}
