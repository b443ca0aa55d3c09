/*
 * Sends JSON POST requests on a background thread and runs certificate operations through
 * CertRequester, delivering each result to a listener through an Android Handler. For plain posts,
 * the service request is serialized with Gson and handed with its headers to a PlainStatusThread,
 * and CallbackHandler turns its message codes 100 and 102 into onMessage or onError. Each
 * certificate method builds a CertHandler and wraps the requester's outcome in an ObjectCallback.
 * postResult then forwards that outcome as a RESULT_OK or RESULT_ERROR message, so the
 * HandleListener receives either onHandleResult with CertData or onFrameResult with a
 * CommandMessage. Both handlers are created on the calling thread, so listeners run on that
 * thread's Looper. Stored entries are read and written through SdkStorageUtils with the kept
 * context.
 */
package quatetix.saas.mobileshield.sdk.request2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import quatetix.saas.mobileshield.sdk.business.entity.model.SignedEnvelope;
import quatetix.saas.mobileshield.sdk.business.callback.ObjectCallback;
import quatetix.saas.mobileshield.sdk.business.utils.SdkStorageUtils;
import quatetix.saas.mobileshield.sdk.cert.request.CertRequester;
import quatetix.saas.mobileshield.sdk.network2.CacheUtils;
import quatetix.saas.mobileshield.sdk.network2.PlainStatusThread;
import quatetix.saas.mobileshield.sdk.postinfo.model.SecretKeyResponse;
import quatetix.saas.mobileshield.sdk.callbacks.HandleListener;
import quatetix.saas.mobileshield.sdk.callbacks.MessageListener;
import quatetix.saas.mobileshield.sdk.request.model.AuthorizedRequest;
import quatetix.saas.mobileshield.sdk.request.model.CertData;
import quatetix.saas.mobileshield.sdk.request.model.CertRequest;
import quatetix.saas.mobileshield.sdk.request.model.CertResponse;
import quatetix.saas.mobileshield.sdk.request.model.ServiceRequest;
import quatetix.saas.mobileshield.sdk.service.callback.ServiceCallback;
import quatetix.saas.mobileshield.sdk.system.business.BusinessRequest;
import quatetix.saas.mobileshield.sdk.model.BaseRequest;
import quatetix.saas.mobileshield.sdk.model.ChannelConfig;
import quatetix.saas.mobileshield.sdk.model.CommandMessage;

/**
 * Request manager
 *
 */
public class RequestManager2 implements RequestApi {

    /**
     * Starts as an empty map, but the constructor replaces it with the caller's map, which may be
     * null; the local params in the post methods shadow it and hold JSON text instead.
     */
    private Map<String, String> params = new HashMap<String, String>();
    private final Context context;
    private final String deviceId;

    //message codes delivered to the certificate handler
    private static final int RESULT_OK = 190;
    /**
     * 190 and 191 only need to match between the postResult calls and CertHandler; they are
     * separate from the 100 and 102 codes that CallbackHandler reads.
     */
    private static final int RESULT_ERROR = 191;

    /**
     * The context is kept for storage, requester and handler construction; deviceId is not passed
     * in but taken here from the app package name.
     */
    public RequestManager2(@NonNull Context context, Map<String, String> params) {
        this.context = context;
        this.deviceId = CacheUtils.getAppPackageName(context);
        this.params = params;
    }

    /**
     * A new Message with what set to RESULT_OK or RESULT_ERROR is queued on the target handler, so
     * the listener runs on that handler's Looper thread rather than on whatever thread the
     * requester calls back from.
     */
    private void postResult(CertHandler target, int key, Object message) {
        Message msg = new Message();
        msg.what = key;
        msg.obj = message;
        target.sendMessage(msg);
    }

    //read a saved value
    @Override
    public String readEntry(String deviceId, String tag) {
        // The value is looked up under the concatenated key deviceId + tag, so deviceId "dev" and
        // tag "key" read the entry "devkey"; the deviceId parameter is used, not the field. A
        // stored value that is not a String fails the cast with ClassCastException.
        String value = (String) SdkStorageUtils.getYmDataEntries(context, deviceId, tag).get(deviceId + tag);
        return value;
    }

    @Override
    public void postRequest(String url, ServiceRequest serviceRequest,
                  MessageListener successListener) throws Exception {
        // An empty or null url is rejected before any headers, body or thread are created, so the
        // listener is never called on this path.
        if (CacheUtils.isEmpty(url)) {
            throw new Exception("urlIsEmptyOrNull");
        }
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        String params = new com.google.gson.GsonBuilder().disableHtmlEscaping().create().toJson(serviceRequest);

        // The thread is configured with the POST method, the JSON body and SecretKeyResponse as
        // its response type, and it is started only after the handler is attached two lines below.
        PlainStatusThread plainStatusThread = new PlainStatusThread(context, "post", SecretKeyResponse.class).setUrl(url).setHeaders(headers).setBody(params);
        // Created on the calling thread, so onMessage and onError later run there, and that thread
        // needs a Looper.
        CallbackHandler callbackHandler = new CallbackHandler(context, successListener);
        plainStatusThread.setHandler(callbackHandler).setHeaders(headers).start();
    }

