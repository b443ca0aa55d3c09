package com.umeng.socialize.bean;

/**
 * Stand-in for Umeng share's platforms (Umeng is not served).
 */
public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, ALIPAY
}
