/*
 * Sends certificate-management commands through a CertRequester and delivers each outcome to a
 * CertResultListener on the caller's Looper thread. Each public operation checks that the request
 * is its own request subclass and that the callback is a CertResultListener. It then passes a
 * fixed command string such as "NEW_CERT" to executeRequest. executeRequest builds a per-call
 * CertResultHandler and maps the requester's answer to message code 190, carrying the response's
 * cert data, or 191, carrying a CommandMessage with a result code and text. The handler calls
 * onCertLoaded for usable cert data and onSuccess for the other outcomes, and drops the message if
 * the context has been reclaimed. The only state shared between calls is the context given to the
 * constructor.
 */
package quatetix.saas.mobileshield.sdk.cert.operation;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import quatetix.saas.mobileshield.sdk.business.callback.ObjectCallback;
import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.apply.DamageReplaceRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.apply.InfoChangeRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.apply.LostReplaceRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.apply.NewCertRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.apply.UpdateCertRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.ExceptionHandlingRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.ObtainCertRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.RecoverKeyRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.RevokeCertRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.SearchInfoRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.StopBusRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.StoreBaseInfoRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.UnlockCertRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.UpdateBusStatusRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.UploadAttachmentRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.UploadKeyRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.response.CertData;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.response.CertResult;
import quatetix.saas.mobileshield.sdk.cert.listener.CertResultListener;
import quatetix.saas.mobileshield.sdk.cert.request.CertRequester;
import quatetix.saas.mobileshield.sdk.model.BaseRequest;
import quatetix.saas.mobileshield.sdk.model.ChannelConfig;
import quatetix.saas.mobileshield.sdk.model.CommandMessage;
import quatetix.saas.mobileshield.sdk.service.callback.ServiceCallback;

/**
 * Keeps no per-request state, so one instance can issue several operations in turn or side by
 * side; each call builds its own requester and handler.
 */
public class CertOperator {

    /**
     * Held strongly here and handed to each requester and handler; the handler keeps only a weak
     * reference to it.
     */
    private final Context context;

    /**
     * Nothing is checked here; with a null context every CertResultHandler skips its listener,
     * because its weak reference then returns null.
     */
    public CertOperator(Context context) {
        this.context = context;
    }

    // 证书业务相关请求处理，主要包括：请求报文、发送请求、响应结果处理等处理
    private void executeRequest(@NonNull ChannelConfig channelConfig, String certCMD, @NonNull BaseRequest request, ServiceCallback callback) {

        // A fresh requester is created for every call, so no request state is shared between
        // operations.
        // Each call gets its own handler bound to its own listener, created before the request is
        // sent. The cast relies on the instanceof check each public method makes before calling
        // here. The no-argument Handler constructor binds to the Looper of the calling thread.
        // Callers therefore need a thread with a Looper, or the constructor throws, and listener
        // callbacks run on that thread.
        final CertResultHandler resultHandler = new CertResultHandler(context, (CertResultListener) callback);
        CertRequester requester = new CertRequester(context);
        // CertResult.class is passed as the expected result type, matching the casts in onObject;
        // the answer arrives through either onObject or onRecord.
        requester.certOperate(channelConfig, certCMD, request, new ObjectCallback() {
            @Override
            public void onObject(Object object) {
                // A missing result, or a result without a body, is posted as failure code 191 with
                // a fixed result string and no message text. The listener is still notified
                // instead of waiting for nothing.
                if (object == null || ((CertResult) object).body == null) {
                    CommandMessage commandMessage = new CommandMessage();
                    commandMessage.setResult("0x00b20000");
                    resultHandler.obtainMessage(191, commandMessage).sendToTarget();
                } else {
                    // getResponseCert() may still yield null; the handler's 190 case turns that
                    // into a conversion error rather than calling onCertLoaded with null.
                    resultHandler.obtainMessage(190, ((CertResult) object).body.getResponseCert()).sendToTarget();
                }
            }

            @Override
            public void onRecord(SignedEnvelope.EnvelopeBody signedData) {
                CommandMessage commandMessage = new CommandMessage();
                commandMessage.setResult(signedData.code);
                commandMessage.setMsg(signedData.message);
                resultHandler.obtainMessage(191, commandMessage).sendToTarget();
            }
        }, CertResult.class);
    }

    /**
     * Validation runs before anything is created or sent, and the request check comes first. For
     * example, passing an UpdateCertRequest together with a wrong listener throws the parameters
     * message, not the listener message.
     */
    public void newCert(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) throws Exception {

        if (!(request instanceof NewCertRequest)) {
            throw new Exception("Please enter the correct request parameters.");
        }

        if (!(callback instanceof CertResultListener)) {
            throw new Exception("Please enter the correct request listener.");
        }
        // The cast only narrows the static type, since executeRequest accepts any BaseRequest; the
        // command string is what tells this call apart from the other operations here.
        executeRequest(channelConfig, "NEW_CERT", (NewCertRequest) request, callback);
    }

