/*
 * Holds one batch of encrypted keys from the server, with status telling whether more batches
 * follow.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取加密信息的返回数据. status: 0 还有后续数据(或暂无数据, 继续轮询), 1 最后一批
 */
@Keep
public class EncryptInfoResponse {
    private int status;
    /**
     * Starts as an empty list; toString calls size() on it, so it must not be set to null.
     */
    private List<EncryptInfo> decryptInfos = new ArrayList<>();

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<EncryptInfo> getDecryptInfos() {
        return decryptInfos;
    }

    public void setDecryptInfos(List<EncryptInfo> decryptInfos) {
        this.decryptInfos = decryptInfos;
    }

    @Override
    public String toString() {
        return "EncryptInfoResponse{status=" + status + ", decryptInfos=" + decryptInfos.size() + '}';
    }
}
