/*
 * Carries the new token value, which is fixed at construction and has no setter.
 */
package cn.talrolor.lib.webview.core.model;

/**
 * 登录凭证(token)已更新
 */
public class UpdateTokenEvent {
    private final String token;

    public UpdateTokenEvent(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
