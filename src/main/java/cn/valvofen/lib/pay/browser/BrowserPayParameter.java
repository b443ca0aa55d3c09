/*
 * Pay parameter for the browser channel: order id, goods type and page URL are fixed at
 * construction, and a separate mutable map holds extra parameters. It has no pay id or trade
 * number, so both of those getters return null, and its channel is always BROWSER.
 */
package cn.valvofen.lib.pay.browser;

import cn.valvofen.lib.pay.model.PayChannel;
import cn.valvofen.lib.pay.model.PayParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * 浏览器支付参数: 支付页面的地址
 */
public class BrowserPayParameter implements PayParameter {
    private final String orderId;
    private final int goodsType;
    private final String url;
    /**
     * Starts empty. addExtraParameters merges entries into it, and a later value replaces an
     * earlier one under the same key.
     */
    private final Map<String, Object> extraParameters = new HashMap<>();

    public BrowserPayParameter(String orderId, int goodsType, String url) {
        this.orderId = orderId;
        this.goodsType = goodsType;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String getPayId() {
        return null;
    }

    @Override
    public String getTradeNo() {
        return null;
    }

    @Override
    public String getOrderId() {
        return orderId;
    }

    @Override
    public int getGoodsType() {
        return goodsType;
    }

    @Override
    public void addExtraParameters(Map<String, Object> extraParameters) {
        // putAll copies the entries in; a null map argument throws NullPointerException.
        this.extraParameters.putAll(extraParameters);
    }

    @Override
    public Object getExtraParameter(String key) {
        return extraParameters.get(key);
    }

    @Override
    public PayChannel getPayPlatform() {
        return PayChannel.BROWSER;
    }

    @Override
    public String toString() {
        // Extra parameters are left out of the logged string.
        return "BrowserPayParameter{orderId='" + orderId + "', goodsType=" + goodsType + ", url='" + url + "'}";
    }
}
