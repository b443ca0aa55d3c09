/*
 * Pairs a user id and uuid with a nested SignResult holding the file digest, an encrypted digest
 * marked Exclude, and an error message. The five-argument constructor builds the SignResult
 * itself, and the outer getFileDigest and getEncryptedFileDigest read through to it.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.annotation.Exclude;

@Keep
public class SignResultParameter {
    private String userId;
    private String uuid;
    private SignResult signResult;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Leaves signResult null, so call setSignResult before getFileDigest or
     * getEncryptedFileDigest; both dereference it and would throw NullPointerException.
     */
    public SignResultParameter() {
    }

    /**
     * The last three arguments go into a new SignResult in the same order: fileDigest,
     * encryptedFileDigest, errorMsg. All are Strings, so swapping them compiles and silently
     * stores the wrong values.
     */
    public SignResultParameter(String userId, String uuid, String fileDigest, String encryptedFileDigest, String errorMsg) {
        this.userId = userId;
        this.uuid = uuid;
        this.signResult = new SignResult(fileDigest, encryptedFileDigest, errorMsg);
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public SignResult getSignResult() {
        return signResult;
    }

    public void setSignResult(SignResult signResult) {
        this.signResult = signResult;
    }

    public String getFileDigest() {
        return signResult.getFileDigest();
    }

    public String getEncryptedFileDigest() {
        return signResult.getEncryptedFileDigest();
    }

    /**
     * Omits userId, so two parameters that differ only in user print the same.
     */
    @Override
    public String toString() {
        return "SignResultParameter{" +
                "uuid='" + uuid + '\'' +
                ", signResult=" + signResult +
                '}';
    }

    /**
     * Nested result holder whose no-argument constructor and setters let it be filled field by
     * field. errorMsg is reachable only through getSignResult, since the outer class has no
     * shortcut for it.
     */
    @Keep
    public static class SignResult {
        private String fileDigest;

        @Exclude
        private String encryptedFileDigest;
        private String errorMsg;

        public SignResult() {
        }

        public SignResult(String fileDigest, String encryptedFileDigest, String errorMsg) {
            this.fileDigest = fileDigest;
            this.encryptedFileDigest = encryptedFileDigest;
            this.errorMsg = errorMsg;
        }

        public String getFileDigest() {
            return fileDigest;
        }

        public void setFileDigest(String fileDigest) {
            this.fileDigest = fileDigest;
        }

        public String getEncryptedFileDigest() {
            return encryptedFileDigest;
        }

        public void setEncryptedFileDigest(String encryptedFileDigest) {
            this.encryptedFileDigest = encryptedFileDigest;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("SignResult{");
            sb.append("fileDigest='").append(fileDigest).append('\'');
            sb.append(", encryptedFileDigest='").append(encryptedFileDigest).append('\'');
            sb.append(", errorMsg='").append(errorMsg).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
