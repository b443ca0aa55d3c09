package com.webank.mbank.http;

/**
 * 旧接口名: 与 HttpCall.HttpCallback 同一回调.
 */
public interface RequestCallback<T> extends HttpCall.HttpCallback<T> {
}
