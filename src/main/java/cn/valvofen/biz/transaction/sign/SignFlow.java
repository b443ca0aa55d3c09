/*
 * Runs one signing session for a business id and type and reports its single outcome to a weakly
 * held SignCallback. It asks ChannelManager for a channel uuid, optionally queries an SM2
 * certificate and uploads it, then posts getSignInfo and repeats it through pollHandler while the
 * sign data is not ready. A ready SignInfoResponse goes either straight to the caller in
 * content-only mode or to a cached SignStrategy. That strategy reports back through this class as
 * its SignContext, by requesting sign info again or by finishing. canContinue is checked before
 * the cert upload, each sign info request and each signing start; it turns a cancel or closed
 * channel into one failure, while callbackInvoked keeps any later result from reaching the caller.
 */
package cn.valvofen.biz.transaction.sign;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.utils.UserSession;
import cn.valvofen.biz.transaction.channel.ChannelListener;
import cn.valvofen.biz.transaction.channel.ChannelManager;
import cn.valvofen.biz.transaction.defaults.DefaultValues;
import cn.valvofen.biz.transaction.model.EnumSignType;
import cn.valvofen.biz.transaction.model.GetSignInfoParameter;
import cn.valvofen.biz.transaction.model.SignInfoResponse;
import cn.valvofen.biz.transaction.model.UploadCertParameter;
import cn.valvofen.lib.security.CaCertManager;
import cn.valvofen.lib.security.core.SecurityResultHandlerAdapter;
import cn.valvofen.lib.security.model.Cert;
import cn.valvofen.lib.security.model.EnumAlgorithm;
import cn.valvofen.lib.security.model.EnumExistStatus;
import cn.valvofen.lib.security.model.SecurityUser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 签名流程
 * <p>
 * 1、申请通道
 * 2、查询证书（仅当需要上报证书时）
 * 3、上报证书（仅当需要上报证书时）
 * 4、查询签名信息（为了得到文件摘要）
 * 5、签名流程-执行签名
 * 6、签名流程-上报签名结果
 * <p>
 * 注意：当 returnContentOnly 为 true 时，在获取签名信息完成后直接返回结果
 *
 * @see SignCallback
 */
public class SignFlow implements ChannelListener, SignContext {
    private final String bizId;
    private final String bizType;
    private final boolean needCertUpload;
    private final String caUserId;

    /**
     * Held weakly; once the caller is collected, canContinue returns false and no result is
     * delivered.
     */
    private final WeakReference<SignCallback> callbackRef;

    /**
     * Set from the channel result or from resumeWithResponse; cancel notifies the server only when
     * it is non-empty.
     */
    private String uuid;
    private String pin;
    private boolean signAttached;
    /**
     * Set by startWithSignType, then replaced by each response's sign type in startSigning;
     * finishSign needs it non-null to reach a signer.
     */
    private EnumSignType signType;

    /**
     * Holds the most recent cert upload request, as signInfoRequest does for getSignInfo.
     */
    private HttpRequest certUploadRequest;
    private HttpRequest signInfoRequest;

    /**
     * Passed as the count argument of each requestChannelUuid call.
     */
    private static final int uuidPollTimes = 3;

    private boolean returnContentOnly = false;// 仅获取内容的开关

    /**
     * Set once by takeCallback; from then on canContinue returns false at every step.
     */
    private boolean callbackInvoked = false;// 是否已经触发回调
    private boolean channelClosed = false;// 是否已关闭通道
    /**
     * Copied from the channel result's success flag; after a cert upload, false ends the flow as a
     * success instead of fetching sign info.
     */
    private boolean requestSignInfoAfterUpload = false;// 上传证书完成后是否立即请求签名信息

    /**
     * The manager reports the channel uuid back to onGetChannelUuidCompleted on this object.
     */
    private final ChannelManager channel = new ChannelManager(this);

    /**
     * Created on first use by resolveSigner and reused for every later round and for finishSign,
     * so per-signer state such as PuhuaSigner's sent flag survives between calls.
     */
    private SignStrategy signer;// 不同的签名对象

