/*
 * Drives a payment from order creation to result confirmation through one shared instance.
 * startPay posts the order id to the adapter's pay URL, parses the response into pay parameters
 * and hands them to a channel processor. startPayByParameter instead posts a caller-supplied JSON
 * body to a fixed order endpoint and builds AliPay parameters itself. The processor reports back
 * through onPayResult, which either queries the result directly or first checks the trade status.
 * The activity, listener, order, parameters and querying/resultReceived flags are fields shared by
 * all these calls, so a new payment overwrites the previous one's state.
 */
package cn.valvofen.lib.pay;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.Log;

import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.network.net.request.RequestListener;
import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.network.net.http.RetryCondition;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.CreatePayEvent;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.valvofen.lib.pay.alipay.AliPayParameter;
import cn.valvofen.lib.pay.api.PayCallback;
import cn.valvofen.lib.pay.api.PayCompleteListener;
import cn.valvofen.lib.pay.api.PayProcessor;
import cn.valvofen.lib.pay.config.PayConfigFetcher;
import cn.valvofen.lib.pay.model.OrderParam;
import cn.valvofen.lib.pay.model.PayChannel;
import cn.valvofen.lib.pay.model.PayConfig;
import cn.valvofen.lib.pay.model.PayParameter;
import cn.valvofen.lib.pay.model.PayQueryResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 负责处理支付相关逻辑
 */
public class PayManager implements RequestListener, PayCallback {
    /**
     * Eagerly created singleton; every caller shares the fields below, so state from one payment
     * is replaced when the next one starts.
     */
    private static final PayManager instance = new PayManager();
    private PayConfig payConfig;
    /**
     * Held weakly, so a pending request does not keep the activity or the listener reachable; once
     * collected, getActivity and getPayCallback return null and results are not delivered.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<PayCompleteListener> payCallbackRef;
    /**
     * Kept so onResponse can recognise the order response among requests delivered to this
     * listener.
     */
    private HttpRequest orderRequest;
    private HttpRequest queryRequest;
    /**
     * Set only in createThirdPartyOrder; retryPendingQuery requires it to be non-null.
     */
    private PayChannel payPlatform;
    /**
     * Cleared by queryPayResult, so retryPendingQuery cannot start a second query for the same
     * order.
     */
    private OrderParam orderParam;
    private PayParameter payParameter;
    /**
     * Set when the processor reports back and reset by createThirdPartyOrder for each new order;
     * while true, retryPendingQuery does nothing.
     */
    private boolean resultReceived = false;
    /**
     * True from the start of queryPayResult until handleQueryResult finishes; it blocks
     * retryPendingQuery in between.
     */
    private boolean querying = false;
    /**
     * Trade number taken from the app-pay response in queryPayResult; the query callback passes it
     * on to handleQueryResult.
     */
    private String tradeNo;

    private PayManager() {
    }

    public static PayManager getInstance() {
        return instance;
    }

    /**
     * 设置支付参数配置
     *
     * @param config 参数配置
     */
    public void setPayConfig(PayConfig config) {
        this.payConfig = config;
    }

    /**
     * 获取支付参数配置
     *
     * @return 参数配置
     */
    public PayConfig getPayConfig() {
        return payConfig;
    }

    /**
     * 启动支付
     *
     * @param activity 当前Activity
     * @param channel  支付渠道
     * @param param    支付业务数据
     * @param callback 支付回调
     */
    public void startPay(Activity activity, PayChannel channel, OrderParam param, PayCompleteListener callback) {
        // Both references are replaced on every start, so a listener from an earlier payment stops
        // receiving results. The activity is also given to PayModule, which triggers
        // retryPendingQuery when that activity resumes.
        this.activityRef = new WeakReference<>(activity);
        this.payCallbackRef = new WeakReference<>(callback);
        PayModule.setStartPayActivity(activity);
        createThirdPartyOrder(channel, param);
    }

