/*
 * Checked exception carrying a string error code, an optional message and an optional wrapped
 * exception; SocketRequest.execute throws it for network and server errors.
 */
package quatetix.saas.mobileshield.sdk.business.network;

/**
 * 业务逻辑异常定义
 */
public class BusinessException extends Exception {
    private final String errorCode;
    private String errorMessage;
    /**
     * Held in its own field instead of being passed to the Exception constructor, so getCause()
     * and getMessage() return null; read these values through the getters.
     */
    private Exception innerException;

    public BusinessException(String errorCode) {
        this.errorCode = errorCode;
    }

    public BusinessException(String errorCode, Exception innerException) {
        this.errorCode = errorCode;
        this.innerException = innerException;
    }

    public BusinessException(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public BusinessException(String errorCode, String errorMessage, Exception innerException) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.innerException = innerException;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Exception getInnerException() {
        return innerException;
    }
}