    public SignFlow(String bizId, String bizType, boolean needCertUpload, String caUserId, SignCallback callback) {
        this.bizId = bizId;
        this.bizType = bizType;
        this.needCertUpload = needCertUpload;
        this.caUserId = caUserId;
        this.callbackRef = new WeakReference<>(callback);
    }

    /**
     * 先申请通道，再发起签名完整流程
     */
    public void startWithSignType(int signType, String pin, boolean signAttached) {
        // The int is mapped with EnumSignType.fromValue; the channel result arrives later in
        // onGetChannelUuidCompleted.
        this.signType = EnumSignType.fromValue(signType);
        this.pin = pin;
        this.signAttached = signAttached;
        this.channel.requestChannelUuid(bizId, bizType, uuidPollTimes, this.signType);
    }

    /**
     * 已经有签名信息，直接发起签名流程
     */
    public void resumeWithResponse(String uuid, String pin, boolean signAttached, SignInfoResponse signResponse) {
        // Skips the channel and cert steps and signs the given response at once, still subject to
        // canContinue.
        this.uuid = uuid;
        this.pin = pin;
        this.signAttached = signAttached;
        this.startSigning(signResponse);
    }

    /**
     * 仅申请通道和获取内容，将结果回调给业务调用方自行执行签名流程
     */
    public void startContentOnly() {
        // signType here is whatever an earlier start set, and null if none did.
        this.returnContentOnly = true;
        this.channel.requestChannelUuid(bizId, bizType, uuidPollTimes, this.signType);
    }

    /**
     * 判断是否可以继续
     */
    @Override
    public boolean canContinue() {
        final SignCallback callback = callbackRef.get();
        if (callback == null) {
            Logger.warn(LogModule.TRANSACTION, "callback is null");
            return false;
        }
        // True only when the caller has not canceled, the channel is open and no result has been
        // delivered.
        if (!callback.isCanceled() && !channelClosed && !callbackInvoked) {
            return true;
        }
        Logger.warn(LogModule.TRANSACTION, "User cancel or callback has been executed");
        // A cancel or closed channel is reported here as a user-cancel failure the first time a
        // step checks; cancel itself delivers nothing.
        if (!callbackInvoked && (callback.isCanceled() || channelClosed)) {
            this.completeWithResult(false, "签名失败 [用户取消]");
        }
        return false;
    }

    private void completeWithResult(boolean success, String errorMsg) {
        // In content-only mode this reports the given result with no response. Successful content is
        // delivered from startSigning through completeContent.
        if (returnContentOnly) {
            this.completeContent(success, errorMsg, null);
        } else {
            this.onSignFinished(success, errorMsg);
        }
    }

    private void completeContent(boolean success, String errorMsg, SignInfoResponse signInfoResponse) {
        SignCallback callback = takeCallback(success, errorMsg);
        if (callback != null) {
            callback.onGetSignatureContentCompleted(success, errorMsg, bizType, uuid, signInfoResponse);
        }
    }

    /**
     * 通知签名结果
     *
     * @param success  是否签名成功
     * @param errorMsg 异常错误信息
     */
    @Override
    public void onSignFinished(boolean success, String errorMsg) {
        SignCallback callback = takeCallback(success, errorMsg);
        if (callback != null) {
            callback.onSignatureCompleted(success, errorMsg);
        }
    }

    /**
     * Lets one result through per flow: the first call sets the flag and returns the callback,
     * which may already be null; each later call logs and returns null.
     */
    private SignCallback takeCallback(boolean success, String errorMsg) {
        if (callbackInvoked) {// 已触发，表示重复回调
            Logger.warn(LogModule.TRANSACTION, "Repeated callback, success: [%s], errorMsg: [%s]", success, errorMsg);
            return null;
        }
        callbackInvoked = true;
        return callbackRef.get();
    }

    /**
     * 取消
     */
    public void cancel() {
        // 关闭通道
        this.closeChannel();

        // 通知服务器关闭通道
        if (StringUtils.isNotEmpty(uuid)) {
            // The local flag is set first, so a pending poll or response that checks canContinue
            // afterwards reports the cancel.
            this.channel.closeChannel(uuid);
        }
    }

