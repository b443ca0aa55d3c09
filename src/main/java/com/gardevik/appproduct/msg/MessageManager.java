/*
 * Singleton that requests the current user's message summary and passes the result on. The unread
 * total goes to the launcher badge, and the whole summary is posted on EventBus as a MessageEvent,
 * which HomeActivity uses for its tab badge. The request runs asynchronously. A failed or
 * malformed response is only logged, so no event is posted in that case.
 */
package com.gardevik.appproduct.msg;

import android.support.annotation.NonNull;

import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.utils.UserSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gardevik.appproduct.constant.AppConstant;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;

/**
 * 消息汇总: 查询未读消息, 更新桌面角标, 发出MessageEvent
 */
public class MessageManager {
    private static final MessageManager INSTANCE = new MessageManager();

    public static MessageManager getInstance() {
        return INSTANCE;
    }

    private MessageManager() {
    }

    /**
     * @param type 请求来源, 原样放入MessageEvent ("1" 首页, "2" 消息列表刷新)
     */
    public void requestUnReadMsgCount(final String type) {
        // The body is the JSON object {"userId": ...}, filled from the session.
        Map<String, Object> params = new HashMap<>();
        params.put("userId", UserSession.getUserId());
        new HttpRequest.HttpRequestBuilder()
                .url(DomainManager.getApiUrl(AppConstant.MESSAGE_SUMMARY_PATH))
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, JsonUtils.toJsonString(params)))
                .tag("getNotificationSummary")
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        // The base callback runs first, before this handler parses the body.
                        super.onResponse(request, response);
                        try {
                            JSONObject result = JSON.parseObject(response.getBody());
                            // A body that parses to null leaves data null, so it goes to the
                            // failure branch.
                            JSONObject data = result == null ? null : result.getJSONObject("data");
                            if (!response.isSuccess() || data == null) {
                                Logger.info(LogModule.HOME, "消息汇总失败: [%s]", response.getBody());
                                return;
                            }
                            // fastjson's getIntValue yields 0 for a missing key, so secretaryNum 3
                            // and approvaNum 2 give 5, and a missing approvaNum gives 3.
                            int count = data.getIntValue("secretaryNum") + data.getIntValue("approvaNum");
                            ShortcutBadger.applyCount(AppContextHolder.getContext(), count);
                            // The summary is serialised back to a string, and the request type
                            // passes through unchanged so subscribers can tell the source apart.
                            EventBus.getDefault().post(new MessageEvent(count, data.toJSONString(), type));
                        } catch (Exception e) {
                            Logger.info(LogModule.HOME, "消息汇总报错");
                        }
                    }
                }).build().execute();
    }
}
