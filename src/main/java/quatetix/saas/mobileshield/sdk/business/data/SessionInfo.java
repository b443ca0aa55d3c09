package quatetix.saas.mobileshield.sdk.business.data;

/**
 * 会话信息
 */
public class SessionInfo {

    /**
     * Every string field stays null until its setter is called. No setter checks its input.
     */
    private String token;
    private String signature;
    private String requestId;
    /**
     * Stays 0 until setStatus is called. The values it may take are not checked in this class.
     */
    private int status;

    /**
     * 返回令牌
     *
     * @return token
     */
    public String getToken() {
        return token;
    }

    /**
     * 设置会话的状态
     *
     * @param status 状态
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * 会话令牌
     *
     * @param token 会话令牌
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * 会话签名
     *
     * @return signature
     */
    public String getSignature() {
        return signature;
    }

    /**
     * 会话签名
     *
     * @param signature 会话签名
     */
    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * 会话状态
     *
     * @return status
     */
    public int getStatus() {
        return status;
    }

    /**
     * 设置请求ID
     *
     * @param requestId 请求ID
     */
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * 返回请求ID
     *
     * @return requestId
     */
    public String getRequestId() {
        return requestId;
    }
}
