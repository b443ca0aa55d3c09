/*
 * Lets a web page open the live-room screen through a JavaScript bridge method. The JSON argument
 * is parsed into a goLivePageJSParameter. If the bean passes isValid, its fields go as Intent
 * extras to LiveActivity, started from the activity on top of ActivityStack. Otherwise a toast is
 * shown on that same activity.
 */
package com.gardevik.appproduct.jsinterface;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.talrolor.lib.webview.component.jsinterface.SimpleJSInterface;

import com.gardevik.appproduct.activity.LiveActivity;
import com.gardevik.appproduct.model.bean.goLivePageJSParameter;

@Keep
public class LiveJSInterface extends SimpleJSInterface {

    @JavascriptInterface
    public void goLiveRoom(final String json) {
        Logger.info(LogModule.HOME, "打开直播json: [%s]", json);
        // Bridge calls arrive on a WebView background thread, so the parse and launch are handed
        // to the inherited execute as a Runnable.
        execute(new Runnable() {
            @Override
            public void run() {
                goLivePageJSParameter goLivePageJSParameter = JsonUtils.parseObject(json, goLivePageJSParameter.class);
                // The top activity is fetched before validation because both branches need it: one
                // as the Intent context and launcher, the other as the toast context.
                Activity currentActivity = ActivityStack.getInstance().currentActivity();
                // A null parse result and a bean that fails isValid both take the toast branch, so
                // no partial Intent is ever started.
                if (goLivePageJSParameter!=null&&goLivePageJSParameter.isValid()){
                    Intent intent = new Intent(currentActivity, LiveActivity.class);
                    intent.putExtra("path",goLivePageJSParameter.getPath());
                    intent.putExtra("title",goLivePageJSParameter.getTitle());
                    // The extra key is "bidSectionCode", not the getter's name, so LiveActivity
                    // must read it under that key.
                    intent.putExtra("bidSectionCode",goLivePageJSParameter.getBidCode());
                    intent.putExtra("telephone",goLivePageJSParameter.getTelephone());
                    currentActivity.startActivity(intent);
                }else {
                    ToastUtils.showToast(currentActivity, "参数不合法", false);
                }
            }
        });
    }
}