    @Override
    public void postAuthorizedRequest(String url, AuthorizedRequest serviceRequest, String token,
                  String cardToken, MessageListener successListener) throws Exception {
        // The token is checked before the url, so a call with both empty reports
        // tokenIsEmptyOrNull.
        if (CacheUtils.isEmpty(token)) {
            throw new Exception("tokenIsEmptyOrNull");
        }
        if (CacheUtils.isEmpty(url)) {
            throw new Exception("urlIsEmptyOrNull");
        }

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("X-AUTH-TOKEN", token);

        String params = new com.google.gson.GsonBuilder().disableHtmlEscaping().create().toJson(serviceRequest);

        PlainStatusThread plainStatusThread = new PlainStatusThread(context, "post", SecretKeyResponse.class).setUrl(url).setHeaders(headers).setBody(params);
        CallbackHandler callbackHandler = new CallbackHandler(context, successListener);
        plainStatusThread.setHandler(callbackHandler).setHeaders(headers).start();
    }

    @Override
    public void applyCert(ChannelConfig channelConfig, BaseRequest baseRequest, ServiceCallback serviceCallback) throws Exception {

        // instanceof is false for null, so a null request or a null callback also gets this
        // exception, and nothing is sent.
        if (!(baseRequest instanceof CertRequest)) {
            throw new Exception("Please enter the correct request parameters.");
        }

        if (!(serviceCallback instanceof HandleListener)) {
            throw new Exception("Please enter the correct request listener.");
        }
        CertRequester certRequester = new CertRequester(context);

        // Each call gets its own handler, created before the request starts. The no-argument
        // Handler constructor binds to the calling thread's Looper. Certificate methods must run
        // on a thread that has one, such as the main thread, or construction throws.
        final CertHandler certHandler = new CertHandler(context, (HandleListener) serviceCallback);

        //callback of the certificate request result
        ObjectCallback objectCallback = new ObjectCallback() {
            @Override
            public void onObject(Object object) {
                // Success needs both a response and its data; otherwise the listener gets a
                // RESULT_ERROR CommandMessage carrying the fixed result code set here and no
                // message text.
                CertResponse response = (CertResponse) object;
                if (response != null && response.data != null) {
                    postResult(certHandler, RESULT_OK, response.data);
                } else {
                    CommandMessage commandMessage = new CommandMessage();
                    commandMessage.setResult("0x00b20000");
                    postResult(certHandler, RESULT_ERROR, commandMessage);
                }
            }

            @Override
            public void onRecord(SignedEnvelope.EnvelopeBody body) {
                // Failures reported by the server keep the body's code and message and also travel
                // as RESULT_ERROR, so the listener sees them through onFrameResult just like the
                // empty-response case.
                CommandMessage commandMessage = new CommandMessage();
                commandMessage.setResult(body.code);
                commandMessage.setMsg(body.message);
                postResult(certHandler, RESULT_ERROR, commandMessage);
            }
        };
        // The listener hears of the outcome only through the two callbacks above, by way of
        // postResult.
        certRequester.generateCert(channelConfig, (CertRequest) baseRequest, objectCallback, CertResponse.class);
    }

    @Override
    public void fetchCert(ServiceCallback serviceCallback) {
        // Unlike the other certificate calls, the callback type is not checked first. A callback
        // that is not a HandleListener throws ClassCastException here, before the request starts.
        final CertHandler certHandler = new CertHandler(context, (HandleListener) serviceCallback);
        // Takes no request object; the requester is asked through requestRandom with only the
        // callback and the result type.
        CertRequester certRequester = new CertRequester(context);

        //callback of the certificate request result
        ObjectCallback objectCallback = new ObjectCallback() {
            @Override
            public void onObject(Object object) {
                CertResponse response = (CertResponse) object;
                // Only the response is null-checked here, so a response with null data is posted
                // as RESULT_OK with a null payload, and CertHandler then reports it through
                // onFrameResult with its conversion error code instead of onHandleResult.
                if (response != null) {
                    postResult(certHandler, RESULT_OK, response.data);
                } else {
                    CommandMessage commandMessage = new CommandMessage();
                    commandMessage.setResult("0x00b20000");
                    postResult(certHandler, RESULT_ERROR, commandMessage);
                }
            }

            @Override
            public void onRecord(SignedEnvelope.EnvelopeBody body) {
                CommandMessage commandMessage = new CommandMessage();
                commandMessage.setResult(body.code);
                commandMessage.setMsg(body.message);
                postResult(certHandler, RESULT_ERROR, commandMessage);
            }
        };
        certRequester.requestRandom(objectCallback, CertResponse.class);
    }

