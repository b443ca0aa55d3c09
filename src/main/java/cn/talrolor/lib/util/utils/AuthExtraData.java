package cn.talrolor.lib.util.utils;

import android.support.annotation.Keep;

/**
 * 登录附加数据, 以 JSON 存于 UserSession.
 */
@Keep
public class AuthExtraData {
}
