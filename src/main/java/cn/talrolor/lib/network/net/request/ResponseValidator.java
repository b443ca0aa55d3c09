package cn.talrolor.lib.network.net.request;

import android.support.annotation.NonNull;

import cn.talrolor.lib.network.net.http.HttpResponse;

import java.util.Map;

/**
 * 响应校验器, run on every answer before it reaches the caller (see NetworkManager).
 */
public interface ResponseValidator {

    HttpResponse mock(@NonNull HttpRequest request, @NonNull Map<String, Object> sharedObjects);

    /**
     * May start work of its own (such as a token refresh); a status other than Success stops the
     * validators after it.
     */
    HttpResponse validate(@NonNull HttpRequest request, @NonNull HttpResponse response);
}
