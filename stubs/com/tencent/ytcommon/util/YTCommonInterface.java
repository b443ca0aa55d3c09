package com.tencent.ytcommon.util;

import android.content.Context;

/**
 * Stand-in for Tencent YouTu's common library (libYTCommon, not served). The licence check always
 * refuses: no licence can be checked here, and the check stays in force.
 */
public class YTCommonInterface {

    public static final int LICENCE_REFUSED = -1;

    public static int initAuth(Context context, String licence, int mode) {
        return LICENCE_REFUSED;
    }
}
