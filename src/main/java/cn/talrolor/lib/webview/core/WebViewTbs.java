/*
 * Looks up the WebViewService that the router has registered under the fixed key and returns what
 * Router.getService gives back.
 */
package cn.talrolor.lib.webview.core;

import cn.talrolor.lib.webview.component.service.WebViewService;

import com.sankuai.waimai.router.Router;

public class WebViewTbs {

    private static final String TBS_KEY = "WEBVIEW_TBS";

    public static WebViewService getTbsService() {
        return Router.getService(WebViewService.class, TBS_KEY);
    }

}