    /**
     * Unlike startPay, this does not touch payPlatform, orderParam or resultReceived, so
     * retryPendingQuery's guard sees whatever an earlier startPay left there.
     */
    public void startPayByParameter(Activity activity, String type, PayChannel channel, String parameter, PayCompleteListener callback) {
        this.activityRef = new WeakReference<>(activity);
        this.payCallbackRef = new WeakReference<>(callback);
        PayModule.setStartPayActivity(activity);
        requestThirdPartyOrder(channel, type, parameter);
    }

    /**
     * Posts the caller's JSON unchanged. The response body and the original parameter both go to
     * handleThirdPartyOrder, because the AliPay parameters are built from fields of each.
     */
    private void requestThirdPartyOrder(final PayChannel payPlatform, final String type, final String parameter) {
        Logger.info(LogModule.PAY, "Start get third party order, platform: [%s], parameter: [%s]", payPlatform, parameter);
        String orderUrl = DomainManager.getApiUrl("/alipay/alipayTradeAppPay");
        HttpRequest request = new HttpRequest.HttpRequestBuilder().setUrl(orderUrl).setMethod(HttpMethod.HttpPost)
                .setBody(RequestBody.create(ContentType.JSON, parameter)).setApiName("getThirdPartyOrderApi").setCallback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        Log.d("返回结果", " " + response.getContent());
                        handleThirdPartyOrder(payPlatform, response.getContent(), parameter, type);
                    }
                }).build();
        request.execute();
    }

    /**
     * Builds the AliPay parameters from data.body in the response and from the request JSON, then
     * starts the payment. Any parse failure, missing field or null processor is caught, printed
     * and reported to the listener as a failure.
     */
    private void handleThirdPartyOrder(PayChannel payPlatform, String content, String parameter, String type) {
        PayProcessor payProcessor = PayHandlerFactory.createPayHandler(payPlatform);
        try {
            JSONObject params = JSON.parseObject(parameter);
            JSONObject responseJsonObject = JSON.parseObject(content);
            String payUrl = responseJsonObject.getJSONObject("data").getString("body");
            String orderId;
            String payId;
            String tradeNoStr;
            int goodsType;
            // Type "ca" takes orderId, out_trade_no and user_id as order, trade and payer ids with
            // goods type 0. Any other type uses out_trade_no as the order id and user_id for both
            // the trade and payer ids, with goods type 1. For example,
            // {"orderId":"A","out_trade_no":"B","user_id":"C"} with "ca" gives A, B, C; with
            // another type it gives B, C, C.
            if(type.equals("ca") ){
                orderId = params.getString("orderId");
                tradeNoStr = params.getString("out_trade_no");
                payId = params.getString("user_id");
                goodsType = 0;
            }else {
                orderId = params.getString("out_trade_no");
                tradeNoStr = params.getString("user_id");
                payId = params.getString("user_id");
                goodsType = 1;
            }
            // Stored in the shared field, so retryPendingQuery can see these parameters.
            payParameter = new AliPayParameter(orderId,goodsType, payUrl, tradeNoStr, payId);
            Log.d("支付宝入参", " " + JsonUtils.toJsonString(payParameter));
            // This manager is passed as the callback, so the processor's result arrives in
            // onPayResult.
            payProcessor.pay(payParameter, this);
        } catch (Exception e) {
            e.printStackTrace();
            PayCompleteListener payCallback = getPayCallback();
            if (payCallback != null) {
                payCallback.onPayComplete(false, "支付失败");
            }
        }
    }

    private PayCompleteListener getPayCallback() {
        if (payCallbackRef != null) {
            return payCallbackRef.get();
        }
        return null;
    }

    /**
     * Marks the result as received, so a later activity resume starts no extra query. A reported
     * success goes straight to the result query with the processor's raw content. Anything else
     * first asks the server for the trade status and only queries the result if that status is
     * TRADE_SUCCESS.
     */
    @Override
    public void onPayResult(PayParameter parameter, final PayQueryResult result, String content) {
        this.resultReceived = true;
        if (result.isSuccess()) {
            queryPayResult(parameter, result, content, false);
        } else {
            queryTradeStatus(parameter, result);
        }
    }

    /**
     * Posts the trade numbers to the trade query endpoint with retries and no user-facing errors.
     * Only a data.tradeStatus of TRADE_SUCCESS counts as paid. In that case it builds a body of
     * orderId, tradeNo and outTradeNo and calls queryPayResult with orderQuery true, which sends
     * that body as it is.
     */
    private void queryTradeStatus(final PayParameter parameter, final PayQueryResult result) {
        String queryStatusUrl = DomainManager.getApiUrl("/alipay/alipayTradeQuery");
        Map<String, Object> params = new HashMap<>();
        //类型为 0 是CA数字证书
        if(parameter.getGoodsType() == 0){
            params.put("out_trade_no", parameter.getTradeNo());
            params.put("user_id", parameter.getPayId());
        }else{
            params.put("out_trade_no", parameter.getOrderId());//订单Id
            params.put("user_id", parameter.getTradeNo());//订单tradeNo
        }
        String jsonString = JsonUtils.toJsonString(params);
        Log.d("支付查询获取路径", queryStatusUrl+"::"+jsonString);
        HttpRequest request = new HttpRequest.HttpRequestBuilder().setUrl(queryStatusUrl).setMethod(HttpMethod.HttpPost)
                .setBody(RequestBody.create(ContentType.JSON, jsonString)).setSilent(true).setApiName("getPayResult").setRetryEnabled(true)
                .setCallback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        Log.d("支付查询订单结果", ":::" + response.content);
                        try {
                            if (response.isSuccess() && response != null) {
                                JSONObject jsonObject = JSON.parseObject(response.content);
                                if (jsonObject != null) {
                                    JSONObject sonObject = jsonObject.getJSONObject("data");
                                    if (sonObject != null) {
                                        //交易状态 TRADE_SUCCESS代表成功 其它都为失败
                                        String tradeStatus = sonObject.getString("tradeStatus");
                                        //平台交易唯一流水号
                                        String newTradeNo = sonObject.getString("tradeNo");
                                        //订单交易唯一流水号
                                        String outTradeNo = sonObject.getString("outTradeNo");
                                        if (tradeStatus != null) {
                                            if (tradeStatus.equals("TRADE_SUCCESS")) {
                                                Map<String, Object> params = new HashMap<>();
                                                params.put("orderId", parameter.getOrderId());
                                                params.put("tradeNo", newTradeNo);
                                                params.put("outTradeNo", outTradeNo);
                                                String jsonString = JsonUtils.toJsonString(params);
                                                // orderQuery true makes queryPayResult send this
                                                // JSON without parsing it, and makes a success
                                                // report an empty message.
                                                queryPayResult(parameter, result, jsonString, true);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                            // Reached by every path that did not return on TRADE_SUCCESS: failed
                            // response, null JSON, missing data, or a null or other status;
                            // exceptions lead to the same result.
                            notifyPayFailed(result);
                        } catch (Exception e) {
                            notifyPayFailed(result);
                        }
                    }
                }).build();
        request.execute();
    }

    /**
     * Uses the message from the processor's result, not anything from the status query.
     */
    private void notifyPayFailed(PayQueryResult result) {
        PayCompleteListener payCallback = getPayCallback();
        if (payCallback != null) {
            payCallback.onPayComplete(false, result.getMessage());
        }
    }

    /**
     * Part of PayCallback; returns null before any payment starts or once the activity has been
     * collected.
     */
    @Override
    public Activity getActivity() {
        if (activityRef != null) {
            return activityRef.get();
        } else {
            return null;
        }
    }

    /**
     * 支付完成返回，执行支付结果查询
     */
    public void retryPendingQuery() {
        // Runs only when no query is in flight, the processor has not reported, and the order and
        // parsed parameters are still set. queryPayResult clears the last two, so after one query
        // this stays idle until a new order sets them again.
        if (!this.querying && !this.resultReceived && this.payPlatform != null && this.orderParam != null && this.payParameter != null) {
            // AliPay parameters are never polled from here; their result comes only through
            // onPayResult.
            if (this.payParameter.getPayPlatform() == PayChannel.ALIPAY) {
                return;
            }
            PayQueryResult payQueryResult;
            // 查询支付结果
            payQueryResult = PaySessionHolder.getPayDelegate().createAdapter().createPayResult(this.orderParam);
            queryPayResult(this.payParameter, payQueryResult, "", false);
        }
    }

    /**
     * Clears the pending order and parameters and sets querying before anything can fail. It then
     * posts to the adapter's query URL with the order id appended, and retries under the condition
     * below up to maxRetry times.
     */
    private void queryPayResult(final PayParameter parameter, PayQueryResult result, String content, final boolean orderQuery) {
        Logger.info(LogModule.PAY, "Start query pay result, platform: [%s], result: [%s]", parameter.getPayPlatform(), result);
        this.orderParam = null;
        this.payParameter = null;
        int maxRetry;
        this.querying = true;
        // For example, a BROWSER payment with goods type 0 gets maxRetry 6. A BROWSER payment with
        // type 1, or any other channel, gets 3.
        if (parameter.getPayPlatform() == PayChannel.BROWSER) {
            if (parameter.getGoodsType() == 0) {
                maxRetry = 6;
            } else {
                maxRetry = 3;
            }
        } else {
            maxRetry = 3;
        }
        // The order id is appended after a literal '?' without encoding.
        String url = PaySessionHolder.getPayDelegate().createAdapter().getQueryUrl(parameter) + "?orderId="+ parameter.getOrderId();
        try {
            String jsonString;
            // With orderQuery false, content is the processor's raw result. Only trade_no and
            // out_trade_no under alipay_trade_app_pay_response are kept, and any other shape sends
            // an empty body. With true, content is already the body built by queryTradeStatus.
            if (!orderQuery) {
                JSONObject jsonObject = JSON.parseObject(content);
                if(jsonObject != null) {
                    JSONObject alipayTradeAppPayResponse = jsonObject.getJSONObject("alipay_trade_app_pay_response");
                    if(alipayTradeAppPayResponse != null) {
                        // Writes the shared field that the response callback reads. If the
                        // response object is missing, the value from a previous payment stays in
                        // place.
                        tradeNo = alipayTradeAppPayResponse.getString("trade_no");
                        String outTradeNo = alipayTradeAppPayResponse.getString("out_trade_no");
                        Map<String, Object> params = new HashMap<>();
                        params.put("orderId",parameter.getOrderId());
                        params.put("tradeNo",tradeNo);
                        params.put("outTradeNo", outTradeNo);
                        jsonString = JsonUtils.toJsonString(params);
                    }else {
                        jsonString = "";
                    }
                }else {
                    jsonString = "";
                }
            }else {
                jsonString = content;
            }
            Logger.info(LogModule.PAY, "支付地址 [%s]",url + jsonString);
            this.queryRequest = new HttpRequest.HttpRequestBuilder().setUrl(url).setMethod(HttpMethod.HttpPost)
                    .setApiName("queryPayResultApi").setExtra(parameter)
                    .setBody(RequestBody.create(ContentType.JSON, jsonString))
                    .setMaxRetry(maxRetry).setRetryEnabled(true)
                    .setRetryCondition(new RetryCondition() {
                        // Per-request counter, used only in the warning log.
                        private int retryCount = 0;

                        @Override
                        public boolean shouldRetry(HttpResponse httpResponse) {
                            retryCount++;
                            if (PaySessionHolder.getPayDelegate().createAdapter().isPaySuccess(parameter, httpResponse.getContent())) {
                                return false;
                            }
                            Logger.warn(LogModule.PAY, "Query pay result, retry [%s] time, errorMsg: [%s]", retryCount, httpResponse.getErrorMessage());
                            float retryInterval = PayConfigFetcher.getRetryInterval();
                            try {
                                // The multiplication happens before the cast, so fractions
                                // survive; for example, 1.5 gives 1500 ms and 0.25 gives 250 ms.
                                TimeUnit.MILLISECONDS.sleep((long) (retryInterval * 1000));
                            } catch (InterruptedException e) {
                                // An interrupt only cuts the wait short; true is still returned.
                                e.printStackTrace();
                            }
                            return true;
                        }
                    })
                    .setCallback(new HttpCallback() {
                        @Override
                        public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                            super.onResponse(request, response);
                            handleQueryResult(request, response, tradeNo, orderQuery);
                        }
                    }).build();
            this.queryRequest.execute();
        } catch (Exception e) {
            // Any exception while parsing content or building the request only shows a toast; the
            // listener is not called.
            ToastUtils.show(AppContextHolder.getContext(), "支付参数错误", false);
        }
    }

    /**
     * Decides success with the adapter from the final response. A successful goods type 0 payment
     * is also posted on the default EventBus as a CreatePayEvent parsed from the response. The
     * listener gets an empty message after a status-confirmed query and 支付成功 otherwise. Any
     * exception, such as a missing extra, is reported as 支付失败 [未知错误].
     */
    private void handleQueryResult(@NonNull HttpRequest request, @NonNull HttpResponse response, String tradeNo, boolean orderQuery) {
        PayCompleteListener payCallback;
        try {
            final PayParameter parameter = (PayParameter) request.getExtra();
            boolean paySuccess = PaySessionHolder.getPayDelegate().createAdapter().isPaySuccess(parameter, response.getContent());
            payCallback = getPayCallback();
            if(paySuccess) {
                Log.d("支付请求参数", request.getBody().getContent());
                Logger.info(LogModule.PAY, "Query  pay result success, platform: [%s], result: [%s]", parameter.getPayPlatform(), response.getContent());
                if (parameter.getGoodsType() == 0) {
                    CreatePayEvent event = JSON.parseObject(response.getContent(), CreatePayEvent.class);
                    EventBus.getDefault().post(event);
                }
                if (payCallback != null) {
                    if(orderQuery){
                        payCallback.onPayComplete(true,"");
                    }else {
                        payCallback.onPayComplete(true, "支付成功");
                    }
                }
            }else {
                // 支付失败
                String text;
                String errorMessage = response.getErrorMessage();
                // For example, an error message of "timeout" gives 支付失败 [timeout]; an empty one
                // gives plain 支付失败.
                if (StringUtils.isNotEmpty(errorMessage)) {
                    text = String.format("支付失败 [%s]", errorMessage);
                } else {
                    text = "支付失败";
                }
                Logger.warn(LogModule.PAY, "Query pay result failed, platform: [%s], errorMsg: [%s]", parameter.getPayPlatform(), text);
                if (payCallback != null) {
                    payCallback.onPayComplete(false, text);
                }
            }
        } catch (Exception e) {
            payCallback = getPayCallback();
            if (payCallback != null) {
                payCallback.onPayComplete(false, "支付失败 [未知错误] ");
            }
        }
        // Cleared after every outcome, including exceptions, so retryPendingQuery is no longer
        // blocked by an in-flight query.
        this.querying = false;
    }

    @Override
    public void onStart(@NonNull HttpRequest request) {

    }

    /**
     * Returns true for every request and leaves the header map untouched.
     */
    @Override
    public boolean onIntercept(@NonNull HttpRequest request, @NonNull Map<String, Object> header) {
        return true;
    }

    /**
     * Only responses matching the stored order request are handled here.
     */
    @Override
    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
        if (request.isSameRequest(orderRequest)) {
            handleOrderResponse(request, response);
        }
    }

    /**
     * Records the channel and order for retryPendingQuery and resets resultReceived for the new
     * payment. It then posts the order id with a fixed payType of "3" to the adapter's pay URL.
     * The order is attached as the request extra so handleOrderResponse can read it back, and this
     * manager is the callback.
     */
    private void createThirdPartyOrder(final PayChannel payPlatform, OrderParam param) {
        Logger.info(LogModule.PAY, "Start get third party order, platform: [%s], parameter: [%s]", payPlatform, param);
        this.payPlatform = payPlatform;
        this.orderParam = param;
        this.resultReceived = false;
        String orderUrl = PaySessionHolder.getPayDelegate().createAdapter().getPayUrl(param);

        Map<String, Object> params = new HashMap<>();
        params.put("orderId", param.getOrderId());
        params.put("payType", "3");
        String jsonString = JsonUtils.toJsonString(params);
        this.orderRequest = new HttpRequest.HttpRequestBuilder().setUrl(orderUrl).setMethod(HttpMethod.HttpPost)
                .setBody(RequestBody.create(ContentType.JSON, jsonString)).setApiName("getThirdPartyOrderApi").setExtra(param)
                .setCallback(this).build();
        this.orderRequest.execute();
    }

    /**
     * There are three outcomes. Parsed parameters start the processor, unless it is not async,
     * which is reported as 支付平台未安装. One specific error code with no parameters is reported as
     * success with an empty message. Anything else fails with the server's error text or a
     * default.
     */
    private void handleOrderResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
        OrderParam orderParam = (OrderParam) request.getExtra();
        // The processor is chosen from the order's own platform, not from the channel given to
        // createThirdPartyOrder.
        final PayChannel payPlatform = orderParam.getPayPlatform();
        PayParameter payParameter = null;
        if (StringUtils.isNotEmpty(response.getContent())) {
            payParameter = PaySessionHolder.getPayDelegate().createAdapter().parsePayParameter(orderParam, response.getContent());
        }
        if (payParameter != null) {
            Logger.info(LogModule.PAY, "Get third party order success, platform: [%s], payParameter: [%s]", payPlatform, payParameter);
            // Saved so retryPendingQuery can poll when the activity resumes before the processor
            // calls back.
            this.payParameter = payParameter;
            PayProcessor payProcessor = PayHandlerFactory.createPayHandler(payPlatform);
            if (payProcessor.isAsync()) {
                payProcessor.pay(payParameter, this);
            } else {
                Logger.warn(LogModule.PAY, "Calling third-party pay fail, payment platform not installed, platform: [%s], errorMsg: [%s]",
                        payPlatform, "支付平台未安装");
                PayCompleteListener payCallback = getPayCallback();
                if (payCallback != null) {
                    payCallback.onPayComplete(false, "支付平台未安装");
                }
            }
        } else if (response.getErrorCode() == 4303557231610L) {
            Logger.warn(LogModule.PAY, "Get third party order success, already pay successfully, platform: [%s]", payPlatform);
            PayCompleteListener payCallback = getPayCallback();
            if (payCallback != null) {
                payCallback.onPayComplete(true, "");
            }
        } else {
            // For example, an error of "closed" gives 支付失败 [closed]; an empty error gives 支付失败
            // [创建第三方支付订单失败].
            String msg = StringUtils.isNotEmpty(response.getErrorMessage()) ? response.getErrorMessage() : "创建第三方支付订单失败";
            String message = String.format("支付失败 [%s]", msg);
            Logger.warn(LogModule.PAY, "Get third party order failed, platform: [%s], errorMsg: [%s]", payPlatform, message);

            PayCompleteListener payCallback = getPayCallback();
            if (payCallback != null) {
                payCallback.onPayComplete(false, message);
            }
        }
    }
}
