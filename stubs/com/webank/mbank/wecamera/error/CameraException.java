package com.webank.mbank.wecamera.error;

/**
 * Stand-in for WeBank's camera library (WeCamera): 1 no camera or open failed, 3 preview failed,
 * 11 parameters refused.
 */
public class CameraException extends RuntimeException {
    private final int code;

    public CameraException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int code() {
        return code;
    }

    public String message() {
        return getMessage();
    }
}
