package cn.talrolor.lib.webview.component;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import cn.talrolor.lib.widget.navigationbar.api.NavigationItem;

import java.util.List;

/**
 * WebView的宿主
 */

public interface WebViewHost {

    /**
     * 重新加载页面
     */
    void reload();

    /**
     * 执行JS脚本
     * @param script
     */
    void evaluateScript(String script);

    /**
     * 加载指定的网页地址
     * @param url 待加载的网页地址
     */
    void loadUrl(String url);

    /**
     * 在新的窗口中加载指定的网页地址
     * @param url 待加载的网页地址
     */
    void openUrlInNewWindow(String url);

    /**
     * 返回处理
     * @return true表示本次点击事件已处理，false表示未处理
     */
    boolean handleBack(boolean finish);

    /**
     * 设置历史链接
     * @param urls
     */
    void setHistoryUrls(List<String> urls);

    /**
     * 添加历史链接
     * @param urls
     */
    void addHistoryUrls(List<String> urls);

    /**
     * 释放当前WebView拥有的历史记录
     */
    void clearHistory();

    /**
     * 获得导航项列表
     * @return 导航项列表
     */
    List<NavigationItem> getNavigationItems();

    /**
     * 获得父容器
     * @return 父容器
     */
    ViewGroup getContainer();

    /**
     * 当前是否正在加载WebView
     * @return 正在加载返回true，否则false
     */
    boolean isLoading();

    /**
     * 显示加载进度
     */
    void showProgress();

    /**
     * 设置标题
     * @param title 标题名称
     */
    void setTitle(String title);

    /**
     * 隐藏加载进度
     */
    void hideProgress();

    /**
     * 显示错误占位视图
     */
    void showErrorView();

    /**
     * 隐藏错误占位视图
     */
    void hideErrorView();

    /**
     * 获得Activity
     * @return FragmentActivity
     */
    FragmentActivity getActivity();
}
