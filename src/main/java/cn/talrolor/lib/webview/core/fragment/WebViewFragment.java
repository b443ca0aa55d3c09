/*
 * Owns one web view service instance plus the navigation bar, loading view and error view, and is
 * the host the web layer calls back into. onActivityCreated creates the model, builds the views,
 * configures the service, then lets the service's URI interceptors rewrite the start URI and style
 * the header before the page loads. Lifecycle calls are passed on to the service, and its teardown
 * runs with a delay after the views are removed. Several host callbacks close activities found
 * through ActivityStack, matching on the "type" or "id" intent extras or on class names listed in
 * the registry.
 */
package cn.talrolor.lib.webview.core.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.dialog.LoginCenterDialog;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.webview.component.WebViewHost;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.webview.component.bridge.interceptor.BridgeComponent;
import cn.talrolor.lib.webview.component.bridge.interceptor.UriInterceptor;
import cn.talrolor.lib.webview.component.filechooser.DefaultFileChooser;
import cn.talrolor.lib.webview.component.jsinterface.JSCallback;
import cn.talrolor.lib.webview.component.model.WebViewModel;
import cn.talrolor.lib.webview.component.plugin.PluginComponent;
import cn.talrolor.lib.webview.component.service.WebViewService;
import cn.talrolor.lib.webview.component.video.VideoContainerFactory;
import cn.talrolor.lib.webview.core.R;
import cn.talrolor.lib.webview.core.WebViewTbs;
import cn.talrolor.lib.webview.core.activity.AbstractWebViewActivity;
import cn.talrolor.lib.widget.errorview.ErrorView;
import cn.talrolor.lib.widget.loading.LoadingView;
import cn.talrolor.lib.widget.navigationbar.NavigationUtils;
import cn.talrolor.lib.widget.navigationbar.style.NavigationBarStyle;
import cn.talrolor.lib.widget.navigationbar.api.NavigationBar;
import cn.talrolor.lib.widget.navigationbar.api.NavigationItem;
import cn.talrolor.lib.widget.navigationbar.api.NavigationBarConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WebViewFragment extends Fragment implements WebViewHost {
    private WebViewService webView;
    private WebViewModel model;
    private ViewGroup webViewParent;
    private NavigationBar headerView;
    private LoadingView loadingView;
    private ErrorView errorView;

    /**
     * Nanosecond timestamp fixed at construction and handed to the service on create; it is only
     * meaningful as a relative value, not as wall-clock time.
     */
    private final long createTime = System.nanoTime();
    /**
     * Created together with the fragment so it can be handed to the service in configWebView and
     * fed results in onActivityResult.
     */
    private final DefaultFileChooser fileChooser = new DefaultFileChooser(this);
    /**
     * Weak references keep this list from holding navigation bars alive; getNavigationItems skips
     * cleared ones.
     */
    private List<WeakReference<NavigationItem>> weakNavigationBars = new ArrayList<>();
    private LoginCenterDialog loginDialog;
    /**
     * Remembers the last URI the service reports, which getCurrentUrl prefers over the model's
     * URI.
     */
    private final LastUrlInterceptor urlInterceptor = new LastUrlInterceptor();

    public long getCreateTime() {
        return createTime;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so layout_* attributes on the layout's root are not applied
        // here.
        return inflater.inflate(R.layout.lib_webview_component_fragment, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The model must exist before initComponents because initWebView reads its URI; this
        // callback runs after onCreateView, so getView() already returns the inflated layout.
        model = new WebViewModel(this);
        initComponents();
        // Loading comes last, so the service is configured and the interceptors are registered
        // before the first URL.
        loadInitialUrl();
    }

    private void initComponents() {
        // The web view must exist before configWebView runs, and the header must exist before
        // applyNavigationStyle styles it during loading.
        initWebView();
        initHeader();
        initErrorView();
        initLoadingView();
        configWebView();
    }

    private void initWebView() {
        webView = WebViewTbs.getTbsService();
        // The service creates its view against this fragment's context, and the view is added to
        // fill the parent.
        View webViewInstance = webView.newWebView(getContext());
        webViewParent = (ViewGroup) getView()
                .findViewById(R.id.lib_webview_component_fragment_webview_parent);
        webViewParent.addView(webViewInstance, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Gives the new web view focus so that key input goes to it.
        webViewInstance.requestFocus();
        Uri uri = model.getUri();
        model.setUri(uri);
    }

    //页面显示时候同步
    public void notifyPageWillAppear() {
        // The script's result is ignored by the empty callback.
        webView.executeScript("lib.page.onPageWillAppear();", new JSCallback() {
            @Override
            public void onResult(String result) {
            }
        });
    }

    private void initHeader() {
        NavigationBarConfig viewFactory = WebViewRegistry.getNavigationBar();
        if (viewFactory == null) {
            // A missing registration fails with an exception during onActivityCreated instead of a
            // later null dereference.
            throw new IllegalArgumentException("viewFactory can not null");
        }
        headerView = viewFactory.createNavigationBar(getActivity());
        FrameLayout headerContainer = (FrameLayout) getView()
                .findViewById(R.id.lib_webview_component_fragment_header);
        // Added with full width and zero height.
        headerContainer.addView(headerView.getView(), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                0));
        // Kept as a weak reference for getNavigationItems.
        weakNavigationBars.add(new WeakReference<NavigationItem>(headerView));
    }

    private void initErrorView() {
        errorView = (ErrorView) getView().findViewById(R.id.lib_webview_component_fragment_errorview);
        // Tapping the error view reloads the page through the service.
        errorView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null)
                    webView.reload();
            }
        });
    }

    private void initLoadingView() {
        loadingView = (LoadingView) getView()
                .findViewById(R.id.lib_webview_component_fragment_loading);
        // An exact landscape request gets a smaller loader, 40 by 34 dp with a 16 dp bottom
        // margin, each converted to pixels for the screen density; sensor-based landscape values
        // take the other branch.
        if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            loadingView.setSize(DevicesUtils.dip2px(AppContextHolder.getContext(), 40F), DevicesUtils.dip2px(AppContextHolder.getContext(), 34F));
            loadingView.setBottomMargin(DevicesUtils.dip2px(AppContextHolder.getContext(), 16F));
        } else {
            // isLoading returns the "hasBottomView" argument, so the 60 dp bottom margin applies
            // only when that flag is false or absent.
            if (!isLoading()) {
                loadingView.setBottomMargin(DevicesUtils.dip2px(AppContextHolder.getContext(), 60F));
            }
        }
    }

    private void applyNavigationStyle() {
        // No null check on the registry's navigation bar here, because initHeader has already
        // thrown if it was null.
        NavigationBarStyle defaultStyle = WebViewRegistry.getNavigationBar().getNavigationBarConfig();
        if (defaultStyle == null) {
            throw new IllegalArgumentException("defaultStyle can not null");
        }
        // Interceptors receive the copy rather than the registered default style.
        NavigationBarStyle customStyle = defaultStyle.copy();

        Uri transformedUri = model.getUri();
        // Interceptors run in the service's order, each seeing the URI left by the one before, and
        // a null return keeps the current URI. For example, if the first returns null and the
        // second returns a rewritten URI, the model ends up with the second one's result.
        for (BridgeComponent plugin : webView.getUriInterceptors()) {
            Uri newUri = plugin.intercept(transformedUri, customStyle);
            if (newUri != null)
                transformedUri = newUri;
        }
        // The rewritten URI replaces the model's, so the next line loads it and getCurrentUrl
        // falls back to it.
        model.setUri(transformedUri);
        NavigationUtils.applyStyle(getActivity(), headerView, customStyle);
    }

    private void loadInitialUrl() {
        // The service is told about this controller with the original URI before the interceptors
        // run; the rewritten URI is the one loaded.
        webView.onControllerCreate(this, model.getUri(), createTime);
        applyNavigationStyle();
        webView.loadUrl(model.getUri().toString());
    }

    private void configWebView() {
        webView.config(WebViewRegistry.getConfig());
        webView.setFileChooser(fileChooser);
        webView.setVideoContainerFactory(new VideoContainerFactory() {
            @Override
            public ViewGroup createContainer() {
                // Full-screen video goes into the activity's decor view so it covers the whole
                // window, not just the fragment.
                return (ViewGroup) getActivity().getWindow().getDecorView();
            }
        });
        // Registers the tracker that getCurrentUrl reads.
        webView.addUriInterceptor(urlInterceptor);
    }

    public String getCurrentUrl() {
        String currentUrl = urlInterceptor.getLastUrl();
        // Until the service reports a change the tracker holds null, so the model's URI is
        // returned.
        if (StringUtils.isNotEmpty(currentUrl)) {
            return currentUrl;
        }
        return model.getUri().toString();
    }

    public boolean dispatchKeyDown(int keyCode, KeyEvent event) {
        // The first plugin that returns true consumes the key and ends the loop, so later plugins
        // never see it.
        for (PluginComponent jsMethod : webView.getJSMethods()) {
            if (jsMethod.onKeyDown(keyCode, event))
                return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forwarded after super so the service follows the fragment's start and stop.
        webView.onControllerStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        webView.onControllerStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the web view right away so it is not left inside the destroyed view hierarchy.
        webViewParent.removeAllViews();
        weakNavigationBars.clear();

        // The service's destroy runs 1.5 seconds later on the main thread, and the posted runnable
        // keeps this fragment reachable until then.
        AppContextHolder.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.onControllerDestroy();
            }
        }, 1500L);
    }

    @Override
    public void loadUrl(String url) {
        // The URL becomes the error view's text and the error view is shown; nothing is loaded.
        if (errorView != null) {
            errorView.setText(url);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void reload() {
        if (errorView != null) {
            // Only hides the error view.
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void clearHistory() {
        if (loadingView != null) {
            // Shows the loading view; hideProgress hides it again as INVISIBLE, so it keeps its
            // layout space.
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (loadingView != null) {
            loadingView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean isLoading() {

        // Reports the "hasBottomView" extra carried in the arguments; false when the arguments or
        // the key are missing.
        Bundle arguments = getArguments();
        if (arguments != null) {

            return arguments.getBoolean("hasBottomView", false);
        }
        return false;
    }

    @Override
    public ViewGroup getContainer() {
        // The parent that holds the web view; null before initWebView runs.
        return webViewParent;
    }

    @Override
    public boolean handleBack(boolean isReloadPage) {

        // With no attached activity nothing is finished, and returning false leaves the back
        // action to the caller.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            String url = activity.getIntent().getStringExtra("url");
            // Pages launched with a url containing "login" close with no enter animation and a
            // top-in exit animation; others keep the activity's own finish behavior, such as the
            // right-push in DefaultWebViewActivity.
            if (url != null && url.contains("login")) {
                activity.finish();
                getActivity().overridePendingTransition(0, R.anim.anim_top_in);
            } else {
                activity.finish();
            }
            // True tells the caller the back action was handled.
            return true;
        }
        return false;
    }

    @Override
    public void setHistoryUrls(List<String> histories) {

        // Finishes every web view activity on the stack whose "type" extra is in the list,
        // possibly including this fragment's own. For example, ["a","b"] finishes activities typed
        // "a" or "b" and keeps those with no type.
        List<AbstractWebViewActivity> webViewActivities = ActivityStack.getInstance()
                .findActivitiesAssignable(AbstractWebViewActivity.class);
        for (AbstractWebViewActivity webViewActivity : webViewActivities) {
            String url = webViewActivity.getIntent().getStringExtra("url");
            String type = webViewActivity.getIntent().getStringExtra("type");
            if (type != null && histories.contains(type)) {

                Logger.info(LogModule.WEBVIEW, "Pop Activity, type: [%s], url: [%s]", type, url);
                webViewActivity.finish();
            }
        }
    }

    @Override
    public void addHistoryUrls(List<String> histories) {

        // Same rule as setHistoryUrls, but matching on the "id" extra.
        List<AbstractWebViewActivity> webViewActivities = ActivityStack.getInstance()
                .findActivitiesAssignable(AbstractWebViewActivity.class);

        for (AbstractWebViewActivity webViewActivity : webViewActivities) {
            String url = webViewActivity.getIntent().getStringExtra("url");
            String id = webViewActivity.getIntent().getStringExtra("id");
            if (id != null && histories.contains(id)) {

                Logger.info(LogModule.WEBVIEW, "Pop Activity, id: [%s], url: [%s]", id, url);
                webViewActivity.finish();
            }
        }
    }

    @Override
    public void openUrlInNewWindow(String type) {

        // Leaves out the current activity, then finishes every other web view activity whose
        // "type" equals the argument; activities without a type are skipped.
        List<AbstractWebViewActivity> webViewActivities = ActivityStack.getInstance().findActivitiesAssignable(AbstractWebViewActivity.class);
        Activity currentActivity = ActivityStack.getInstance().currentActivity();
        webViewActivities.remove(currentActivity);
        for (AbstractWebViewActivity webViewActivity : webViewActivities) {
            String url = webViewActivity.getIntent().getStringExtra("url");
            String typeNow = webViewActivity.getIntent().getStringExtra("type");
            if (typeNow == null) {
                continue;
            }
            if (typeNow != null && type.equals(typeNow)) {

                Logger.info(LogModule.WEBVIEW, "Pop Activity, id: [%s], url: [%s]", typeNow, url);

                webViewActivity.finish();
            }
        }
    }

    @Override
    public void setTitle(String id) {

        // Finishes every activity on the stack, of any class, except those whose "id" extra equals
        // the argument; activities without an id are always finished. For example, id "x" keeps
        // only the activities launched with id "x".
        List<Activity> allActivities = ActivityStack.getInstance().getAllActivities();
        for (Activity allActivity : allActivities) {
            String url = allActivity.getIntent().getStringExtra("url");
            String idNow = allActivity.getIntent().getStringExtra("id");
            if (idNow != null) {
                if (idNow != null && idNow.equals(id)) {
                    continue;
                }
            }
            Logger.info(LogModule.WEBVIEW, "Pop Activity, id: [%s], url: [%s]", idNow, url);
            allActivity.finish();
        }
    }

    @Override
    public void evaluateScript(String type) {
        // Same rule as setTitle, keyed on the "type" extra.
        List<Activity> allActivities = ActivityStack.getInstance().getAllActivities();
        for (Activity allActivity : allActivities) {
            String url = allActivity.getIntent().getStringExtra("url");
            String typeNow = allActivity.getIntent().getStringExtra("type");
            if (typeNow != null) {
                if (typeNow != null && typeNow.equals(type)) {
                    continue;
                }
            }
            Logger.info(LogModule.WEBVIEW, "Pop Activity, type: [%s], url: [%s]", typeNow, url);
            allActivity.finish();
        }
    }

    @Override
    public void showProgress() {
        try {
            // Walks the activity list from its last element backward, finishing each activity
            // whose class name is not in the registry's list, and stops at the first listed one.
            // For example, [Home, A, B] with only Home listed finishes B, then A, and keeps Home.
            // Exceptions are printed and swallowed.
            List<String> historyUrl = WebViewRegistry.getHistoryUrls();
            List<Activity> allActivities = ActivityStack.getInstance().getAllActivities();
            for (int i = allActivities.size() - 1; i >= 0; i--) {
                Activity activity = allActivities.get(i);
                if (!historyUrl.contains(activity.getClass().getName())) {
                    activity.finish();
                    continue;
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hideErrorView() {
        // Same walk as showProgress but without the try, so an exception here reaches the caller.
        List<String> historyUrl = WebViewRegistry.getHistoryUrls();
        List<Activity> allActivities = ActivityStack.getInstance().getAllActivities();
        for (int i = allActivities.size() - 1; i >= 0; i--) {
            Activity activity = allActivities.get(i);
            if (!historyUrl.contains(activity.getClass().getName())) {
                activity.finish();
                continue;
            }
            break;
        }
    }

    @Override
    public void showErrorView() {
        try {
            List<String> historyUrl = WebViewRegistry.getHistoryUrls();
            List<Activity> allActivities = ActivityStack.getInstance().getAllActivities();
            // Same walk again; on reaching a listed class it starts a new instance of the bottom
            // activity's class with "type" set to "mine". If no listed class is found, nothing is
            // started.
            for (int i = allActivities.size() - 1; i >= 0; i--) {
                Activity activity = allActivities.get(i);
                if (!historyUrl.contains(activity.getClass().getName())) {
                    activity.finish();
                    continue;
                }
                Activity activityBottom = ActivityStack.getInstance().bottomActivity();
                Intent intent = new Intent(activityBottom, activityBottom.getClass());
                intent.putExtra("type", "mine");
                startActivity(intent);
                break;
            }
        } catch (Exception e) {
            Logger.info(LogModule.WEBVIEW, "Pop Activity, 关闭全部出错");
            // On any failure, falls back to starting the bottom activity's class with "type" set
            // to "home"; an exception inside this fallback is not caught.
            Activity activityBottom = ActivityStack.getInstance().bottomActivity();
            Intent intent = new Intent(activityBottom, activityBottom.getClass());
            intent.putExtra("type", "home");
            startActivity(intent);
        }
    }

    @Override
    public List<NavigationItem> getNavigationItems() {
        // Returns a fresh list of the bars still alive; the weak list itself is not pruned.
        List<NavigationItem> navigationItems = new ArrayList<>();
        for (WeakReference<NavigationItem> weakReference : weakNavigationBars) {
            if (weakReference != null) {
                NavigationItem navigationItem = weakReference.get();
                if (navigationItem != null)
                    navigationItems.add(navigationItem);
            }
        }
        return navigationItems;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The file chooser gets each result first, then the service; both see every result,
        // whatever its request code.
        fileChooser.onActivityResult(requestCode, resultCode, data);
        webView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only logs the new configuration's layout direction; no views are rebuilt here.
        Logger.info(LogModule.WEBVIEW, "横竖屏切换[%s]", newConfig.getLayoutDirection());
    }

    /**
     * Interceptor that also remembers the last URI the service reports; being static, it holds no
     * reference to the fragment.
     */
    private static class LastUrlInterceptor extends UriInterceptor {
        private String lastUrl;

        public String getLastUrl() {
            return lastUrl;
        }

        @Override
        public void onUriChanged(WebViewService webView, Uri uri) {
            super.onUriChanged(webView, uri);
            // Overwritten on every change, so it always holds the latest reported URI.
            lastUrl = uri.toString();
        }
    }

}
