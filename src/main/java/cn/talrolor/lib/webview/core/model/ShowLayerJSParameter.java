/*
 * Parameters for showing a mask layer: a colour string, an opacity and whether the layer can be
 * cancelled, each with a plain accessor; @Keep keeps the member names through code shrinking.
 */
package cn.talrolor.lib.webview.core.model;

import android.support.annotation.Keep;

import cn.talrolor.lib.util.text.StringUtils;

/**
 * Show Layer 方法参数
 */
@Keep
public class ShowLayerJSParameter {
    /**
     * 遮罩层颜色
     */
    private String rgb;

    /**
     * 不透明度
     */
    private float alpha;

    /**
     * 是否可取消
     */
    private boolean cancelable;

    /**
     * Validity depends only on rgb being non-empty by StringUtils; alpha and cancelable are never
     * checked, so an alpha of 0 with rgb set still passes.
     */
    public boolean isValid() {
        return !StringUtils.isEmpty(rgb);
    }

    public String getRgb() {
        return rgb;
    }

    public void setRgb(String rgb) {
        this.rgb = rgb;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    @Override
    public String toString() {
        return new StringBuffer("ShowLayerJSParameter{")
            .append("rgb='").append(rgb).append('\'')
            .append(", alpha=").append(alpha)
            .append(", cancelable=").append(cancelable)
            .append('}')
            .toString();
    }
}
