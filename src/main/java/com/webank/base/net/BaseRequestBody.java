package com.webank.base.net;

/**
 * 请求体基类: 子类把要发送的字段写成 JSON.
 */
public abstract class BaseRequestBody {

    public abstract String toJson();
}
