/*
 * Shows the splash layout, then after SPLASH_TIME milliseconds (1500, so 1.5 s) on the main
 * handler starts HomeActivity, posts GotoMainPageEvent and finishes. onDestroy removes the pending
 * runnable, so leaving early does not open the home page later.
 */
package com.gardevik.appproduct.splash;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cn.talrolor.lib.util.context.AppContextHolder;

import com.gardevik.appproduct.main.HomeActivity;
import com.gardevik.appproduct.model.GotoMainPageEvent;
import com.gardevik.xzhyz.R;

import org.greenrobot.eventbus.EventBus;

/**
 * 开屏页: 显示片刻后进入首页
 */
public class NativeSplashActivity extends AppCompatActivity {
    /**
     * 开屏显示时长
     */
    private static final long SPLASH_TIME = 1500;

    /**
     * Kept in a field so that onDestroy can remove this exact instance.
     */
    private final Runnable gotoMain = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(NativeSplashActivity.this, HomeActivity.class));
            EventBus.getDefault().post(new GotoMainPageEvent());
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        AppContextHolder.getMainHandler().postDelayed(gotoMain, SPLASH_TIME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppContextHolder.getMainHandler().removeCallbacks(gotoMain);
    }
}
