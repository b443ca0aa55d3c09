/*
 * Holds just a uuid and a CA user id, set through the two-argument constructor or the setters with
 * no checks; it matches UploadCertParameter minus the user id and key fields.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

@Keep
public class UploadEncryptCertParameter {
    private String uuid;
    private String caUserId;

    public UploadEncryptCertParameter() {
    }

    public UploadEncryptCertParameter(String uuid, String caUserId) {
        this.uuid = uuid;
        this.caUserId = caUserId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getCaUserId() {
        return caUserId;
    }

    public void setCaUserId(String caUserId) {
        this.caUserId = caUserId;
    }

    @Override
    public String toString() {
        return "UploadEncryptCertParameter{" +
                "uuid='" + uuid + '\'' +
                ", caUserId='" + caUserId + '\'' +
                '}';
    }
}
