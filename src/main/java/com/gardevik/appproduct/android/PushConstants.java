package com.gardevik.appproduct.android;

/**
 * 推送常量
 *
 */
public final class PushConstants {
    /**
     * 权限常量
     */
    public static final class Permissions {
        /**
         * MI推送权限
         */
        public static final String PUSH_RECEIVE_PERMISSION = AppConstants.APP_PACKAGE + ".permission.MIPUSH_RECEIVE";
    }
}