    /**
     * Same checks in the same order as newCert, sent with the UPDATE_CERT command.
     */
    public void updateCert(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) throws Exception {

        if (!(request instanceof UpdateCertRequest)) {
            throw new Exception("Please enter the correct request parameters.");
        }

        if (!(callback instanceof CertResultListener)) {
            throw new Exception("Please enter the correct request listener.");
        }
        executeRequest(channelConfig, "UPDATE_CERT", (UpdateCertRequest) request, callback);
    }

    /**
     * Same pattern; a LostReplaceRequest is required and the command sent is LOST_REPLACE.
     */
    public void lostReplace(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) throws Exception {

        if (!(request instanceof LostReplaceRequest)) {
            throw new Exception("Please enter the correct request parameters.");
        }

        if (!(callback instanceof CertResultListener)) {
            throw new Exception("Please enter the correct request listener.");
        }
        executeRequest(channelConfig, "LOST_REPLACE", (LostReplaceRequest) request, callback);
    }

    /**
     * Same pattern; a DamageReplaceRequest is required and the command sent is DAMAGE_REPLACE.
     */
    public void damageReplace(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) throws Exception {

        if (!(request instanceof DamageReplaceRequest)) {
            throw new Exception("Please enter the correct request parameters.");
        }

        if (!(callback instanceof CertResultListener)) {
            throw new Exception("Please enter the correct request listener.");
        }
        executeRequest(channelConfig, "DAMAGE_REPLACE", (DamageReplaceRequest) request, callback);
    }

    public void infoChange(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) throws Exception {

        if (!(request instanceof InfoChangeRequest)) {
            throw new Exception("Please enter the correct request parameters.");
        }

        if (!(callback instanceof CertResultListener)) {
            throw new Exception("Please enter the correct request listener.");
        }
        executeRequest(channelConfig, "INFO_CHANGE", (InfoChangeRequest) request, callback);
    }

    /**
     * Same pattern; an UploadKeyRequest is required and the command sent is UPLOAD_KEY.
     */
    public void uploadKey(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) throws Exception {

        if (!(request instanceof UploadKeyRequest)) {
            throw new Exception("Please enter the correct request parameters.");
        }

        if (!(callback instanceof CertResultListener)) {
            throw new Exception("Please enter the correct request listener.");
        }
        executeRequest(channelConfig, "UPLOAD_KEY", (UploadKeyRequest) request, callback);
    }

