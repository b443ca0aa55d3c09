/*
 * Plain holder for decrypted project info: the signed original text with its signature value and
 * certificate, two timestamps, project name, file hash, reason and user name. userSignatureString
 * decodes to JSON in one of the two nested shapes. CancelChainRecordUserSignatureString extends
 * AddChainRecordUserSignatureString, so code reading hash, userName and the timestamp can treat
 * both shapes the same way. No field is checked here, and absent values stay null or 0.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

/**
 * 链上项目信息解密后的内容
 */
@Keep
public class CiphertextBody {
    /** Base64(用户签名原文 JSON), 见两个内部类 */
    private String userSignatureString;
    /**
     * The signature value and certificate go with the original text in userSignatureString.
     */
    private String userSignatureValue;
    private String userSignatureCert;
    /**
     * Kept apart from userSignatureTimestamp: one field is for the chain side and the other for
     * the user's signature.
     */
    private long chainTimestamp;
    private String projectName;
    private String fileHash;
    /**
     * Matches the reason carried by the cancel form of the signed original text.
     */
    private String reason;
    private long userSignatureTimestamp;
    private String userName;

    public String getUserSignatureString() {
        return userSignatureString;
    }

    public void setUserSignatureString(String userSignatureString) {
        this.userSignatureString = userSignatureString;
    }

    public String getUserSignatureValue() {
        return userSignatureValue;
    }

    public void setUserSignatureValue(String userSignatureValue) {
        this.userSignatureValue = userSignatureValue;
    }

    public String getUserSignatureCert() {
        return userSignatureCert;
    }

    public void setUserSignatureCert(String userSignatureCert) {
        this.userSignatureCert = userSignatureCert;
    }

    public long getChainTimestamp() {
        return chainTimestamp;
    }

    public void setChainTimestamp(long chainTimestamp) {
        this.chainTimestamp = chainTimestamp;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public long getUserSignatureTimestamp() {
        return userSignatureTimestamp;
    }

    public void setUserSignatureTimestamp(long userSignatureTimestamp) {
        this.userSignatureTimestamp = userSignatureTimestamp;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * 上链(待开标)时用户签名的原文
     */
    @Keep
    public static class AddChainRecordUserSignatureString {
        private String hash;
        private String userName;
        /**
         * Named userSignitureTimestamp here, unlike userSignatureTimestamp in the outer class;
         * each set of accessors follows its own field's name.
         */
        private long userSignitureTimestamp;

        public String getHash() {
            return hash;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public long getUserSignitureTimestamp() {
            return userSignitureTimestamp;
        }

        public void setUserSignitureTimestamp(long userSignitureTimestamp) {
            this.userSignitureTimestamp = userSignitureTimestamp;
        }
    }

    /**
     * 撤销时用户签名的原文, 多一个撤销理由
     */
    @Keep
    public static class CancelChainRecordUserSignatureString extends AddChainRecordUserSignatureString {
        /**
         * The only field that sets the cancel form apart from the add form.
         */
        private String reason;

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }
    }
}
