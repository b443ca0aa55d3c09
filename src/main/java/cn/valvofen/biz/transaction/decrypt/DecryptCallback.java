package cn.valvofen.biz.transaction.decrypt;

import cn.valvofen.biz.transaction.model.EncryptInfo;

import java.util.List;

/**
 * DecryptManager keeps only a weak reference to the implementer, so the caller must hold it. At
 * most one completion method is called per manager.
 */
public interface DecryptCallback {

    /**
     * 是否已取消.
     */
    boolean isCanceled();

    /**
     * 操作完成.
     *
     * @param succeeded    成功标记
     * @param errorMsg     错误信息
     * @param successCount 成功解密数
     * @param failCount    失败解密数
     */
    void onDecryptDataCompleted(boolean succeeded, String errorMsg, int successCount, int failCount);

    /**
     * 获取加密信息完成
     *
     * @param succeeded       成功标记
     * @param errorMsg        错误信息
     * @param qrCode          二维码内容
     * @param uuid            uuid
     * @param encryptInfos    加密信息列表
     * @param encryptResponse 获取加密信息的原始响应内容
     *
     */
    void onGetDecryptContentCompleted(boolean succeeded, String errorMsg, String qrCode,
                                      String uuid, List<EncryptInfo> encryptInfos, String encryptResponse);
}
