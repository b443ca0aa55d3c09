package com.gardevik.appproduct.msg;

/**
 * 消息汇总事件: count 未读数, data 汇总(JSON: secretaryList, backlogList, approvalList, secretaryNum,
 * approvaNum, userRole, msgStatus), type 请求来源("1" 首页, "2" 消息列表刷新)
 */
public class MessageEvent {
    private final int count;
    private final String data;
    private final String type;

    public MessageEvent(int count, String data, String type) {
        this.count = count;
        this.data = data;
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public String getData() {
        return data;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "MessageEvent{count=" + count + ", type=" + type + ", data=" + data + "}";
    }
}