    //try to obtain certificate
    @Override
    public void requestCert(BusinessRequest businessRequest, ServiceCallback serviceCallback) {
        // No type check here: a callback that is not a HandleListener throws ClassCastException
        // before sendBusinessCode runs, while a null callback passes the cast.
        final CertHandler certHandler = new CertHandler(context, (HandleListener) serviceCallback);
        CertRequester certRequester = new CertRequester(context);

        //callback of the certificate request result
        ObjectCallback objectCallback = new ObjectCallback() {
            @Override
            public void onObject(Object object) {
                CertResponse response = (CertResponse) object;
                if (response != null && response.data != null) {
                    postResult(certHandler, RESULT_OK, response.data);
                } else {
                    CommandMessage commandMessage = new CommandMessage();
                    commandMessage.setResult("0x00b20000");
                    postResult(certHandler, RESULT_ERROR, commandMessage);
                }
            }

            @Override
            public void onRecord(SignedEnvelope.EnvelopeBody body) {
                CommandMessage commandMessage = new CommandMessage();
                commandMessage.setResult(body.code);
                commandMessage.setMsg(body.message);
                postResult(certHandler, RESULT_ERROR, commandMessage);
            }
        };
        // The business request is forwarded unchanged, and results follow the same OK and ERROR
        // mapping as applyCert.
        certRequester.sendBusinessCode(businessRequest, objectCallback, CertResponse.class);
    }

    //Save information
    @Override
    public boolean saveEntry(String channelId, String key, String value) {
        // SdkStorageUtils.saveEntry receives the value before the key, the reverse of this
        // method's parameter order, and its boolean result is returned as is.
        return SdkStorageUtils.saveEntry(context, channelId, value, key);
    }

    @Override
    public void renewCert(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest baseRequest, ServiceCallback serviceCallback) throws Exception {

        // Same validation and result mapping as applyCert; only the requester call at the end
        // differs, here delayCert.
        if (!(baseRequest instanceof CertRequest)) {
            throw new Exception("Please enter the correct request parameters.");
        }

        if (!(serviceCallback instanceof HandleListener)) {
            throw new Exception("Please enter the correct request listener.");
        }

        final CertHandler certHandler = new CertHandler(context, (HandleListener) serviceCallback);
        CertRequester certRequester = new CertRequester(context);

        //callback of the certificate request result
        ObjectCallback objectCallback = new ObjectCallback() {
            @Override
            public void onObject(Object object) {
                CertResponse response = (CertResponse) object;
                if (response != null && response.data != null) {
                    postResult(certHandler, RESULT_OK, response.data);
                } else {
                    CommandMessage commandMessage = new CommandMessage();
                    commandMessage.setResult("0x00b20000");
                    postResult(certHandler, RESULT_ERROR, commandMessage);
                }
            }

            @Override
            public void onRecord(SignedEnvelope.EnvelopeBody body) {
                CommandMessage commandMessage = new CommandMessage();
                commandMessage.setResult(body.code);
                commandMessage.setMsg(body.message);
                postResult(certHandler, RESULT_ERROR, commandMessage);
            }
        };

        certRequester.delayCert(channelConfig, (CertRequest) baseRequest, objectCallback, CertResponse.class);
    }

    @Override
    public void updateCert(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest baseRequest, ServiceCallback serviceCallback) throws Exception {
        if (!(baseRequest instanceof CertRequest))
            throw new Exception("Please enter the correct request parameters.");

        if (!(serviceCallback instanceof HandleListener))
            throw new Exception("Please enter the correct request listener.");

        // Cast once up front and reused for the updateCert call below.
        CertRequest certRequest = (CertRequest) baseRequest;
        final CertHandler certHandler = new CertHandler(context, (HandleListener) serviceCallback);
        CertRequester certRequester = new CertRequester(context);

        //callback of the certificate request result
        ObjectCallback objectCallback = new ObjectCallback() {
            @Override
            public void onObject(Object object) {
                CertResponse response = (CertResponse) object;
                if (response != null && response.data != null) {
                    postResult(certHandler, RESULT_OK, response.data);
                } else {
                    CommandMessage commandMessage = new CommandMessage();
                    commandMessage.setResult("0x00b20000");
                    postResult(certHandler, RESULT_ERROR, commandMessage);
                }
            }

            @Override
            public void onRecord(SignedEnvelope.EnvelopeBody body) {
                CommandMessage commandMessage = new CommandMessage();
                commandMessage.setResult(body.code);
                commandMessage.setMsg(body.message);
                postResult(certHandler, RESULT_ERROR, commandMessage);
            }
        };
        certRequester.updateCert(channelConfig, certRequest, objectCallback, CertResponse.class);
    }

