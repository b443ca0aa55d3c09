/*
 * Obtains a trade channel uuid from the server by polling, and closes channels. requestChannelUuid
 * posts the user id, QR code, channel type and sign type. The HTTP layer may retry inline up to
 * three times while the body lacks a uuid, and the main-thread callback hands the response to
 * handleUuidResponse. A body that has no uuid queues the parameter on retryHandler, which calls
 * requestChannelUuid again after a delay. The loop goes on until a uuid arrives, a request fails,
 * or the listener's canContinue() returns false; results go to the listener given at construction.
 */
package cn.valvofen.biz.transaction.channel;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.network.net.http.RetryCondition;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.valvofen.biz.transaction.defaults.DefaultValues;
import cn.valvofen.biz.transaction.model.CloseChannelParameter;
import cn.valvofen.biz.transaction.model.EnumSignType;
import cn.valvofen.biz.transaction.model.GetChannelUuidParameter;
import cn.valvofen.biz.transaction.model.GetChannelUuidResponse;

import com.alibaba.fastjson.JSON;

import java.util.concurrent.TimeUnit;

import static cn.talrolor.lib.util.model.LogModule.TRANSACTION;
import static cn.valvofen.biz.transaction.config.TransactionConfig.CHANNEL_UUID_PATH;
import static cn.valvofen.biz.transaction.config.TransactionConfig.CLOSE_CHANNEL_PATH;

public class ChannelManager {

    /**
     * May be null; each callback site checks it, and with a null listener requestChannelUuid sends
     * nothing.
     */
    private ChannelListener listener;

    public ChannelManager(ChannelListener listener){
        this.listener = listener;
    }

    /**
     * 获取通道uuid
     *
     * @param companyId 公司ID
     * @param qrCode 二维码内容
     */
    public void requestChannelUuid(String companyId,String qrCode, Integer channelType) {
        // Defaults the sign type to EnumSignType.fromValue(1); channelType is unboxed into the int
        // overload, so a null value throws NullPointerException.
        requestChannelUuid(companyId,qrCode,channelType,EnumSignType.fromValue(1));
    }

