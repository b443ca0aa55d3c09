/*
 * Parses the logged-in user's info as JSON and, if that gives an object, shows a CA dialog over
 * the current activity; otherwise it shows a toast. The user's choice, the user's changeJoinUnit
 * and realName fields, and the source argument pick a relative H5 path. DomainManager turns that
 * path into a full URL, which the web view launcher opens.
 */
package com.gardevik.appproduct.util;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.Keep;

import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.dialog.CaCenterDialog;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.talrolor.lib.webview.component.WebViewRegistry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

@Keep
public class ShowCaDialog {

    /**
     * Eager singleton; the private constructor keeps getInstance as the only way to reach it.
     */
    private static final ShowCaDialog INSTANCE = new ShowCaDialog();

    private ShowCaDialog() {}

    public static ShowCaDialog getInstance() {
        return INSTANCE;
    }

    /**
     * source must be non-null, since each branch calls source.equals; "web" adds from=calist, and
     * any other value uses the authentication variant.
     */
    public void showCaCenterDialog(String source) {
        JSONObject user = JSON.parseObject(UserSession.getUserInfo());
        if (user != null) {
            Integer subType = user.getInteger("subType");
            String companyName = user.getString("companyName");
            String realName = user.getString("realName");
            Integer changeJoinUnit = user.getInteger("changeJoinUnit");
            // Captured once, so pages open from this activity even if the dialog is answered
            // later.
            final Activity currentActivity = ActivityStack.getInstance().currentActivity();

            new CaCenterDialog(currentActivity, "", "", new CaCenterDialog.CaCenterListener() {
                @Override
                public void onResult(Dialog dialog, boolean select) {
                    // select true leads to a unit flow; false leads to a personal flow.
                    if (select) {
                        String url= "";
                        // Only exactly 0 opens the change-or-join page; null or any other value
                        // goes to authentication, e.g. changeJoinUnit 1 with source "app" opens
                        // /authentication?wv_immersive=true&origin=CA.
                        if (changeJoinUnit != null && changeJoinUnit == 0) {
                            if(source.equals("web")){
                                url = "/certificateDeal/select?type=caDealSelect&isUnit=true&from=calist";//换或加入单位
                            }else{
                                url = "/certificateDeal/select?type=caDealSelect&isUnit=true&from=authentication";//换或加入单位
                            }
                            WebViewRegistry.getLauncher().open(currentActivity, DomainManager.getH5Url(url));
                        } else {
                            if(source.equals("web")){
                                url = "/authentication?wv_immersive=true&origin=CA&from=calist";//申请或创建单位
                            }else {
                                url = "/authentication?wv_immersive=true&origin=CA";//申请或创建单位
                            }
                            WebViewRegistry.getLauncher().open(currentActivity, DomainManager.getH5Url(url));
                        }
                    } else {
                        // With an empty or null realName nothing opens, but the dialog is still
                        // dismissed.
                        if (realName != null&&!StringUtils.isEmpty(realName)) {
                            String url = "";
                            if(source.equals("web")){
                                url = "/certificateDeal/select?type=caDealSelect&isUnit=false&from=calist";//个人CA
                            }else {
                                url = "/certificateDeal/select?type=caDealSelect&isUnit=false&from=authentication";//个人CA
                            }
                            WebViewRegistry.getLauncher().open(currentActivity, DomainManager.getH5Url(url));
                        }
                    }
                    // Runs on every branch, so the dialog always closes after a choice.
                    dialog.dismiss();
                }
            }).show();
        } else {
            ToastUtils.show(AppContextHolder.get(), "获取用户信息失败", false);
        }
    }
}
