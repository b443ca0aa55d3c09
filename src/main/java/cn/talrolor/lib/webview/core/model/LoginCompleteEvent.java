package cn.talrolor.lib.webview.core.model;

/**
 * H5登录完成(auth.loginComplete)
 */
public class LoginCompleteEvent {
}
