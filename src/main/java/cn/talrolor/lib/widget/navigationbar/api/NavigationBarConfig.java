/*
 * Lets a provider supply both a default bar style and a bar instance built for a given context.
 */
package cn.talrolor.lib.widget.navigationbar.api;

import android.content.Context;

import cn.talrolor.lib.widget.navigationbar.style.NavigationBarStyle;

/**
 * 导航栏的提供者: 创建导航栏, 并给出默认样式
 */
public interface NavigationBarConfig {

    NavigationBarStyle getNavigationBarConfig();

    NavigationBar createNavigationBar(Context context);
}
