/*
 * Keeps a single app-wide ResponseValidator in a static field, with a plain setter and getter.
 */
package cn.talrolor.lib.network.net;

import cn.talrolor.lib.network.net.request.ResponseValidator;

/**
 * 网络全局设置: the app-wide response validator.
 */
public class NetworkManager {

    /**
     * volatile, so a validator set on one thread is seen by requests running on other threads
     * without locking.
     */
    private static volatile ResponseValidator appValidator;

    public static void setResponseValidator(ResponseValidator validator) {
        appValidator = validator;
    }

    public static ResponseValidator getAppValidator() {
        return appValidator;
    }
}