    @Override
    public void reissueCert(@NonNull ChannelConfig channelConfig, @NonNull BaseRequest baseRequest, ServiceCallback serviceCallback) throws Exception {

        if (!(baseRequest instanceof CertRequest))
            throw new Exception("Please enter the correct request parameters.");

        if (!(serviceCallback instanceof HandleListener))
            throw new Exception("Please enter the correct request listener.");

        // Same validation and result mapping as applyCert; the request goes to updateCertUserInfo.
        final CertHandler certHandler = new CertHandler(context, (HandleListener) serviceCallback);
        CertRequester certRequester = new CertRequester(context);

        //callback of the certificate request result
        ObjectCallback objectCallback = new ObjectCallback() {
            @Override
            public void onObject(Object object) {
                CertResponse response = (CertResponse) object;
                if (response != null && response.data != null) {
                    postResult(certHandler, RESULT_OK, response.data);
                } else {
                    CommandMessage commandMessage = new CommandMessage();
                    commandMessage.setResult("0x00b20000");
                    postResult(certHandler, RESULT_ERROR, commandMessage);
                }
            }

            @Override
            public void onRecord(SignedEnvelope.EnvelopeBody body) {
                CommandMessage commandMessage = new CommandMessage();
                commandMessage.setResult(body.code);
                commandMessage.setMsg(body.message);
                postResult(certHandler, RESULT_ERROR, commandMessage);
            }
        };
        certRequester.updateCertUserInfo(channelConfig, (CertRequest) baseRequest, objectCallback, CertResponse.class);
    }

    //Deliver requested message
    public static class CallbackHandler extends Handler {

        /**
         * Weak, so a queued message does not keep the context alive; once the context is
         * collected, handleMessage drops messages without calling the listener.
         */
        private final WeakReference<Context> weakReference;
        private final MessageListener SuccessListener;

        public CallbackHandler(Context context, MessageListener successListener) {
            weakReference = new WeakReference<>(context);
            this.SuccessListener = successListener;
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            int what = msg.what;
            Context context = weakReference.get();
            if (context == null) return;
            // Code 100 carries the response text and 102 an error string; any other code is
            // ignored and the listener is not called.
            switch (what) {
                case 100:
                    String str = null;
                    try {
                        // A payload that is not a String throws ClassCastException, which is
                        // swallowed, so both a null payload and a wrongly typed one end in onError
                        // with the fixed code below.
                        str = (String) msg.obj;
                    } catch (Exception e) {

                    }
                    if (str != null) {
                        SuccessListener.onMessage(str);
                    } else {
                        SuccessListener.onError("0X00520000");
                    }
                    break;
                // Request exception
                case 102:

                    // Cast without a guard, so the payload is passed to onError as is, null
                    // included.
                    SuccessListener.onError((String) msg.obj);
                    break;
            }
        }
    }

    //certificate handler
    private static class CertHandler extends Handler {
        /**
         * Only the context is held weakly; the listener is held strongly for as long as the
         * handler lives.
         */
        private final WeakReference<Context> weakReference;
        private final HandleListener certCallback;

        CertHandler(Context context, HandleListener certCallback) {
            this.weakReference = new WeakReference<>(context);
            this.certCallback = certCallback;
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            int what = msg.what;
            Context context = weakReference.get();
            // If the context is gone, the result is discarded, and neither onHandleResult nor
            // onFrameResult is called.
            if (context == null) return;
            switch (what) {
                case RESULT_OK:
                    CertData certData = null;
                    try {
                        // A null or non-CertData payload leaves certData null, which turns a
                        // RESULT_OK message into an onFrameResult error with the code and text
                        // below.
                        certData = (CertData) msg.obj;
                    } catch (Exception e) {

                    }
                    if (certData != null) {
                        certCallback.onHandleResult(certData);
                    } else {
                        CommandMessage commandMessage = new CommandMessage();
                        commandMessage.setResult("0x00b10000");
                        commandMessage.setMsg("cert data conversion exception.");
                        certCallback.onFrameResult(commandMessage);
                    }
                    break;
                case RESULT_ERROR:
                    // Every RESULT_ERROR posted in this file carries a CommandMessage, built
                    // either from the envelope body or with the fixed empty-response code.
                    certCallback.onFrameResult((CommandMessage) msg.obj);
                    break;
            }
        }
    }

}
