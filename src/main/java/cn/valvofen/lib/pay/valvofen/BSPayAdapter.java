/*
 * Implements PayAdapter for one backend. It picks pay and query endpoints, parses server JSON into
 * order and payment parameters, and decides from a query response whether the payment succeeded.
 * Goods type (CA, stamp or back letter) selects the endpoints and the success rule. The pay
 * channel (Alipay, WeChat or browser) selects which parameter and result classes are built.
 * Back-letter orders carry their own host and thirdpart fields as extras, and parsePayParameter
 * copies these onto the payment parameter so that getQueryUrl and buildPayStatusParameter, which
 * see only that parameter, can still read them.
 */
package cn.valvofen.lib.pay.valvofen;

import android.util.Log;

import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.text.StringUtils;
import cn.valvofen.lib.pay.alipay.AliPayParameter;
import cn.valvofen.lib.pay.alipay.AliPayResult;
import cn.valvofen.lib.pay.api.PayAdapter;
import cn.valvofen.lib.pay.browser.BrowserPayParameter;
import cn.valvofen.lib.pay.browser.BrowserPayResult;
import cn.valvofen.lib.pay.model.OrderParam;
import cn.valvofen.lib.pay.model.PayParameter;
import cn.valvofen.lib.pay.model.PayQueryResult;
import cn.valvofen.lib.pay.model.PayStatusParameter;
import cn.valvofen.lib.pay.wechatpay.WeChatPayParameter;
import cn.valvofen.lib.pay.wechatpay.WeChatPayResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;

public class BSPayAdapter implements PayAdapter {
    /**
     * Paths for CA and stamp orders are resolved through DomainManager.getApiUrl, while the ELGS
     * paths are appended to the order's own tradingCenterHost.
     */
    private static final String CA_PAY_PATH = "/caorder/payOrder";
    private static final String CA_QUERY_PATH = "/caorder/queryOrderDetail";
    private static final String ORDER_PAY_PATH = "/order/payOrder";
    private static final String ELGS_PAY_PATH = "/elgs/payOrder";
    private static final String STAMP_RESULT_PATH = "/stamp/payResult";
    private static final String ELGS_QUERY_PATH = "/elgs/queryOrderDetail";

    @Override
    public String getPayUrl(OrderParam orderParam) {
        String payUrl = null;
        // Goods types other than the three constants leave the URL null.
        switch (orderParam.getGoodsType()) {
            case BSPayGoodsParameter.GOODS_TYPE_CA:
                payUrl = DomainManager.getApiUrl(CA_PAY_PATH);
                break;
            case BSPayGoodsParameter.GOODS_TYPE_STAMP:
                payUrl = DomainManager.getApiUrl(ORDER_PAY_PATH);
                break;
            case BSPayGoodsParameter.GOODS_TYPE_BACK_LETTER:
                // Set by parseGoodsParameter; a back-letter order built any other way must carry
                // this extra itself.
                String tradingCenterHost = (String) orderParam.getExtraParameter("tradingCenterHost");
                payUrl = StringUtils.concat(tradingCenterHost, ELGS_PAY_PATH);
                break;
        }
        return payUrl;
    }

