package cn.valvofen.biz.transaction.channel;

/**
 * canContinue() is asked before every request, including each repeated poll.
 */
public interface ChannelListener {

    /** 获取当前状态是否可以继续 */
    boolean canContinue();
    
    /**
     * 获取uuid的流程结束回调
     * @param channelUuid 交易通道uuid
     * @param isSignatureTransaction 是否需要电子签名
     * @param error 如果有异常提示异常内容，没有异常则为空
     */
    void onGetChannelUuidCompleted(String channelUuid, boolean isSignatureTransaction, String error);
}
