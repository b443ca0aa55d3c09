/*
 * Mutable JSON bean kept by @Keep, with toTime as its single field.
 */
package cn.valvofen.lib.security.model.net;

import android.support.annotation.Keep;

import lombok.Getter;
import lombok.Setter;

/**
 * 用户已有的一张证书, toTime 为截止时间(毫秒)
 */
@Keep
@Getter
@Setter
public class UserCA {
    private long toTime;
}