    /**
     * 关闭通道
     *
     * @see ChannelManager#closeChannel(String)
     */
    public void closeChannel() {
        if (channelClosed) {
            Logger.warn(LogModule.TRANSACTION, "Channel has been closed, uuid: [%s]", uuid);
            return;
        }
        // Only sets the local flag; it neither notifies the server nor delivers a result.
        Logger.info(LogModule.TRANSACTION, "Close channel, uuid: [%s]", uuid);
        channelClosed = true;
    }

    /**
     * 获取应用通道uuid结果回调
     */
    @Override
    public void onGetChannelUuidCompleted(String uuid, boolean success, String errorMsg) {
        // A failed channel request can still carry a uuid; then the cert path runs but ends after
        // the upload instead of fetching sign info.
        this.requestSignInfoAfterUpload = success;
        this.handleChannelUuid(uuid, errorMsg);
    }

    private void handleChannelUuid(final String uuid, final String errorMsg) {
        this.uuid = uuid;
        // An empty or null uuid ends the flow with the channel's own error message.
        if (!StringUtils.isNotEmpty(uuid)) {
            this.completeWithResult(false, errorMsg);
            return;
        }
        if (needCertUpload) {// 需要上传证书
            SecurityUser securityUser = new SecurityUser(null);
            securityUser.setCaUserId(caUserId);
            // 仅查询SM2证书
            CaCertManager.getInstance().queryCerts(new EnumAlgorithm[]{EnumAlgorithm.SM2}, securityUser,
                    new SecurityResultHandlerAdapter() {
                        @Override
                        public void onQueryCertsComplete(EnumExistStatus existStatus, String errorMsg,
                                                         List<Cert> certs) {
                            super.onQueryCertsComplete(existStatus, errorMsg, certs);
                            // Only the first certificate of an existing result is uploaded; any
                            // other status ends the flow with the query's error.
                            if (existStatus == EnumExistStatus.EXIST) {
                                Cert cert = certs.get(0);
                                uploadCert(uuid, caUserId, cert);
                            } else {
                                completeWithResult(false, errorMsg);
                            }
                        }
                    });
        } else {
            requestSignInfo(uuid);
        }
    }

