/*
 * Performs a single GET or POST on a worker thread via HttpClientWrapper and hands the plain
 * response text to an Android Handler without parsing it. A reply with status "200" and a
 * non-empty body posts what 100 with that text; all other results post 102 with an empty string,
 * and exceptions are caught and reported the same way. The chained setters for handler, URL,
 * headers and body must be called before start().
 */
package quatetix.saas.mobileshield.sdk.network2;

import com.google.gson.Gson;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 类描述：PlainStatusThread
 */
public class PlainStatusThread extends Thread {

    private final HttpClientWrapper client;
    private final String method;

    private String url = "";
    private Handler handler = null;
    private Map<String, String> headers = new HashMap<>();
    private String body;

    public PlainStatusThread(Context context, String method, Class resultType) {
        this.method = method;
        this.client = new HttpClientWrapper(context);
    }

    // 通过 Handler 发送结果：100 成功，102 失败
    private void postResult(int i, Object res) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = i;
            msg.obj = res;
            handler.sendMessage(msg);
        }
    }

    public PlainStatusThread setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }

    public PlainStatusThread setUrl(String url) {
        this.url = url;
        return this;
    }

    public PlainStatusThread setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public PlainStatusThread setBody(String body) {
        this.body = body;
        return this;
    }

    @Override
    public void run() {
        try {
            String[] responseData = null;
            // Matching ignores case; an unknown method skips both calls and leads to 102.
            if ("get".equalsIgnoreCase(method)) {
                Map<String, String> headerMap = headers;
                if (headerMap != null && headerMap.size() > 0) {
                    // An empty or null header map leaves the client with no extra headers.
                    client.setHeaders(headers);
                }
                responseData = client.executeGet(url);
            }
            if ("post".equalsIgnoreCase(method)) {
                Map<String, String> headerMap = headers;
                if (headerMap != null && headerMap.size() > 0) {
                    client.setHeaders(headers);
                }
                responseData = client.executePost(url, body);
            }

            // Null, missing-certificate, non-2xx and unreadable-body outcomes all collapse into
            // 102 here.
            if (responseData == null || responseData[0] == null || responseData[1] == null || TextUtils.isEmpty(responseData[0]) || TextUtils.isEmpty(responseData[1])) {
                postResult(102, "");
            } else {
                String responseDataStr = responseData[0];
                String httpStatus = responseData[1];

                new Gson();
                // Only the exact string "200" counts as success; for example, "202" with a body
                // still posts 102.
                if ("200".equals(httpStatus)) {
                    postResult(100, responseDataStr);
                } else {
                    postResult(102, "");
                }
            }
        } catch (Exception e) {
            // Exceptions are printed, then reported as 102 with an empty string, so the handler
            // always gets a message when one is set.
            e.printStackTrace();
            postResult(102, "");
        }
    }

}
