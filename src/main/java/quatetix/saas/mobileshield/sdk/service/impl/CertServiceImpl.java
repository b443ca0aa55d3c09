/*
 * Checks the request and listener types for a certificate call, wraps the listener in a per-call
 * ResultHandler bound to the calling thread's Looper, and hands the request to a new
 * CertRequester. CertRequester's onObject and onRecord callbacks turn the reply into a message:
 * code 190 carries a CertDetail and code 191 carries a CommandMessage. dispatch queues that
 * message on the handler, and handleMessage then calls onCertDetail or onResult. Only
 * generateCert, updateCert and revokeCert follow this path; the other operations throw at once.
 * Exceptions raised in the request methods reach the caller through rethrow without a throws
 * clause.
 */
package quatetix.saas.mobileshield.sdk.service.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import quatetix.saas.mobileshield.sdk.business.callback.ObjectCallback;
import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope;
import quatetix.saas.mobileshield.sdk.cert.request.CertRequester;
import quatetix.saas.mobileshield.sdk.service.CertService;
import quatetix.saas.mobileshield.sdk.service.callback.ServiceCallback;
import quatetix.saas.mobileshield.sdk.model.BaseRequest;
import quatetix.saas.mobileshield.sdk.model.ChannelConfig;
import quatetix.saas.mobileshield.sdk.model.CommandMessage;
import quatetix.saas.mobileshield.sdk.service.cert.listener.ServiceListener;
import quatetix.saas.mobileshield.sdk.request.model.CertDownloadRequest;
import quatetix.saas.mobileshield.sdk.request.model.CertIssueRequest;
import quatetix.saas.mobileshield.sdk.request.model.CertRevokeRequest;
import quatetix.saas.mobileshield.sdk.response.model.CertDetail;
import quatetix.saas.mobileshield.sdk.response.model.CertResult;

/**
 * Runs certificate requests through CertRequester and posts each outcome to a ServiceListener via
 * a Handler. Each request's result goes to the listener passed with that request.
 */
public class CertServiceImpl implements CertService {
    /**
     * One instance per request, holding the listener strongly and the context weakly. The implicit
     * no-argument Handler constructor binds it to the Looper of the thread that calls the service
     * method. On a thread without a Looper that constructor throws, and the error leaves through
     * rethrow.
     */
    private static class ResultHandler extends Handler {
        private final WeakReference<Context> contextRef;
        private final ServiceListener listener;

        ResultHandler(Context context, ServiceListener listener) {
            this.contextRef = new WeakReference<>(context);
            this.listener = listener;
        }


        /**
         * Delivers one result per message; a what value other than 190 or 191 is ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            // If the context has been garbage collected, the result is dropped and the listener
            // hears nothing.
            final Context context = contextRef.get();
            if (null == context) {
                return;
            }

            switch (msg.what) {
                //成功
                case 190:
                    // The cast is guarded, so a payload that is not a CertDetail falls to the
                    // error branch instead of throwing on the handler thread. A null payload lands
                    // there too: a reply whose response exists but whose getResponseCert() is null
                    // is sent as 190 with obj null, and is reported as result 0x00b10000.
                    CertDetail detail = null;
                    try {
                        detail = (CertDetail) msg.obj;
                    } catch (Exception e) {
                    }
                    if (null != detail) {
                        listener.onCertDetail(detail);
                    } else {
                        CommandMessage message = new CommandMessage();
                        message.setResult("0x00b10000");
                        message.setMsg("cert data conversion exception.");
                        listener.onResult(message);
                    }
                    break;
                //失败
                case 191:
                    // No guard here, because every 191 message is built by onObject or onRecord
                    // with a CommandMessage payload.
                    CommandMessage message = (CommandMessage) msg.obj;
                    listener.onResult(message);
            }
        }
    }

    /**
     * Context shared by every request; each call passes it to a new CertRequester and a new
     * ResultHandler.
     */
    private final Context context;

    public CertServiceImpl(Context context) {
        this.context = context;
    }

    /**
     * Queues the result on the handler's Looper instead of calling the listener directly, so the
     * listener runs on that thread and not on whatever thread CertRequester calls back on. A null
     * target makes this a no-op.
     */
    private void dispatch(ResultHandler target, int what, Object obj) {
        if (null != target) {
            Message resultMessage = new Message();
            resultMessage.what = what;
            resultMessage.obj = obj;
            target.sendMessage(resultMessage);
        }
    }

