package cn.valvofen.biz.transaction.sign;

import cn.valvofen.biz.transaction.model.SignInfoResponse;

/**
 * 签名策略
 *
 * @see CaSigner
 * @see PuhuaSigner
 */
public interface SignStrategy {

    /**
     * 开始签名
     */
    void startSign(String pin, String uuid, SignInfoResponse response);

    /**
     * 结束签名，由调用方主动触发调用
     */
    void finishSign();

}
