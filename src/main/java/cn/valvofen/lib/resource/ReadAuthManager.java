/*
 * Asks the server, through one shared instance, for a readable URL of a private file. It posts the
 * file name as JSON to a fixed API path and, inside the response handler, hands the parsed
 * accessUrl to the caller's callback. The URL is null when the reply is unsuccessful, carries a
 * non-zero code, fails to parse or lacks the field.
 */
package cn.valvofen.lib.resource;

import android.support.annotation.NonNull;

import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.valvofen.lib.resource.model.RequestReadAuthParameter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 获取私有资源管理类
 */
public class ReadAuthManager {

    private static final String READ_AUTH_PATH = "/resource/getPrivateAccessUrl";

    private static final ReadAuthManager INSTANCE = new ReadAuthManager();

    private HttpRequest request;

    private ReadAuthManager() {
    }

    public static ReadAuthManager getInstance() {
        return INSTANCE;
    }

    /**
     * 请求私有文件的读取地址
     *
     * @param name     文件名
     * @param callback 回调
     */
    public void requestReadAuth(final String name, final ReadAuthCallback callback) {
        Logger.info(LogModule.RESOURCE, "Start request read auth, fileName: [%s]", name);
        RequestReadAuthParameter parameter = new RequestReadAuthParameter(name);
        String body = JsonUtils.toJsonString(parameter);
        String url = DomainManager.getApiUrl(READ_AUTH_PATH);
        // Stored in a field, so a second call replaces the reference to any earlier request still
        // in flight.
        request = new HttpRequest.HttpRequestBuilder()
                .url(url)
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, body))
                .apiName("requestReadAuthApi")
                .parseResponse(true)
                .listener(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        boolean success = response.isSuccess();
                        String accessUrl = null;
                        // Both the transport success flag and a business code of 0 are required;
                        // e.g. a successful reply with code 1 leaves accessUrl null.
                        if (success && response.getCode() == 0L) {
                            try {
                                // A data payload that fails to parse is swallowed and ends like a
                                // missing URL.
                                JSONObject obj = JSON.parseObject(response.getData());
                                if (obj != null) {
                                    accessUrl = obj.getString("accessUrl");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // An empty string counts as failure for logging, but it is still passed on
                        // unchanged.
                        if (StringUtils.isNotEmpty(accessUrl)) {
                            Logger.info(LogModule.RESOURCE, "Request read auth success"
                                    + ", fileName: [%s], accessUrl: [%s]", name, accessUrl);
                        } else {
                            Logger.warn(LogModule.RESOURCE, "Request read auth failed"
                                    + ", fileName: [%s], accessUrl: [%s]", name, accessUrl);
                        }

                        // The callback runs on both outcomes, so callers must check accessUrl for
                        // null or empty themselves.
                        callback.onAccessUrl(name, accessUrl);
                    }
                })
                .build();
        request.execute();
    }
}
