/*
 * Runs a certificate query and delivers the outcome to a CertCallback on the thread that called
 * request. request checks that it received a CertQueryRequest and a CertCallback, builds a fresh
 * ResultHandler for that callback, then passes the query to the other CertRequester class together
 * with an ObjectCallback. That callback turns a CertResult or an error envelope into an Android
 * Message, and ResultHandler unpacks it into onCertLoaded or onError. The handler field is
 * overwritten on each call, so each request captures its own copy first.
 */
package quatetix.saas.mobileshield.sdk.cert.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import quatetix.saas.mobileshield.sdk.business.callback.ObjectCallback;
import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope;
import quatetix.saas.mobileshield.sdk.cert.callback.CertCallback;
import quatetix.saas.mobileshield.sdk.cert.query.CertQueryRequest;
import quatetix.saas.mobileshield.sdk.cert.response.CertInfo;
import quatetix.saas.mobileshield.sdk.cert.response.CertResult;
import quatetix.saas.mobileshield.sdk.model.BaseRequest;
import quatetix.saas.mobileshield.sdk.model.ChannelConfig;
import quatetix.saas.mobileshield.sdk.model.CommandMessage;
import quatetix.saas.mobileshield.sdk.service.callback.ServiceCallback;

public class CertRequestHandler implements CertRequester {

    /**
     * It is null until the first request, and each request call replaces it through startRequest.
     */
    private ResultHandler handler = null;
    private final Context context;
    /**
     * These are the what codes of messages posted to ResultHandler. Only these two are acted on,
     * and any other code is ignored.
     */
    private static final int MSG_SUCCESS = 190;
    private static final int MSG_FAILURE = 191;

    public CertRequestHandler(Context context) {
        this.context = context;
    }

    /**
     * 自定义消息处理
     */
    private static class ResultHandler extends Handler {
        /**
         * The context is held weakly so a pending message does not keep it alive. Once it is
         * collected, messages are dropped and the listener is never called.
         */
        private final WeakReference<Context> contextRef;
        private final CertCallback listener;

        ResultHandler(Context context, CertCallback listener) {
            contextRef = new WeakReference<>(context);
            this.listener = listener;
        }

        /**
         * 接收消息
         *
         * @param message 消息
         */
        @Override
        public void handleMessage(@NonNull Message message) {
            if (contextRef.get() == null) {
                return;
            }
            switch (message.what) {
                case MSG_SUCCESS:
                    CertInfo responseCert = null;
                    // If obj is not a CertInfo, the cast fails, the exception is swallowed and
                    // responseCert stays null. A null obj ends up the same way, and both fall into
                    // the conversion-error branch below.
                    try {
                        responseCert = (CertInfo) message.obj;
                    } catch (Exception e) {
                    }
                    if (responseCert != null) {
                        this.listener.onCertLoaded(responseCert);
                    } else {
                        CommandMessage commandMessage = new CommandMessage();
                        commandMessage.setResult("0x00b10000");
                        commandMessage.setMsg("cert data conversion exception.");
                        this.listener.onError(commandMessage);
                    }
                    break;
                case MSG_FAILURE:
                    // obj is expected to be a CommandMessage, since both failure paths in request
                    // build one.
                    this.listener.onError((CommandMessage) message.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 发送消息到指定处理器
     */
    private void sendResult(ResultHandler target, int action, Object result) {
        // A null target drops the result silently.
        if (null != target) {
            Message message = new Message();
            message.what = action;
            message.obj = result;
            target.sendMessage(message);
        }
    }

    /**
     * 设置消息处理器
     *
     * @param handler 处理器
     */
    private void setHandler(ResultHandler handler) {
        this.handler = handler;
    }

    /**
     * 开启处理
     *
     * @param listener 注册监听
     */
    private void startRequest(CertCallback listener) {
        setHandler(new ResultHandler(this.context, listener));
    }

    /**
     * 请求证书
     *
     * @param sdkParam        sdk参数
     * @param request         证书请求
     * @param serviceCallback 回调监听
     */
    @Override
    public void request(@NonNull ChannelConfig sdkParam, @NonNull BaseRequest request,
                        ServiceCallback serviceCallback) {
        try {
            // Both checks throw checked exceptions, which rethrowUnchecked passes on unwrapped.
            // Nothing is sent to the callback in these cases.
            if (!(request instanceof CertQueryRequest)) {
                throw new Exception("Please enter the correct request parameters.");
            }
            if (!(serviceCallback instanceof CertCallback)) {
                throw new Exception("Please enter the correct request listener.");
            }
            startRequest((CertCallback) serviceCallback);
            // This is copied into a final local before the asynchronous call. That way the
            // callbacks post to this request's handler even if a later request replaces the field.
            final ResultHandler resultHandler = handler;
            quatetix.saas.mobileshield.sdk.cert.request.CertRequester certRequester =
                    new quatetix.saas.mobileshield.sdk.cert.request.CertRequester(this.context);
            // The query goes to revokeCertHg along with CertResult.class. The outcome comes back
            // through onObject or onRecord and is posted via sendResult, so the listener runs on
            // the handler's thread whichever thread calls back.
            certRequester.revokeCertHg(sdkParam, (CertQueryRequest) request,
                    new ObjectCallback() {
                        /**
                         * 回调证书结果
                         *
                         * @param object 证书结果
                         */
                        @Override
                        public void onObject(Object object) {
                            Object object1;
                            CertResult certResult = (CertResult) object;
                            int msgId;
                            // Example: a CertResult whose applyResult holds a CertInfo posts
                            // MSG_SUCCESS with that CertInfo. A null result or null applyResult
                            // posts MSG_FAILURE with result code 0x00b20000 and no message. A
                            // non-null applyResult with a null responseCert still posts
                            // MSG_SUCCESS, which ResultHandler then reports as error 0x00b10000.
                            if (certResult != null && certResult.applyResult != null) {
                                msgId = MSG_SUCCESS;
                                object1 = certResult.applyResult.getResponseCert();
                            } else {
                                msgId = MSG_FAILURE;
                                object1 = new CommandMessage();
                                ((CommandMessage) object1).setResult("0x00b20000");
                            }
                            sendResult(resultHandler, msgId, object1);
                        }

                        /**
                         * 回调错误信息
                         *
                         * @param customEntity 错误信息
                         */
                        @Override
                        public void onRecord(SignedEnvelope.EnvelopeBody customEntity) {
                            // The envelope's code and message are copied into a CommandMessage so
                            // remote failures reach onError in the same form as local ones.
                            CommandMessage commandMessage = new CommandMessage();
                            commandMessage.setResult(customEntity.code);
                            commandMessage.setMsg((customEntity.message));
                            sendResult(resultHandler, MSG_FAILURE, commandMessage);
                        }
                    }, CertResult.class);
        } catch (Throwable th) {
            // The original throwable is rethrown, checked or not, without wrapping. The throw
            // keyword here only satisfies the compiler, because rethrowUnchecked never returns.
            throw rethrowUnchecked(th);
        }
    }

    /**
     * 原样抛出异常，不做包装
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so it cannot fail and the original exception
        // propagates unchanged.
        throw (T) thrown;
    }
}
