/*
 * Represents a polled signing result: status tells the caller to keep polling, stop on error or
 * finish, and the other fields carry the file digest and a payload for the CA or PUHUA sign type.
 * hasSignData only tests whether either payload exists, while isSignDataValid checks the digest
 * and then only the payload that matches the type.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.annotation.Exclude;
import cn.talrolor.lib.util.text.StringUtils;

@Keep
public class SignInfoResponse {

    /**
     * 继续轮询
     */
    public static final int STATUS_CONTINUE_POOLING = 0;

    /**
     * 异常
     */
    public static final int STATUS_ERROR = -1;

    /**
     * 完成
     */
    public static final int STATUS_COMPLETE = 1;

    private int status;
    @Exclude
    private EnumSignType signType;
    @Exclude
    private String fileDigest;
    @Exclude
    private BSSignInfo bsSignInfo;
    @Exclude
    private PuhuaSignatureInfo puhuaInfo;

    /**
     * 检查是否有签名数据
     */
    public boolean hasSignData() {
        return bsSignInfo != null || puhuaInfo != null;
    }

    /**
     * 检查签名数据的合法性
     */
    public boolean isSignDataValid() {
        // The digest is checked first, so an empty digest fails even when a valid payload is
        // present.
        if (StringUtils.isEmpty(fileDigest)) {
            return false;
        }

        // Example: a response with no sign type set and only puhuaInfo filled resolves to CA here,
        // finds bsSignInfo null and returns false. Any type other than CA or PUHUA passes on the
        // digest alone.
        switch (getSignType()) {
            case CA:
                if (bsSignInfo == null || !bsSignInfo.isValid()) {
                    return false;
                }
                break;
            case PUHUA:
                if (puhuaInfo == null || !puhuaInfo.isValid()) {
                    return false;
                }
                break;
            default:
                break;
        }

        return true;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public EnumSignType getSignType() {
        // Defaults lazily to CA and stores it, so an unset type or a null from fromValue reads as
        // CA; toString reads the field directly and can still show null before this getter runs.
        if(signType == null) {
            signType = EnumSignType.CA;
        }
        return signType;
    }

    public void setSignType(int signType) {
        this.signType = EnumSignType.fromValue(signType);
    }

    public String getFileDigest() {
        return fileDigest;
    }

    public void setFileDigest(String fileDigest) {
        this.fileDigest = fileDigest;
    }

    public BSSignInfo getBsSignInfo() {
        return bsSignInfo;
    }

    public void setBsSignInfo(BSSignInfo bsSignInfo) {
        this.bsSignInfo = bsSignInfo;
    }

    public PuhuaSignatureInfo getPuhuaInfo() {
        return puhuaInfo;
    }

    public void setPuhuaInfo(PuhuaSignatureInfo puhuaInfo) {
        this.puhuaInfo = puhuaInfo;
    }

    @Override
    public String toString() {
        return "SignInfoResponse{" +
                "status=" + status +
                ", signType=" + signType +
                ", fileDigest='" + fileDigest + '\'' +
                ", bsSignInfo=" + bsSignInfo +
                ", puhuaInfo=" + puhuaInfo +
                '}';
    }
}
