/*
 * Forwards each Application lifecycle callback to one AppLifecycleDispatcher, always after the
 * superclass call. Registered lifecycle nodes thus see base-context attach, create, configuration
 * changes, memory pressure and termination.
 */
package com.gardevik.appproduct.application;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import cn.talrolor.container.AppLifecycleDispatcher;

/**
 * 应用的Application
 *
 */
public class BSApplication extends Application {

    /**
     * 生命周期
     */
    private final AppLifecycleDispatcher container = new AppLifecycleDispatcher();

    /**
     * 附加上下文
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // init is called before the first dispatch in both attachBaseContext and onCreate. The
        // dispatcher is therefore bound to this Application before any node is called from either
        // callback.
        container.init(this);
        container.dispatchBaseContextAttached();
    }

    /**
     * 创建应用
     */
    @Override
    public void onCreate() {
        super.onCreate();
        container.init(this);
        container.dispatchCreate();
    }

    /**
     * 配置改变
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        container.dispatchConfigurationChanged(newConfig);
    }

    /**
     * 内存不足
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        container.dispatchLowMemory();
    }

    /**
     * 内存控制
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The trim level is passed through unchanged, so nodes can tell the memory-pressure levels
        // apart.
        container.dispatchTrimMemory(level);
    }

    /**
     * 应用终止
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        container.dispatchTerminate();
    }
}
