/*
 * Serializable data holder handed to FaceResultListener when a run ends. Fields are set one by one
 * through setters, so unset strings stay null and success defaults to false. A result with only
 * orderNo and error set, like the one the guide page builds on cancel, therefore reads as a
 * failure.
 */
package com.webank.facelight.result;

import java.io.Serializable;

/**
 * 刷脸结果: 成功时带服务端签名、活体分与相似度、最佳照片(Base64), 失败时带 error.
 */
public class FaceVerifyResult implements Serializable {
    private boolean success;
    private String orderNo;
    private String sign;
    private String liveRate;
    private String similarity;
    private String userImageString;
    private FaceError error;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getLiveRate() {
        return liveRate;
    }

    public void setLiveRate(String liveRate) {
        this.liveRate = liveRate;
    }

    public String getSimilarity() {
        return similarity;
    }

    public void setSimilarity(String similarity) {
        this.similarity = similarity;
    }

    public String getUserImageString() {
        return userImageString;
    }

    public void setUserImageString(String userImageString) {
        this.userImageString = userImageString;
    }

    public FaceError getError() {
        return error;
    }

    public void setError(FaceError error) {
        this.error = error;
    }

    @Override
    public String toString() {
        // Prints every field except userImageString, so the Base64 photo never appears in the
        // output. The nested error prints through FaceError.toString.
        return "FaceVerifyResult{success=" + success + ", orderNo='" + orderNo + "', sign='" + sign + "', liveRate='"
                + liveRate + "', similarity='" + similarity + "', error=" + error + "}";
    }
}