    private void uploadCert(final String uuid, final String caUserId, Cert cert) {
        String userId = UserSession.getUserId();
        // Checked after the asynchronous certificate query, so a cancel during the query stops the
        // upload.
        if (!canContinue()) {
            return;
        }
        if (StringUtils2.isEmpty(userId)) {
            completeWithResult(false, "上传证书失败 [用户ID为空]");
            return;
        }
        String sm2SignPubKey = cert.getSignPublicKey();
        String sm2EncryptPubKey = cert.getEncPublicKey();
        Logger.info(LogModule.TRANSACTION, "Start upload cert, uuid: [%s], caUserId: [%s], "
                        + "sm2SignPubKey: [%s], sm2EncryptPubKey: [%s]",
                uuid, caUserId, sm2SignPubKey, sm2EncryptPubKey);
        // Both SM2 public keys of the certificate go into the request with the user id, uuid and
        // CA user id.
        String jsonParam = JsonUtils.toJsonString(new UploadCertParameter(userId, uuid,
                caUserId, sm2SignPubKey, sm2EncryptPubKey));
        certUploadRequest = new HttpRequest.HttpRequestBuilder().url(DomainManager.getApiUrl("/trade/uploadCert"))
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, jsonParam))
                .apiName("uploadSignCertApi")
                .callbackOnMainThread(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onComplete(@NonNull HttpRequest httpRequest, @NonNull HttpResponse httpResponse) {
                        super.onComplete(httpRequest, httpResponse);
                        // Success needs both transport success and code 0; anything else is
                        // wrapped in the cert upload failure message.
                        if (httpResponse.isSuccess() && httpResponse.getCode() == 0) {
                            Logger.info(LogModule.TRANSACTION, "Upload cert success, uuid: [%s], caUserId: [%s]",
                                    uuid, caUserId);
                            if (requestSignInfoAfterUpload) {
                                requestSignInfo(uuid);
                            } else {
                                completeWithResult(true, "");
                            }
                        } else {
                            Logger.warn(LogModule.TRANSACTION, "Upload cert failed, uuid: [%s], caUserId: [%s]",
                                    uuid, caUserId);
                            String errorMsg = httpResponse.getErrorMsg();
                            String msg = String.format("上传证书失败 [%s]",
                                    StringUtils.isEmpty(errorMsg) ? "未知错误" : errorMsg);
                            completeWithResult(false, msg);
                        }
                    }
                })
                .build();
        certUploadRequest.execute();
    }

    /**
     * 轮询获取签名信息
     */
    @SuppressLint("HandlerLeak")
    private Handler pollHandler = new Handler() {
        // Built with the no-argument constructor, this handler runs on the Looper of the thread
        // that constructs SignFlow, which must have one.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each delayed message carries the uuid in obj, so a poll resumes with the same
            // channel.
            String uuid = (String) msg.obj;
            requestSignInfo(uuid);// 轮询继续请求签名信息
        }
    };

    /**
     * Keeps one getSignInfo request in flight; set before sending and cleared only after
     * handleSignInfo returns.
     */
    private boolean fetchingSignInfo = false;// 是否正在查询签名信息

    /**
     * 请求获取待签名内容
     */
    @Override
    public void requestSignInfo(final String uuid) {
        String userId = UserSession.getUserId();
        if (!canContinue()) {
            return;
        }
        // A call made while a request is out, including one made synchronously from inside
        // handleSignInfo, is dropped rather than queued.
        if (fetchingSignInfo) {
            Logger.warn(LogModule.TRANSACTION, "Get signInfo, ignore request, uuid: [%s]", uuid);
            return;
        }

        fetchingSignInfo = true;
        GetSignInfoParameter parameter = new GetSignInfoParameter(userId, uuid);
        String jsonParam = JsonUtils.toJsonString(parameter);
        Logger.info(LogModule.TRANSACTION, "Start get signInfo, uuid: [%s]", jsonParam);
        signInfoRequest = new HttpRequest.HttpRequestBuilder().url(DomainManager.getApiUrl("/trade/getSignInfo"))
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, jsonParam))
                .apiName("getSignInfoApi")
                .callbackOnMainThread(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onComplete(@NonNull HttpRequest httpRequest, @NonNull HttpResponse httpResponse) {
                        super.onComplete(httpRequest, httpResponse);
                        SignInfoResponse parsedResponse = parseSignInfo(httpResponse);
                        handleSignInfo(httpResponse, uuid, parsedResponse);
                        fetchingSignInfo = false;
                    }
                }).build();
        signInfoRequest.execute();
    }

    // 处理签名信息：开始签名、定时轮询、回调成功或失败
    private void handleSignInfo(final HttpResponse httpResponse, final String uuid,
                                final SignInfoResponse signInfoResponse) {
        // A null parse result, a failed transport or a nonzero code each fail with the HTTP error
        // text.
        if (httpResponse.isSuccess() && httpResponse.getCode() == 0 && signInfoResponse != null) {
            if (signInfoResponse.getStatus() == 0) {// 签名数据有效则开始签名，否则定时重复请求
                if (signInfoResponse.isSignDataValid()) {
                    Logger.info(LogModule.TRANSACTION, "Get signInfo success, uuid: [%s], signResponse: [%s]",
                            uuid, httpResponse.getBody());
                    this.startSigning(signInfoResponse);
                } else {
                    // The delay is the default ratio in seconds, so 1.5 becomes 1500 ms. No
                    // attempt limit is kept: the loop goes on while responses keep status 0 with
                    // invalid sign data and the flow can continue.
                    float defaultInterval = DefaultValues.getDefaultRatio();
                    Logger.warn(LogModule.TRANSACTION,
                            "Get signInfo fail, continue to poll after %s seconds, uuid: [%s]",
                            defaultInterval, uuid);
                    Message message = new Message();
                    message.obj = uuid;
                    pollHandler.sendMessageDelayed(message, (long) (defaultInterval * 1000.0F));
                }
            } else if (signInfoResponse.getStatus() == 1) {
                if (!signInfoResponse.hasSignData()) {// 没有签名数据，回调签名成功并退出
                    this.completeWithResult(true, "");
                } else if (signInfoResponse.isSignDataValid()) {
                    Logger.info(LogModule.TRANSACTION, "Get signInfo success, uuid: [%s], signResponse: [%s]",
                            uuid, httpResponse.getBody());
                    this.startSigning(signInfoResponse);
                } else {
                    // 数据不合法时停止轮询
                    this.failSignInfo(uuid, httpResponse, "数据不合法");
                }
            } else {
                // 其他状态按用户取消处理，停止轮询
                this.failSignInfo(uuid, httpResponse, "用户取消");
            }
        } else {
            this.failSignInfo(uuid, httpResponse, null);
        }
    }

    // 获取签名信息失败，errorMsgRaw优先
    private void failSignInfo(final String uuid, final HttpResponse httpResponse, String errorMsgRaw) {
        // For example status 2 gives the fixed prefix with the user-cancel text, while a transport
        // failure with no error text gives the unknown-error text.
        String errorMsg = httpResponse.getErrorMsg();
        if (StringUtils.isNotEmpty(errorMsgRaw)) {
            errorMsg = errorMsgRaw;
        }
        String msg = String.format("获取文件摘要失败 [%s]",
                StringUtils.isEmpty(errorMsg) ? "未知错误" : errorMsg);
        Logger.warn(LogModule.TRANSACTION, "Get signInfo fail, uuid: [%s], errorMsg: [%s]", uuid, msg);
        this.completeWithResult(false, msg);
    }

    private SignInfoResponse parseSignInfo(HttpResponse httpResponse) {
        SignInfoResponse signInfoResponse = null;
        // Returns null when the request failed, the body is empty or not JSON, or "data" is missing.
        if (httpResponse.isSuccess() && StringUtils.isNotEmpty(httpResponse.getBody())) {
            JSONObject jsonObject = null;
            try {
                // Only JSONException is caught; the data object is then serialized back to text
                // and parsed again into SignInfoResponse.
                jsonObject = JSON.parseObject(httpResponse.getBody());
            } catch (JSONException e) {
                Logger.warn(LogModule.TRANSACTION, "Parse signInfo failed, errorMsg: [%s]", e.getMessage());
            }
            if (jsonObject != null) {
                JSONObject dataObject = jsonObject.getJSONObject("data");
                if (dataObject != null) {
                    signInfoResponse = JsonUtils.parseObject(dataObject.toString(), SignInfoResponse.class);
                }
            }
        }
        return signInfoResponse;
    }

    /**
     * 开始签名
     */
    private void startSigning(SignInfoResponse signInfoResponse) {
        // Checked again because a poll or server round trip may have outlived a cancel.
        if (!canContinue()) {
            return;
        }
        if (returnContentOnly) {
            // Content-only mode hands the response to the caller and stops here; no signer is
            // created.
            this.completeContent(true, "", signInfoResponse);
        } else {
            // The response's sign type replaces any type given at start, so finishSign later
            // resolves from the last response.
            signType = signInfoResponse.getSignType();
            SignStrategy signStrategy = this.resolveSigner(signInfoResponse.getSignType());
            // A null signer has already failed the flow inside resolveSigner.
            if (signStrategy != null) {
                signStrategy.startSign(pin, uuid, signInfoResponse);
            }
        }
    }

    /**
     * 结束签名流程，由调用方在第三方签名返回后触发
     */
    public void finishSign() {
        // Null until startWithSignType or a signing start set it; until then finishSign does
        // nothing.
        if (signType != null) {
            SignStrategy signStrategy = this.resolveSigner(signType);
            if (signStrategy != null) {
                signStrategy.finishSign();
            }
        }
    }

    private SignStrategy resolveSigner(EnumSignType signType) {
        // The first signer is cached whatever type is passed later, so every round uses the
        // strategy of the first one.
        if (signer == null) {
            signer = SignerFactory.createSigner(signType, signAttached, this);
        }
        // An unsupported type fails the flow on each call that finds no signer, but only the first
        // failure reaches the caller.
        if (signer == null) {
            String message = String.format("签名失败 [不支持的签名类型 %s]", signType);
            Logger.warn(LogModule.TRANSACTION,
                    "Sign failed, unsupported signature type, uuid: [%s], signType: [%s]",
                    uuid, signType);
            this.completeWithResult(false, message);
        }
        return signer;
    }

}