    /**
     * 获取通道uuid
     *
     * @param companyId 公司ID
     * @param qrCode 二维码内容
     */
    public void requestChannelUuid(String companyId,String qrCode, int channelType, EnumSignType signType) {
        String userId = UserSession.getUserId();
        // Sends nothing without a listener, a user id, or when canContinue() is false; without a
        // user id the listener gets a failure. Every poll re-enters here, so canContinue()
        // returning false is what ends polling.
        if(listener!=null && StringUtils2.isEmpty(userId) && listener.canContinue()){
            // Reports the failure synchronously, before any request, with a null uuid and no
            // signature requirement.
            listener.onGetChannelUuidCompleted(null, false, "获取UUID失败 [用户ID为空]");
        }else if(listener!=null && !StringUtils2.isEmpty(userId) && listener.canContinue()){
            // This parameter object is carried into the callback and, when polling, into the retry
            // message, so every later poll reuses these values.
            GetChannelUuidParameter parameter = new GetChannelUuidParameter(userId, qrCode,channelType,signType);
            String json = JsonUtils.toJsonString(parameter);
    
            // companyId is used only in this log line; it is not part of the request body.
            Logger.info(TRANSACTION, "Start get uuid, companyId: [%s], qrCode: [%s]," +
                    " json: [%s]", companyId, qrCode, json);
    
            // Each call replaces uuidRequest, so only the most recent request is kept.
            uuidRequest = new HttpRequest.HttpRequestBuilder().url(DomainManager.getApiUrl(CHANNEL_UUID_PATH))
                    .method(HttpMethod.HttpPost).body(RequestBody.create(ContentType.JSON, json))
                    .apiName("getChannelUuidApi").retryCount(3).retryCondition(new RetryCondition() {
                        @Override
                        public boolean shouldRetry(HttpResponse response) {
                            // The body is parsed here for the retry decision and parsed again in
                            // handleUuidResponse once retrying stops.
                            GetChannelUuidResponse uuidResponse = parseUuidResponse(response);
                            if(uuidResponse != null && StringUtils.isNotEmpty(uuidResponse.getUuid())){
                                return false;
                            }
                            // Blocks the thread evaluating the condition before the retry; for
                            // example, a ratio of 1.5 sleeps 1500 ms. An interrupt is only printed
                            // and the retry still goes ahead.
                            float intervalSeconds = DefaultValues.getDefaultRatio();
                            try {
                                TimeUnit.MILLISECONDS.sleep((long) (intervalSeconds * 1000.0f));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Also reached for failed responses whose body is empty or has no data
                            // object, so those are retried too.
                            return true;
                        }
                    }).callbackOnMainThread(true).callback(new HttpCallback() {
                        @Override
                        public void onFinished(@NonNull HttpRequest request,
                                               @NonNull HttpResponse response) {
                            super.onFinished(request, response);
                            // callbackOnMainThread(true) makes this run on the main thread, so
                            // handleUuidResponse and the listener run there as well.
                            handleUuidResponse(response,parameter);
                        }
                    }).build();
            uuidRequest.execute();
        }
    }

    /**
     * Built with Handler's no-argument constructor, so it binds to the Looper of the thread that
     * constructs ChannelManager, and delayed polls are delivered on that thread.
     */
    @SuppressLint("HandlerLeak")
    private final Handler retryHandler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Within this class only handleUuidResponse posts here, and it always puts a
            // GetChannelUuidParameter in obj.
            GetChannelUuidParameter parameter = (GetChannelUuidParameter)message.obj;
            Integer signType = parameter.getSignType();
            if (signType!=null){
                // The user id goes into the companyId slot, which requestChannelUuid only logs;
                // the user id for the body is read again from UserSession.
                requestChannelUuid(parameter.getUserId(),parameter.getQrCode(),parameter.getChannelType(),EnumSignType.fromValue(signType.intValue()));
            }else{
                // A null sign type falls back to the overload that uses EnumSignType.fromValue(1).
                requestChannelUuid(parameter.getUserId(),parameter.getQrCode(),Integer.valueOf(parameter.getChannelType()));
            }

        }
    };

    private void handleUuidResponse(HttpResponse response,GetChannelUuidParameter parameter){
        // Requires both a successful transport result and an application code of zero; anything
        // else ends polling with an error.
        if(response.isSuccessful() && response.getCode() == 0l){
            GetChannelUuidResponse uuidResponse = parseUuidResponse(response);
            if(uuidResponse != null && StringUtils.isNotEmpty(uuidResponse.getUuid())){

                Logger.info(TRANSACTION, "Get uuid success, companyId: [%s]," +
                        " qrCode: [%s], uuidResponse: [%s]", parameter.getUserId(), parameter.getQrCode(), response.getRawString());

                if(listener != null){
                    // The empty error string tells the listener that no error occurred.
                    listener.onGetChannelUuidCompleted(uuidResponse.getUuid(),uuidResponse.needSignature(),"");
                }

            }else{

                float intervalSeconds = DefaultValues.getDefaultRatio();
                Logger.warn(TRANSACTION, "Get uuid fail, continue to poll after %s seconds," +
                                " companyId: [%s], qrCode: [%s],  response.getRawString(): [%s]",
                        intervalSeconds, parameter.getUserId(),
                        parameter.getQrCode(), response.getRawString());

                Message message = new Message();
                message.obj = parameter;
                // Schedules the next poll instead of calling back; with an interval of 2 seconds
                // the next request starts 2000 ms later, after canContinue() is checked again.
                retryHandler.sendMessageDelayed(message, (long) (intervalSeconds * 1000.0f));

            }
        }else{
            String errorMsg = response.getErrorMessage();
            // A missing message falls back to 未知错误, giving 获取UUID失败 [未知错误].
            errorMsg = String.format("获取UUID失败 [%s]",
                    (StringUtils.isEmpty(errorMsg) ? "未知错误" : errorMsg));

            Logger.warn(TRANSACTION, "Get uuid fail, companyId: [%s]," +
                            " qrCode: [%s], channelType: [%s], errorMsg: [%s]",
                    parameter.getUserId(), parameter.getQrCode(),
                    parameter.getChannelType(), errorMsg);

            if(listener != null){
                listener.onGetChannelUuidCompleted(null, false, errorMsg);
            }
        }
    }

    private GetChannelUuidResponse parseUuidResponse(HttpResponse response){
        // Returns null when the body is empty or has no data object; callers treat null the same
        // as a missing uuid.
        if(StringUtils.isNotEmpty(response.getRawString())){
            com.alibaba.fastjson.JSONObject json = JSON.parseObject(response.getRawString());
            com.alibaba.fastjson.JSONObject data = json.getJSONObject("data");
            if(data != null){
                // The data object is serialized back to text so that JsonUtils can map it onto
                // GetChannelUuidResponse.
                String dataJson = data.toString();
                return JsonUtils.parseObject(dataJson, GetChannelUuidResponse.class);
            }
        }
        return null;
    }

    /**
     * 关闭通道
     *
     * @param uuid 通道uuid
     */
    public void closeChannel(final String uuid){
        String userId = UserSession.getUserId();
        // Without a logged-in user nothing is sent and nothing is reported.
        if(StringUtils2.isEmpty(userId)){
            return;
        }

        Logger.info(TRANSACTION, "Start close channel, uuid: [%s]", uuid);

        String json = JsonUtils.toJsonString(new CloseChannelParameter(uuid, userId));
        // uuid is final so the callback below can log it; the outcome is only logged and never
        // reaches the listener.
        closeRequest = new HttpRequest.HttpRequestBuilder().url(DomainManager.getApiUrl(CLOSE_CHANNEL_PATH))
                .method(HttpMethod.HttpPost).body(RequestBody.create(ContentType.JSON, json))
                .apiName("closeChannelApi").callbackOnMainThread(true).callback(new HttpCallback() {
                    @Override
                    public void onFinished(@NonNull HttpRequest request,
                                           @NonNull HttpResponse response) {
                        super.onFinished(request, response);
                        if(response.isSuccessful() && response.getCode() == 0l){

                            Logger.info(TRANSACTION, "Close channel success, uuid: [%s]", uuid);

                        }else{
                            String errorMsg = response.getErrorMessage();
                            errorMsg = String.format("关闭交易通道失败 [%s]",
                                    (StringUtils.isEmpty(errorMsg) ? "未知错误" : errorMsg));
                            Logger.warn(TRANSACTION, "Close channel failed, uuid: [%s]," +
                                    " errorMsg: [%s]", uuid, errorMsg);
                        }
                    }
                }).build();
        closeRequest.execute();
    }

    /** Http post http请求 */
    private HttpRequest uuidRequest;
    /**
     * Overwritten by each closeChannel call, so it holds only the latest close request.
     */
    private HttpRequest closeRequest;
}
