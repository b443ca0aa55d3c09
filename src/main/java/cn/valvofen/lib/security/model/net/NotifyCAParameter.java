/*
 * Describes a notice to the CA system for one order: the order ID plus a list of certificate
 * entries. Each entry holds a signing certificate, encryption certificate, encryption private key,
 * algorithm and key length. The two encryption fields are marked Sensitive and masked in the
 * entry's toString. The outer toString prints the list through each entry's own toString, so the
 * masking holds there too.
 */
package cn.valvofen.lib.security.model.net;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.annotation.Sensitive;

import java.util.List;

/**
 * 通知CA参数
 */
@Keep
public class NotifyCAParameter {
    /**
     * 订单ID
     */
    private String orderId;
    /**
     * 证书
     */
    private List<BSCertInfo> certInfos;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * Returns the stored list reference itself, the same one given to setCertInfos, so changes
     * through it show up in this parameter.
     */
    public List<BSCertInfo> getCertInfos() {
        return certInfos;
    }

    public void setCertInfos(List<BSCertInfo> certInfos) {
        this.certInfos = certInfos;
    }

    @Override
    public String toString() {
        return "CreateCAParameter{" +
                "orderId='" + orderId + '\'' +
                ", certInfos=" + certInfos +
                '}';
    }

    /**
     * One certificate entry; algorithmType is stored as an EnumCertAlgorithm but its getter hands
     * out the enum's int value.
     */
    @Keep
    public static class BSCertInfo {
        /**
         * 签名证书
         */
        private String signCert;
        /**
         * 加密证书
         */
        @Sensitive
        private String encCert;
        /**
         * 加密私钥
         */
        @Sensitive
        private String encPrivate;
        /**
         * 证书算法
         */
        private EnumCertAlgorithm algorithmType;
        /**
         * 算法长度
         */
        private Integer algorithmLength;

        public String getSignCert() {
            return signCert;
        }

        public void setSignCert(String signCert) {
            this.signCert = signCert;
        }

        public String getEncCert() {
            return encCert;
        }

        public void setEncCert(String encCert) {
            this.encCert = encCert;
        }

        public String getEncPrivate() {
            return encPrivate;
        }

        public void setEncPrivate(String encPrivate) {
            this.encPrivate = encPrivate;
        }

        /**
         * Converts through getValue, so anything reading via this getter sees an int rather than
         * the enum. It throws NullPointerException if setAlgorithmType was never called or was
         * given null.
         */
        public int getAlgorithmType() {
            return algorithmType.getValue();
        }

        public void setAlgorithmType(EnumCertAlgorithm algorithmType) {
            this.algorithmType = algorithmType;
        }

        public Integer getAlgorithmLength() {
            return algorithmLength;
        }

        public void setAlgorithmLength(Integer algorithmLength) {
            this.algorithmLength = algorithmLength;
        }

        @Override
        public String toString() {
            // encCert and encPrivate print as *** when set and as null when unset, so a log shows
            // whether they are present without their content. signCert, algorithm and length print
            // as they are.
            return "BSCertInfo{" +
                    "signCert='" + signCert + '\'' +
                    ", encCert='" + (encCert == null ? null : "***") + '\'' +
                    ", encPrivate='" + (encPrivate == null ? null : "***") + '\'' +
                    ", algorithmType=" + algorithmType +
                    ", algorithmLength=" + algorithmLength +
                    '}';
        }
    }
}
