/*
 * Hosts one WebViewFragment in a FrameLayout built in code, and picks the status bar style from
 * the "url" intent extra before any content exists. onCreate either builds the container and
 * fragment right away or leaves that to a subclass, which must then call initContent itself. The
 * two abstract hooks decide this and whether the container starts visible. Key presses,
 * getCurrentUrl and activity results are all forwarded to the fragment reference held here, so
 * they do nothing until initData has set it.
 */
package cn.talrolor.lib.webview.core.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.webview.core.R;
import cn.talrolor.lib.webview.core.fragment.WebViewFragment;

import java.util.List;

public abstract class AbstractWebViewActivity extends FragmentActivity {
    private static final String IMMERSIVE_PARAM = "wv_immersive=true";
    private WebViewFragment webViewFragment;
    private boolean immersive = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //检测是否使用了沉浸式
        String url = getIntent().getStringExtra("url");
        // A missing url falls through to the default status bar instead of failing.
        if (url != null && url.contains(IMMERSIVE_PARAM)) {
            immersive = true;
            DevicesUtils.setImmersiveStatusBar(this);
            // Login-like pages, found by a case-sensitive substring test, get an extra adjustment
            // on top of the immersive bar.
            if (url.contains("certificateUse") || url.contains("login"))
                DevicesUtils.adjustImmersiveForLogin(this);
        } else
            DevicesUtils.setDefaultStatusBar(this);

        // When a subclass defers, neither the container nor the fragment exists until it calls
        // initContent, so the forwarding methods below see a null fragment until then.
        if (!isInitDeferred()) //直接初始化
            initContent(savedInstanceState);
    }

    /**
     * Order matters: the container with its id must be set as content before initData, because the
     * fragment transaction targets that id.
     */
    protected void initContent(Bundle savedInstanceState) {
        createContainerLayout();
        initData(savedInstanceState);
    }

    private void createContainerLayout() {
        enableHardwareAcceleration();

        configureSoftInput();

        //创建Fragment的容器
        FrameLayout fragmentContainer = new FrameLayout(this);
        // An INVISIBLE container still takes part in layout, so content can load behind it;
        // showFragmentContainer reveals it later.
        if (isContainerVisible())
            fragmentContainer.setVisibility(View.VISIBLE);
        else
            fragmentContainer.setVisibility(View.INVISIBLE);
        // A resource id lets the fragment manager and showFragmentContainer find a view that was
        // built in code.
        int containerId = R.id.lib_webview_component_activity_fragment_container;
        fragmentContainer.setId(containerId);
        setContentView(fragmentContainer);
    }

    protected void showFragmentContainer() {
        // Null when initContent has not run yet, and then nothing happens.
        View containerView = findViewById(R.id.lib_webview_component_activity_fragment_container);
        if (containerView != null)
            containerView.setVisibility(View.VISIBLE);
    }

    public void initData(Bundle savedInstanceState) {
        // On recreation the fragment manager re-adds the old fragment itself, so only its
        // reference is recovered; adding a new one here would put a second WebViewFragment in the
        // container.
        if (savedInstanceState != null) {
            restoreFragments();
        } else {
            addWebViewFragment();
        }
    }

    private void restoreFragments() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                // If several match, the last one in the manager's list wins; getFragments can
                // return null on older support libraries, hence the check above.
                if (fragment instanceof WebViewFragment) webViewFragment = (WebViewFragment) fragment;
            }
        }
    }

    private void addWebViewFragment() {
        // Guards against adding a second fragment if initData runs again on the same instance.
        if (webViewFragment == null) {
            webViewFragment = new WebViewFragment();
            // All intent extras, including "url", "type", "id" and "hasBottomView", become the
            // fragment's arguments.
            webViewFragment.setArguments(getIntent().getExtras());
            // commitAllowingStateLoss does not throw if the commit happens after the activity's
            // state was saved.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.lib_webview_component_activity_fragment_container, webViewFragment)
                    .commitAllowingStateLoss();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void enableHardwareAcceleration() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    private void configureSoftInput() {
        // The keyboard is hidden on entry, and the window resizes rather than pans when the
        // keyboard opens; the two flags are combined with a bitwise OR.
        int softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        getWindow().setSoftInputMode(softInputMode);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment's plugins get the first chance at each key; only when none consumes it does
        // default handling, such as Back finishing the activity, run.
        if (webViewFragment != null) {
            if (webViewFragment.dispatchKeyDown(keyCode, event))
                return true;
            else
                return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    public String getCurrentUrl() {
        if (webViewFragment != null)
            return webViewFragment.getCurrentUrl();
        // Null before the fragment has been created.
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Results are forwarded explicitly so the fragment's file chooser and web view service
        // receive them.
        super.onActivityResult(requestCode, resultCode, data);
        if (webViewFragment != null)
            webViewFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Read once while the container is built; false makes it start INVISIBLE.
     */
    protected abstract boolean isContainerVisible();

    /**
     * True means onCreate skips initContent, and the subclass must call it later.
     */
    protected abstract boolean isInitDeferred();
}
