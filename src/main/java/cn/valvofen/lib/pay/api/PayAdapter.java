package cn.valvofen.lib.pay.api;

import cn.valvofen.lib.pay.model.OrderParam;
import cn.valvofen.lib.pay.model.PayParameter;
import cn.valvofen.lib.pay.model.PayQueryResult;
import cn.valvofen.lib.pay.model.PayStatusParameter;

/**
 * 支付
 */
public interface PayAdapter {
    /**
     * 获取支付的地址
     */
    String getPayUrl(OrderParam orderParam);

    /**
     * 获取支付结果查询的地址
     */
    String getQueryUrl(PayParameter payParameter);

    /**
     * 解析商品参数
     */
    OrderParam parseGoodsParameter(String requestBody);

    /**
     * 从订单生成支付参数
     */
    PayParameter parsePayParameter(OrderParam orderParam, String responseBody);

    /**
     * 构建查询参数
     */
    PayStatusParameter buildPayStatusParameter(PayParameter payParameter, PayQueryResult payResult);

    /**
     * 创建支付查询结果
     */
    PayQueryResult createPayResult(OrderParam orderParam);

    /**
     * 判断是否支付成功
     */
    boolean isPaySuccess(PayParameter payParameter, String queryResult);
}
