/*
 * Base for the app's fragments. It inflates the subclass layout once, runs the initView, initData
 * and initListener hooks on that first inflation, and returns the same cached root on later view
 * creations. Clicks are debounced through one static timestamp shared by every subclass and
 * instance. The user getters read single fields from the session's JSON user info.
 */
package com.gardevik.appproduct.frament;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.talrolor.lib.util.utils.UserSession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    protected boolean isShowToUser = false;
    private View rootView;
    protected FragmentActivity mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hooks run only when the root is first inflated; later calls reuse the cached root
        // until onDestroy clears it, so initView is not repeated for a recreated view.
        if (rootView == null) {
            rootView = inflater.inflate(getContentView(), container, false);
            initView(rootView);
            initData();
            initListener();
            rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Consuming every touch that reaches the root keeps touches from passing
                    // through to views underneath it.
                    return true;
                }
            });

        } else {
            // A view can have only one parent, so the cached root is removed from its old
            // container before being returned to be attached again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    /**
     * Also records the click time whenever it returns false, so calling it counts as an accepted
     * click.
     */
    public boolean getIsExecute(){
        if(isFastDoubleClick()){
            return true;
        }else{
            return false;
        }
    }

    protected abstract int getContentView(); //每个子类都要实现的布局文件

    /**
     * 初始化布局
     */
    protected abstract void initView(View rootView);

    /**
     * 初始化数据
     */
    protected abstract void initData();


    protected void initListener() {
    }

    public View getStateViewRoot() {
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isShowToUser = isVisibleToUser;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a FragmentActivity; any other Context makes this cast throw
        // ClassCastException.
        mContext = (FragmentActivity) context;
    }

    //点击事件防抖动和防多重点击（防点击过快崩溃）

    @Override
    public void onClick(View v) {
        if (isFastDoubleClick()) {
            return;
        }
    }


    /**
     * Each user getter reparses the session JSON on every call. A null parse result or any
     * exception yields "" for the String getters and null for the Integer getters, as does a
     * missing key, so callers must null-check before unboxing.
     */
    public String getUserRealName() {
        try {
            JSONObject jsonObject = JSON.parseObject(UserSession.getUserInfo());
            if (jsonObject != null) {
                return jsonObject.getString("realName");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    public Integer getUserRoleType() {
        try {
            JSONObject jsonObject = JSON.parseObject(UserSession.getUserInfo());
            if (jsonObject != null) {
                return jsonObject.getInteger("roleType");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public Integer getUserRole() {
        try {
            JSONObject jsonObject = JSON.parseObject(UserSession.getUserInfo());
            if (jsonObject != null) {
                return jsonObject.getInteger("subType");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public String getUserCompanyName() {
        try {
            JSONObject jsonObject = JSON.parseObject(UserSession.getUserInfo());
            if (jsonObject != null) {
                return jsonObject.getString("companyName");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /* 两次点击按钮之间的点击间隔不能少于1200毫秒 */
    private static final int TIME = 1200;
    /**
     * Static, so an accepted click in any fragment blocks clicks in all the others for the whole
     * window.
     */
    private static long lastClickTime;

    public static boolean isFastDoubleClick() {
        long currentTime = System.currentTimeMillis();
        long timeD = currentTime - lastClickTime;
        // Example: the last accepted click is at 10,000 ms. A click at 10,500 gives a gap of 500
        // and is rejected without moving the timestamp. A click at 11,300 gives 1,300 and is
        // accepted and stored. A first call against 0, or a clock set backwards, falls outside
        // 1..1199 and is accepted.
        if (0 < timeD && timeD < TIME) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        rootView = null;
    }
}
