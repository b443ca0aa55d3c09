/*
 * Wires in the app update check. In the main process it registers the version and live JavaScript
 * interfaces for web views and initializes UpdateManager with the app icon and name. A
 * GotoMainPageEvent on the default EventBus sets a flag and, one second later, checks for updates
 * from the current activity against the version config file. While the flag is set, each started
 * activity repeats that check. The flag is cleared shortly after an activity is destroyed if the
 * activity stack is then empty, so a later launch waits for a new GotoMainPageEvent.
 */
package com.gardevik.appproduct.application;

import android.app.Activity;
import android.app.Application;

import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.util.activity.ActivityCallbacksAdapter;
import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.version.update.UpdateManager;

import com.gardevik.appproduct.jsinterface.LiveJSInterface;
import com.gardevik.appproduct.jsinterface.VersionJSInterface;
import com.gardevik.appproduct.model.GotoMainPageEvent;
import com.sankuai.waimai.router.annotation.RouterService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import quatetix.saas.R;

/**
 * 版本检测逻辑
 *
 */
@RouterService(interfaces = LifecycleNode.class)
public class VersionNode extends EmptyLifecycleNode {

    /**
     * 版本文件名
     */
    private static final String VERSION_CONFIG_NAME = "huijiaoyi/version.config";

    private boolean hasGotoMainPageEvent = false;

    public VersionNode() {
        // Registration happens in the constructor, not onCreate, so the instance receives
        // GotoMainPageEvent even in processes where onCreate returns early.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreate(Application application, String processName, boolean isMainProcess) {
        super.onCreate(application, processName, isMainProcess);
        if (!isMainProcess) {
            return;
        }
        Logger.info(LogModule.VERSION, "VersionNode begin initialization");
        long startTime = System.currentTimeMillis();
        WebViewRegistry.registerJsInterface("version", VersionJSInterface.class);
        WebViewRegistry.registerJsInterface("live", LiveJSInterface.class);
        String appName = application.getString(R.string.app_name);
        // The icon comes from com.gardevik.xzhyz.R while the name comes from quatetix.saas.R.
        UpdateManager.getInstance().init(application, com.gardevik.xzhyz.R.mipmap.app_icon, appName, null);
        long costTime = System.currentTimeMillis() - startTime;
        Logger.info(LogModule.VERSION, "VersionNode complete initialization, it takes [%s] MS", costTime);
    }

    @Subscribe
    public void onReceiveGotoMainPageEvent(GotoMainPageEvent event) {
        Logger.info(LogModule.VERSION, "Receive GotoMainPageEvent");
        hasGotoMainPageEvent = true;
        // The check runs 1000 ms later on the main handler and uses whichever activity is current
        // at that moment. With no current activity, it is skipped.
        AppContextHolder.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity topActivity = ActivityStack.getInstance().currentActivity();
                if (topActivity != null) {
                    UpdateManager.getInstance().checkUpdate(topActivity, VERSION_CONFIG_NAME, 0);
                }
            }
        }, 1000);
    }

    @Override
    public List<Application.ActivityLifecycleCallbacks> registerActivityLifecycleCallbacks() {
        List<Application.ActivityLifecycleCallbacks> list = new ArrayList<>();
        list.add(new VersionLifecycleCallbacks());
        return list;
    }

    private class VersionLifecycleCallbacks extends ActivityCallbacksAdapter {

        @Override
        public void onActivityStarted(Activity activity) {
            super.onActivityStarted(activity);
            // Once the flag is set, each start calls checkUpdate again. For example, opening two
            // more screens after the main page means two more checks after the delayed one.
            if (hasGotoMainPageEvent) {
                UpdateManager.getInstance().checkUpdate(activity, VERSION_CONFIG_NAME, 0);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            super.onActivityDestroyed(activity);
            // isEmpty is checked 100 ms after the destroy callback, not inside it. If the last
            // activity is gone by then, the flag resets and onActivityStarted stops checking.
            AppContextHolder.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ActivityStack.getInstance().isEmpty()) {
                        hasGotoMainPageEvent = false;
                    }
                }
            }, 100);
        }
    }
}