    /**
     * Always fails with an Exception whose message is Not implemented., which rethrow passes to
     * the caller unchecked; the callback is never used.
     */
    @Override
    public void issueCert(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) {
        try {
            throw new Exception("Not implemented.");
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Issues a certificate from a CertIssueRequest; the outcome reaches the listener through the
     * handler queue, and on success it is a CertDetail passed to onCertDetail.
     */
    @Override
    public void generateCert(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) {
        try {
            // The request is checked before the listener, so a null or wrongly typed request fails
            // with the parameters message even when the callback is also wrong.
            if (!(request instanceof CertIssueRequest)) {
                throw new Exception("Please enter the correct request parameters.");
            }
            if (!(callback instanceof ServiceListener)) {
                throw new Exception("Please enter the correct request listener.");
            }
            // Created before the request is sent, so the handler already exists whenever
            // CertRequester replies.
            final ResultHandler resultHandler = new ResultHandler(context, (ServiceListener) callback);
            CertRequester requester = new CertRequester(context);
            // CertResult.class tells the requester which type to produce for onObject.
            requester.generateCert(channelConfig, (CertIssueRequest) request, new ObjectCallback() {
                @Override
                public void onObject(Object object) {
                    // A null result, or one without a response, counts as failure with result code
                    // 0x00b20000 and no message text.
                    CertResult certResult = (CertResult) object;
                    int what;
                    Object resultObject;

                    if (null != certResult && null != certResult.response) {
                        what = 190;
                        resultObject = certResult.response.getResponseCert();
                    } else {
                        what = 191;
                        CommandMessage message = new CommandMessage();
                        message.setResult("0x00b20000");
                        resultObject = message;
                    }

                    dispatch(resultHandler, what, resultObject);
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody eBody) {
                    CommandMessage message = new CommandMessage();
                    message.setResult(eBody.code);
                    message.setMsg(eBody.message);
                    dispatch(resultHandler, 191, message);
                }
            }, CertResult.class);

        } catch (Throwable e) {
            // Type-check failures and anything else thrown before requester.generateCert returns
            // leave here unchanged.
            throw rethrow(e);
        }
    }

    /**
     * Not implemented: throws on every call, like issueCert.
     */
    @Override
    public void renewCert(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) {
        try {
            throw new Exception("Not implemented.");
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Same flow as generateCert, but it requires a CertDownloadRequest and calls
     * CertRequester.updateCert; success still yields a CertDetail.
     */
    @Override
    public void updateCert(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) {
        try {
            if (!(request instanceof CertDownloadRequest)) {
                throw new Exception("Please enter the correct request parameters.");
            }
            if (!(callback instanceof ServiceListener)) {
                throw new Exception("Please enter the correct request listener.");
            }
            final ResultHandler resultHandler = new ResultHandler(context, (ServiceListener) callback);
            CertRequester requester = new CertRequester(context);
            requester.updateCert(channelConfig, (CertDownloadRequest) request, new ObjectCallback() {
                @Override
                public void onObject(Object object) {
                    CertResult certResult = (CertResult) object;
                    int what;
                    Object resultObject;

                    if (null != certResult && null != certResult.response) {
                        what = 190;
                        resultObject = certResult.response.getResponseCert();
                    } else {
                        what = 191;
                        CommandMessage message = new CommandMessage();
                        message.setResult("0x00b20000");
                        resultObject = message;
                    }

                    dispatch(resultHandler, what, resultObject);
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody eBody) {
                    CommandMessage message = new CommandMessage();
                    message.setResult(eBody.code);
                    message.setMsg(eBody.message);
                    dispatch(resultHandler, 191, message);
                }
            }, CertResult.class);

        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Not implemented: throws on every call.
     */
    @Override
    public void delayCert(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) {
        try {
            throw new Exception("Not implemented.");
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Not implemented: throws on every call.
     */
    @Override
    public void updateCertUserInfo(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) {
        try {
            throw new Exception("Not implemented.");
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Same flow with a CertRevokeRequest and CertRequester.revokeCert. A successful revocation is
     * also reported through onCertDetail, with whatever certificate the reply carries, not through
     * onResult.
     */
    @Override
    public void revokeCert(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) {
        try {
            if (!(request instanceof CertRevokeRequest)) {
                throw new Exception("Please enter the correct request parameters.");
            }
            if (!(callback instanceof ServiceListener)) {
                throw new Exception("Please enter the correct request listener.");
            }
            final ResultHandler resultHandler = new ResultHandler(context, (ServiceListener) callback);
            CertRequester requester = new CertRequester(context);
            requester.revokeCert(channelConfig, (CertRevokeRequest) request, new ObjectCallback() {
                @Override
                public void onObject(Object object) {
                    CertResult certResult = (CertResult) object;
                    int what;
                    Object resultObject;

                    if (null != certResult && null != certResult.response) {
                        what = 190;
                        resultObject = certResult.response.getResponseCert();
                    } else {
                        what = 191;
                        CommandMessage message = new CommandMessage();
                        message.setResult("0x00b20000");
                        resultObject = message;
                    }

                    dispatch(resultHandler, what, resultObject);
                }

                @Override
                public void onRecord(SignedEnvelope.EnvelopeBody eBody) {
                    CommandMessage message = new CommandMessage();
                    message.setResult(eBody.code);
                    message.setMsg(eBody.message);
                    dispatch(resultHandler, 191, message);
                }
            }, CertResult.class);

        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Not implemented: throws on every call.
     */
    @Override
    public void revokeCertHg(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) {
        try {
            throw new Exception("Not implemented.");
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Not implemented: throws on every call.
     */
    @Override
    public void checkCertLegal(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) {
        try {
            throw new Exception("Not implemented.");
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Not implemented: throws on every call.
     */
    @Override
    public void sendBusinessCode(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) {
        try {
            throw new Exception("Not implemented.");
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Not implemented: throws on every call.
     */
    @Override
    public void requestRandom(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) {
        try {
            throw new Exception("Not implemented.");
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // 不声明受检异常而原样重新抛出
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable, checked or not, is
        // thrown unchanged. T is inferred as RuntimeException at the call sites. The
        // RuntimeException return type lets callers write throw rethrow(e), although this method
        // never returns normally.
        throw (T) thrown;
    }
}
