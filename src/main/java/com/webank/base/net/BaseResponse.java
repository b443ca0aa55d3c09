package com.webank.base.net;

import java.io.Serializable;

/**
 * 服务端应答: code 为 "0" 表示成功, result 为业务数据. 登录应答另带 csrfToken.
 */
public class BaseResponse<T> implements Serializable {
    public String code;
    public String msg;
    public T result;
    public String csrfToken;
}