    @Override
    public OrderParam parseGoodsParameter(String json) {
        try {
            // Any parse error, including empty or malformed JSON, is caught below and yields null.
            JSONObject jsonObject = JSON.parseObject(json);
            String orderId = jsonObject.getString("orderId");
            Integer payPlatform = jsonObject.getInteger("platform");
            // An order needs a non-empty orderId and a platform; otherwise the method falls
            // through to return null.
            if (StringUtils.isNotEmpty(orderId) && payPlatform != null) {
                // getIntValue returns 0 when goodsType is absent, so a missing type is treated as
                // CA.
                int goodsType = jsonObject.getIntValue("goodsType");
                BSPayGoodsParameter goodsParameter = new BSPayGoodsParameter(payPlatform, orderId, goodsType);
                switch (goodsType) {
                    case BSPayGoodsParameter.GOODS_TYPE_CA:
                    case BSPayGoodsParameter.GOODS_TYPE_STAMP:
                        break;
                    case BSPayGoodsParameter.GOODS_TYPE_BACK_LETTER:
                        // Back-letter orders also need a non-empty thirdpartId and
                        // tradingCenterHost. E.g.
                        // {"orderId":"A1","platform":1,"goodsType":2,"thirdpartId":"T9","tradingCenterHost":"h"}
                        // gives a parameter with all three extras, while an order without
                        // thirdpartId is rejected as a whole. A missing thirdpartType becomes 0.
                        int thirdpartType = jsonObject.getIntValue("thirdpartType");
                        String thirdpartId = jsonObject.getString("thirdpartId");
                        String tradingCenterHost = jsonObject.getString("tradingCenterHost");
                        if (StringUtils.isNotEmpty(thirdpartId) && StringUtils.isNotEmpty(tradingCenterHost)) {
                            goodsParameter.addExtraParameter("thirdpartType", thirdpartType);
                            goodsParameter.addExtraParameter("thirdpartId", thirdpartId);
                            goodsParameter.addExtraParameter("tradingCenterHost", tradingCenterHost);
                            break;
                        } else {
                            return null;
                        }
                    default:
                        break;
                }
                return goodsParameter;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public PayParameter parsePayParameter(OrderParam orderParam, String responseBody) {
        PayParameter payParameter = null;
        try {
            JSONObject jsonObject = JSON.parseObject(responseBody);
            JSONObject data = jsonObject.getJSONObject("data");
            if (data == null) {
                return null;
            }
            switch (orderParam.getPayPlatform()) {
                case ALIPAY:
                    String alipayParameter = data.getString("alipayResult");
                    if (StringUtils.isNotEmpty(alipayParameter)) {
                        // tradeNo and payId start empty; only the order string from alipayResult
                        // is kept.
                        payParameter = new AliPayParameter(orderParam.getOrderId(), orderParam.getGoodsType(), alipayParameter, "", "");
                    }
                    break;
                case WECHAT:
                    // fastjson maps the wechatPayResult object onto WeChatPayParameter; the order
                    // id and goods type are then taken from the order.
                    payParameter = data.getObject("wechatPayResult", WeChatPayParameter.class);
                    if (payParameter != null) {
                        ((WeChatPayParameter) payParameter).setOrderId(orderParam.getOrderId());
                        ((WeChatPayParameter) payParameter).setGoodsType(orderParam.getGoodsType());
                    }
                    break;
                case BROWSER:
                    alipayParameter = data.getString("alipayResult");
                    if (StringUtils.isNotEmpty(alipayParameter)) {
                        // The browser flow gets alipayResult URL-encoded and decodes it as UTF-8
                        // before storing it.
                        alipayParameter = URLDecoder.decode(alipayParameter, "UTF-8");
                        payParameter = new BrowserPayParameter(orderParam.getOrderId(), orderParam.getGoodsType(), alipayParameter);
                    }
                    break;
            }
            if (payParameter != null) {
                // Copies the order's extras so later calls that see only the payment parameter can
                // read tradingCenterHost, thirdpartType and thirdpartId.
                payParameter.addExtraParameters(orderParam.getExtraParameters());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when parsing fails, data is missing, the channel's field is empty or the channel is
        // none of the three.
        return payParameter;
    }

    @Override
    public String getQueryUrl(PayParameter payParameter) {
        String queryUrl = null;
        // Stamp orders are queried at the stamp result path, not at the order path used to pay;
        // unknown goods types give null.
        switch (payParameter.getGoodsType()) {
            case BSPayGoodsParameter.GOODS_TYPE_CA:
                queryUrl = DomainManager.getApiUrl(CA_QUERY_PATH);
                break;
            case BSPayGoodsParameter.GOODS_TYPE_STAMP:
                queryUrl = DomainManager.getApiUrl(STAMP_RESULT_PATH);
                break;
            case BSPayGoodsParameter.GOODS_TYPE_BACK_LETTER:
                // Present only if parsePayParameter copied the order's extras onto this parameter.
                String tradingCenterHost = (String) payParameter.getExtraParameter("tradingCenterHost");
                queryUrl = StringUtils.concat(tradingCenterHost, ELGS_QUERY_PATH);
                break;
        }
        return queryUrl;
    }

    @Override
    public PayQueryResult createPayResult(OrderParam orderParam) {
        PayQueryResult payResult = null;
        // Builds a result of the class matching the channel, with only order id and goods type
        // set; other channels give null.
        switch (orderParam.getPayPlatform()) {
            case ALIPAY:
                payResult = new AliPayResult(orderParam.getOrderId(), orderParam.getGoodsType());
                break;
            case WECHAT:
                payResult = new WeChatPayResult(orderParam.getOrderId(), orderParam.getGoodsType());
                break;
            case BROWSER:
                payResult = new BrowserPayResult(orderParam.getOrderId(), orderParam.getGoodsType());
                break;
        }
        return payResult;
    }

    @Override
    public PayStatusParameter buildPayStatusParameter(PayParameter payParameter, PayQueryResult payResult) {
        switch (payParameter.getGoodsType()) {
            case BSPayGoodsParameter.GOODS_TYPE_BACK_LETTER:
                // Both extras must be present: the (int) cast unboxes the stored Integer, so a
                // parameter built without the order's extras throws here.
                int thirdpartType = (int) payParameter.getExtraParameter("thirdpartType");
                String thirdpartId = (String) payParameter.getExtraParameter("thirdpartId");
                return new BSPayStatusParameter(payResult.getOrderId(), thirdpartType, thirdpartId);
            // CA, stamp and any other goods type fall through to a status parameter holding only
            // the order id, which is taken from the query result.
            case BSPayGoodsParameter.GOODS_TYPE_CA:

            case BSPayGoodsParameter.GOODS_TYPE_STAMP:

            default:
                return new BSPayStatusParameter(payResult.getOrderId());
        }

    }

    @Override
    public boolean isPaySuccess(PayParameter payParameter, String queryResult) {
        try {
            JSONObject jsonObject = JSON.parseObject(queryResult);
            if (jsonObject != null) {
                Log.d("返回支付结果", queryResult);
                JSONObject data = jsonObject.getJSONObject("data");
                if (data != null) {
                    // Each goods type has its own success rule inside data. E.g.
                    // {"data":{"orderStatus":15}} counts as success for a stamp order and
                    // {"data":{"success":true}} for a back-letter order. CA orders need
                    // data.status equal to 4, and other goods types never succeed here.
                    switch (payParameter.getGoodsType()) {
                        case BSPayGoodsParameter.GOODS_TYPE_CA: {
                            boolean success = jsonObject.getBooleanValue("success");
                            // getInteger returns null when status is missing; unboxing then
                            // throws, and the catch below reports failure.
                            int status = data.getInteger("status");
                            if (status == 4) {
                                return true;
                            }
                            break;
                        }
                        case BSPayGoodsParameter.GOODS_TYPE_STAMP: {
                            int status = data.getInteger("orderStatus");
                            if (status == 15) {
                                return true;
                            }
                            break;
                        }
                        case BSPayGoodsParameter.GOODS_TYPE_BACK_LETTER: {
                            boolean success = data.getBooleanValue("success");
                            if (success) {
                                return true;
                            }
                            break;
                        }
                    }
                } else if (jsonObject.getString("message").equals("支付成功")) {
                    // Without a data object, success depends only on the top-level message being
                    // 支付成功, e.g. {"message":"支付成功"}; a missing message throws and counts as
                    // failure.
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Malformed JSON, a null body and every unmatched rule all end here as not successful.
        return false;
    }
}