    /**
     * Unlike the other operations, this one declares no checked exception, yet the same validation
     * exceptions still reach the caller. The catch rethrows them unchanged through sneakyThrow, so
     * callers cannot rely on only unchecked exceptions escaping.
     */
    public void obtainCert(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) {
        try {
            if (!(request instanceof ObtainCertRequest)) {
                throw new Exception("Please enter the correct request parameters.");
            }

            if (!(callback instanceof CertResultListener)) {
                throw new Exception("Please enter the correct request listener.");
            }
            executeRequest(channelConfig, "OBTAIN_CERT", (ObtainCertRequest) request, callback);
        } catch (Throwable e) {
            // The throw keyword only satisfies the compiler, since sneakyThrow never returns
            // normally.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        // The cast to T is unchecked and erased at runtime, so T is inferred as RuntimeException
        // at the call site and the checked exception passes through unwrapped.
        throw (T) ex;
    }

    /**
     * Same checks as newCert; only an ExceptionHandlingRequest passes, and the command sent is
     * EXCEPTION_HANDLING.
     */
    public void exceptionHandling(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) throws Exception {

        if (!(request instanceof ExceptionHandlingRequest)) {
            throw new Exception("Please enter the correct request parameters.");
        }

        if (!(callback instanceof CertResultListener)) {
            throw new Exception("Please enter the correct request listener.");
        }
        executeRequest(channelConfig, "EXCEPTION_HANDLING", (ExceptionHandlingRequest) request, callback);
    }

    public void revokeCert(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) throws Exception {

        if (!(request instanceof RevokeCertRequest)) {
            throw new Exception("Please enter the correct request parameters.");
        }

        if (!(callback instanceof CertResultListener)) {
            throw new Exception("Please enter the correct request listener.");
        }
        executeRequest(channelConfig, "REVOKE_CERT", (RevokeCertRequest) request, callback);
    }

    public void unlockCert(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) throws Exception {

        if (!(request instanceof UnlockCertRequest)) {
            throw new Exception("Please enter the correct request parameters.");
        }

        if (!(callback instanceof CertResultListener)) {
            throw new Exception("Please enter the correct request listener.");
        }
        executeRequest(channelConfig, "UNLOCK_CERT", (UnlockCertRequest) request, callback);
    }

    /**
     * Same pattern; a SearchInfoRequest is required, and results still arrive through onCertLoaded
     * or onSuccess like every other operation.
     */
    public void searchInfo(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) throws Exception {

        if (!(request instanceof SearchInfoRequest)) {
            throw new Exception("Please enter the correct request parameters.");
        }

        if (!(callback instanceof CertResultListener)) {
            throw new Exception("Please enter the correct request listener.");
        }
        executeRequest(channelConfig, "SEARCH_INFO", (SearchInfoRequest) request, callback);
    }

    public void storeBaseInfo(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) throws Exception {

        if (!(request instanceof StoreBaseInfoRequest)) {
            throw new Exception("Please enter the correct request parameters.");
        }

        if (!(callback instanceof CertResultListener)) {
            throw new Exception("Please enter the correct request listener.");
        }
        executeRequest(channelConfig, "STORE_BASE_INFO", (StoreBaseInfoRequest) request, callback);
    }

    public void updateBusStatus(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) throws Exception {

        if (!(request instanceof UpdateBusStatusRequest)) {
            throw new Exception("Please enter the correct request parameters.");
        }

        if (!(callback instanceof CertResultListener)) {
            throw new Exception("Please enter the correct request listener.");
        }
        executeRequest(channelConfig, "UPDATE_BUS_STATUS", (UpdateBusStatusRequest) request, callback);
    }

    /**
     * Same pattern; a StopBusRequest is required and the command sent is STOP_BUS.
     */
    public void stopBus(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) throws Exception {

        if (!(request instanceof StopBusRequest)) {
            throw new Exception("Please enter the correct request parameters.");
        }

        if (!(callback instanceof CertResultListener)) {
            throw new Exception("Please enter the correct request listener.");
        }
        executeRequest(channelConfig, "STOP_BUS", (StopBusRequest) request, callback);
    }

    public void uploadAttachment(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) throws Exception {

        if (!(request instanceof UploadAttachmentRequest)) {
            throw new Exception("Please enter the correct request parameters.");
        }

        if (!(callback instanceof CertResultListener)) {
            throw new Exception("Please enter the correct request listener.");
        }
        executeRequest(channelConfig, "UPLOAD_ATTACHMENT", (UploadAttachmentRequest) request, callback);
    }

    /**
     * Same pattern; a RecoverKeyRequest is required and the command sent is RECOVER_KEY.
     */
    public void recoverKey(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest request, ServiceCallback callback) throws Exception {

        if (!(request instanceof RecoverKeyRequest)) {
            throw new Exception("Please enter the correct request parameters.");
        }

        if (!(callback instanceof CertResultListener)) {
            throw new Exception("Please enter the correct request listener.");
        }
        executeRequest(channelConfig, "RECOVER_KEY", (RecoverKeyRequest) request, callback);
    }

    /**
     * Static nested, so it holds no reference to the enclosing CertOperator. It keeps the context
     * only weakly but holds the listener strongly for as long as the handler or its queued
     * messages are reachable.
     */
    private static class CertResultHandler extends Handler {

        private final WeakReference<Context> contextRef;
        private final CertResultListener listener;

        CertResultHandler(Context context, CertResultListener listener) {
            contextRef = new WeakReference<>(context);
            this.listener = listener;
        }

        /**
         * Runs on the Looper thread the handler was created on, after the requester's callback has
         * posted either a 190 or a 191 message.
         */
        @Override
        public void handleMessage(Message message) {

            Context context = contextRef.get();
            // If the context has been collected, the message is discarded and the listener is
            // never told the outcome of this request.
            if (context != null) {
                switch (message.what) {

                    // Codes 190 and 191 must match the values executeRequest posts to this
                    // handler. Any other code is ignored without notifying the listener.
                    case 190: // request succeeded, obj carries the cert data
                        CertData certData = null;
                        try {
                            // A ClassCastException from a non-CertData object is swallowed and
                            // leaves certData null. A null obj casts without error and also leaves
                            // it null, so both reach the conversion-error branch.
                            certData = (CertData) message.obj;
                        } catch (Exception e) {
                            // reported as a conversion error below
                        }
                        if (certData != null) {
                            listener.onCertLoaded(certData);
                        } else {
                            CommandMessage result = new CommandMessage();
                            result.setResult("0x00b10000");
                            result.setMsg("cert data conversion exception.");
                            // Conversion failures go through onSuccess with their own result code,
                            // different from the code used for an empty result in executeRequest,
                            // so listeners tell outcomes apart by the result code, not by which
                            // method is called.
                            listener.onSuccess(result);
                        }
                        break;
                    case 191: // request failed, obj carries the error message
                        // No guard is needed here, because both places that post 191 in
                        // executeRequest put a CommandMessage in obj.
                        CommandMessage message1 = (CommandMessage) message.obj;
                        listener.onSuccess(message1);
                        break;
                }
            }
        }
    }
}
