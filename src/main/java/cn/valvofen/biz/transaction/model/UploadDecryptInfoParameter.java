/*
 * Immutable request body for uploading decrypt info, holding a uuid, a user id and a list of
 * DecryptInfo entries, all set in the constructor and exposed through getters.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

import java.util.List;

/**
 * 上传解密信息的请求参数
 */
@Keep
public class UploadDecryptInfoParameter {
    private String uuid;
    private List<DecryptInfo> decryptInfos;
    private String userId;

    public UploadDecryptInfoParameter(String uuid, List<DecryptInfo> decryptInfos, String userId) {
        this.uuid = uuid;
        this.decryptInfos = decryptInfos;
        this.userId = userId;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Returns the same list reference given to the constructor, so later changes the caller makes
     * to that list show up here.
     */
    public List<DecryptInfo> getDecryptInfos() {
        return decryptInfos;
    }

    public String getUserId() {
        return userId;
    }
}
