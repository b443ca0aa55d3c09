/*
 * Singleton that sends analytics events to MobclickAgent, using the Application from
 * AppContextHolder as context, and logs each event before sending. Two methods send events named
 * by the caller, with or without an attribute map; two send fixed events with a label.
 */
package cn.talrolor.lib.umeng;

import android.content.Context;

import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

/**
 * 友盟统计: 页面中的点击、登录提示和标讯订阅都记为友盟事件
 */
public class UMengManager {
    /**
     * 登录提示的事件, 标签为提示所在的功能
     */
    private static final String EVENT_LOGIN = "login_success";
    /**
     * 标讯订阅点击的事件, 标签为点击所在的页面
     */
    private static final String EVENT_NEWS = "news_success";
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final UMengManager instance = new UMengManager();

    private UMengManager() {
    }

    public static UMengManager getInstance() {
        return instance;
    }

    private Context getContext() {
        // Read on each call, so an event sent before AppContextHolder.set gets a null context.
        return AppContextHolder.getContext();
    }

    /**
     * 带属性的事件
     *
     * @param eventId 事件id
     * @param map     事件属性
     */
    public void addClickTypeSuccessNumber(String eventId, Map<String, String> map) {
        Logger.info(LogModule.UMENG, "event: [%s], attributes: [%s]", eventId, map);
        MobclickAgent.onEvent(getContext(), eventId, map);
    }

    /**
     * 点击事件
     *
     * @param eventId 事件id
     */
    public void addClickSuccessNumber(String eventId) {
        Logger.info(LogModule.UMENG, "event: [%s]", eventId);
        MobclickAgent.onEvent(getContext(), eventId);
    }

    public void addLoginSuccessNumber(String label) {
        Logger.info(LogModule.UMENG, "event: [%s], label: [%s]", EVENT_LOGIN, label);
        MobclickAgent.onEvent(getContext(), EVENT_LOGIN, label);
    }

    public void addNewsSuccessNumber(String label) {
        Logger.info(LogModule.UMENG, "event: [%s], label: [%s]", EVENT_NEWS, label);
        MobclickAgent.onEvent(getContext(), EVENT_NEWS, label);
    }
}
