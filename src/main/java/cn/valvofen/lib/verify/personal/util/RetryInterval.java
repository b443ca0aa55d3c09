/*
 * Gives the wait between polls for a verification result, in seconds, read from a shared constant.
 */
package cn.valvofen.lib.verify.personal.util;

import cn.valvofen.lib.verify.personal.constants.VerifyConstants;

/**
 * 认证结果查询的重试间隔
 */
public class RetryInterval {

    /**
     * @return 重试间隔, 单位秒
     */
    public static float getInterval() {
        return VerifyConstants.scale;
    }
}
