/*
 * Parameter bean carrying a file hash and a pin, filled through setters.
 */
package cn.valvofen.biz.transaction.model;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;

/**
 * 按文件 hash 查询链上项目的 JS 参数
 */
@Keep
public class QueryProjectWithHashJSParameter {
    private String hash;
    private String pin;

    /**
     * True only when both hash and pin are non-empty. A null or empty value in either field fails
     * the check.
     */
    public boolean isValid() {
        return StringUtils.isNotEmpty(hash) && StringUtils.isNotEmpty(pin);
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
