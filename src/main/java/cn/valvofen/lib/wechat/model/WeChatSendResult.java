/*
 * Three outcomes of a request to WeChat, each with a Chinese description returned by getDesc.
 */
package cn.valvofen.lib.wechat.model;

/**
 * 向微信发出请求的结果
 */
public enum WeChatSendResult {
    SEND_SUCCESS("发送成功"),
    NOT_INSTALLED("微信未安装"),
    SEND_FAILED("发送失败");

    private final String desc;

    WeChatSendResult(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
