/*
 * Builds the header map each request carries: user agent, platform fixed to android, app version
 * name and code, and device id. Every call makes a new HashMap, so a caller's additions never
 * reach other requests.
 */
package cn.talrolor.lib.util.param;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.UserSession;

/**
 * 每个请求都带的公共请求头.
 */
public class CommonParams {

    /**
     * @return 可继续添加的新 Map
     */
    public static Map<String, String> commonParams(Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("User-Agent", DomainManager.getUserAgent());
        params.put("platform", "android");
        params.put("versionName", DevicesUtils.getVersionName(context));
        params.put("versionCode", String.valueOf(DevicesUtils.getVersionCode(context)));
        params.put("deviceId", UserSession.getDeviceId());
        return params;
    }
}
