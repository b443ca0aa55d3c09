/*
 * Hosts one web view fragment inside a frame layout, pointed at the message list page with a
 * notice title. On view setup it reuses a web fragment the child fragment manager still holds, or
 * adds a new one. reload asks that fragment to treat its page as appearing again.
 */
package com.gardevik.appproduct.frament;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.webview.core.fragment.WebViewFragment;

import com.gardevik.xzhyz.R;

import java.util.List;

public class H5MessageFrament extends BaseFragment implements View.OnClickListener {
    private FrameLayout containerLayout;
    WebViewFragment webFragment;


    @Override
    protected int getContentView() {
        return R.layout.app_fragment_h5_msg;
    }

    @Override
    protected void initView(View rootView) {
        containerLayout = rootView.findViewById(R.id.app_fragment_main_news_fl);
        // The title is concatenated into the query without encoding; the path goes through
        // DomainManager.getH5Url only when a new fragment has to be created.
        String titleTxt="/message/list?title="+"通知";

        // BaseFragment runs initView once per inflated root; a web fragment already held by the
        // child fragment manager is reused, otherwise one is added.
        Fragment restored = getChildFragmentManager().findFragmentByTag(WebViewFragment.class.getSimpleName());
        if (restored instanceof WebViewFragment) {
            webFragment = (WebViewFragment) restored;
            showFragment(webFragment);
        } else {
            webFragment = createWebFragment(DomainManager.getH5Url(titleTxt));
            addFragment(webFragment);
        }
    }

    @Override
    protected void initData() {

    }

    public void refresh() {
        reload();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Any exception from the web fragment is printed and swallowed, so callers of refresh or
     * reload never see it. Before initView has run, webFragment is null and nothing happens.
     */
    public void reload() {
        try {
            Log.d("消息刷新", "刷新");
            if (webFragment != null) {
                webFragment.notifyPageWillAppear();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        int i = v.getId();
    }

    private void addFragment(Fragment fragment) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        hideOtherFragments(fragmentTransaction, fragment);
        // Tagged with the class simple name, which equals the tag initView searches for because
        // the instance is exactly a WebViewFragment.
        fragmentTransaction.add(R.id.app_fragment_main_news_fl, fragment, fragment.getClass().getSimpleName());
        // commitAllowingStateLoss lets this commit run even after the host's state is saved, at
        // the cost of the change being lost if that saved state is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        hideOtherFragments(fragmentTransaction, fragment);
        fragmentTransaction.show(fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Hides every other child fragment in the same transaction, so once it commits only the target
     * remains visible.
     */
    private void hideOtherFragments(FragmentTransaction fragmentTransaction, Fragment targetFragment) {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != targetFragment) {
                    fragmentTransaction.hide(f);
                }
            }
        }
    }

    private WebViewFragment createWebFragment(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("hasBottomView", true);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


}
