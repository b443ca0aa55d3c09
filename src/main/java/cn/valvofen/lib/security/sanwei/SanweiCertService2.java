/*
 * Issues certificate requests for one CA channel through the mobile shield SDK and reports each
 * outcome to a CertEventListener. Each working method logs its start and builds a ChannelConfig or
 * business model from the algorithm, the user and the app key and secret held since construction.
 * It then hands a request to the SDK along with an anonymous callback that captures the method's
 * final parameters. The SDK answers either through the callback's result method or through its
 * request/error method, and each branch turns that answer into a listener notification. An
 * exception thrown while building or sending the request is caught and reported as a failure with
 * a fixed message. SanweiServiceFactory returns this class when the service name is "10001".
 */
package cn.valvofen.lib.security.sanwei;

import cn.talrolor.lib.util.codec.CodecUtils;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.date.DateUtils;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.text.StringUtils;
import cn.valvofen.lib.security.util.BusinessModelFactory;
import cn.valvofen.lib.security.core.CertEventListener;
import cn.valvofen.lib.security.core.ISecurityResultHandler;
import cn.valvofen.lib.security.model.Cert;
import cn.valvofen.lib.security.model.EnumAlgorithm;
import cn.valvofen.lib.security.model.InvoiceTitle;
import cn.valvofen.lib.security.model.SecurityUser;
import cn.valvofen.lib.security.model.net.CAToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import quatetix.saas.mobileshield.sdk.business.callback.MessageCallback;
import quatetix.saas.mobileshield.sdk.callback.TaskCallback;
import quatetix.saas.mobileshield.sdk.cert.apply.CertCreateRequest;
import quatetix.saas.mobileshield.sdk.cert.apply.CertRenewRequest;
import quatetix.saas.mobileshield.sdk.cert.data.CertDetailInfo;
import quatetix.saas.mobileshield.sdk.cert.request2.CertRequestDispatcher;
import quatetix.saas.mobileshield.sdk.listener.CommandListener;
import quatetix.saas.mobileshield.sdk.model.ChannelConfig;
import quatetix.saas.mobileshield.sdk.model.CommandMessage;

//@formatter:off
public class SanweiCertService2 implements SecurityService {
    /**
     * Set once by the constructor and never reassigned; every ChannelConfig and business model
     * built by this class receives this pair.
     */
    private String appKey;
    private String appSecret;

    public SanweiCertService2(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    /**
     * Builds a new list on each call, so a caller may change it without affecting others; the
     * order is RSA_2048 then SM2.
     */
    @Override
    public List<EnumAlgorithm> getAlgorithms() {
        List<EnumAlgorithm> list = new ArrayList<EnumAlgorithm>();
        list.add(EnumAlgorithm.RSA_2048);
        list.add(EnumAlgorithm.SM2);
        return list;
    }

    /**
     * Reports through notifyCertResult(success, exists, message, cert); exactly one of success or
     * exists is true only on the two non-failure outcomes below.
     */
    @Override
    public void applyCert(final EnumAlgorithm algorithm, final SecurityUser user, final int certValidityPeriod, final CertEventListener listener) {
        Logger.info(LogModule.SECURITY, "Start apply cert, algorithm: [%s], certValidityPeriod: [%s], user: [%s]", algorithm, certValidityPeriod, user);
        try {
            // A new dispatcher is created from the application context on every call; nothing is
            // cached between requests.
            CommandListener dispatcher = new CertRequestDispatcher(AppContextHolder.getContext());
            ChannelConfig channelConfig = BusinessModelFactory.createKeyParams(algorithm, user, appKey, appSecret);
            CertCreateRequest request = new CertCreateRequest();
            // The token and DN come straight from the user, and the validity period is passed
            // through unchanged without any range check here.
            request.token = user.getToken();
            request.dn = user.getDn();
            request.certValidityPeriod = certValidityPeriod;
            dispatcher.createCert(channelConfig, request, new TaskCallback() {
                @Override
                public void onResult(CertDetailInfo cert) {
                    // A result callback that carries no certificate is reported as a failure
                    // rather than a success, with exists left false.
                    if (cert != null) {
                        Cert c = BusinessModelFactory.buildCert(algorithm, cert);
                        Logger.info(LogModule.SECURITY, "Apply cert success, algorithm: [%s], certValidityPeriod: [%s], user: [%s], cert: [%s]",
                            algorithm, certValidityPeriod, user, c);
                        listener.notifyCertResult(true, false, null, c);
                    } else {
                        Logger.warn(LogModule.SECURITY, "Apply cert success, cert is null, algorithm: [%s], certValidityPeriod: [%s], user: [%s]",
                            algorithm, certValidityPeriod, user);
                        listener.notifyCertResult(false, false, "申请证书失败 [证书为空]", null);
                    }
                }

                @Override
                public void onRequest(CommandMessage command) {
                    // The result code is upper-cased before comparison, so "0x00000057" also
                    // matches. This code is reported as success=false but exists=true, letting the
                    // caller tell an already existing certificate apart from a real failure.
                    if (command != null && "0X00000057".equals(StringUtils.toUpperCase(command.getResult()))) {
                        Logger.info(LogModule.SECURITY, "Apply cert success, cert exist, algorithm: [%s], certValidityPeriod: [%s], user: [%s]",
                            algorithm, certValidityPeriod, user);
                        listener.notifyCertResult(false, true, "申请证书失败 [证书已存在]", null);
                    } else {
                        // Builds the error text by fallback: the message first, then the raw
                        // result code, then the unknown-error text. For example, an empty msg with
                        // result "0x1" yields "申请证书失败 [0x1]", and a null command yields the
                        // unknown-error text.
                        String msg = command != null ? command.getMsg() : null;
                        if (StringUtils.isEmpty(msg)) {
                            msg = command != null ? command.getResult() : null;
                        }
                        String errorMsg = String.format("申请证书失败 [%s]", StringUtils.isEmpty(msg) ? "未知错误" : msg);
                        Logger.warn(LogModule.SECURITY, "Apply cert failed, algorithm: [%s], certValidityPeriod: [%s], user: [%s], errorMsg: [%s]",
                            algorithm, certValidityPeriod, user, errorMsg);
                        listener.notifyCertResult(false, false, errorMsg, null);
                    }
                }
            });

        } catch (Exception e) {
            // Covers failures raised synchronously while building or sending the request; the
            // caller receives the same notifyCertResult shape, with a fixed exception message.
            Logger.warn(LogModule.SECURITY, e, "Apply cert error, algorithm: [%s], certValidityPeriod: [%s], user: [%s]",
                algorithm, certValidityPeriod, user);
            listener.notifyCertResult(false, false, "申请证书失败 [发生异常]", null);
        }
    }

    @Override
    public void delayCert(final EnumAlgorithm algorithm, final String delayCertType, final SecurityUser user, final Date endDate, final CertEventListener listener) {
        // endDate is dereferenced here, outside the try block, so a null endDate throws to the
        // caller instead of reaching the listener.
        Logger.info(LogModule.SECURITY, "Start delay cert, algorithm: [%s], user: [%s], endDate: [%s]",
            algorithm, user, DateUtils.formatDateTime(endDate.getTime()));
        try {
            CommandListener dispatcher = new CertRequestDispatcher(AppContextHolder.getContext());
            ChannelConfig channelConfig = BusinessModelFactory.createKeyParams(algorithm, user, appKey, appSecret);
            CertRenewRequest request = new CertRenewRequest();
            request.token = user.getToken();
            request.delayCertType = delayCertType;
            // The deadline is sent as endDate's epoch milliseconds, written as a decimal string.
            request.deadline = String.valueOf(endDate.getTime());
            dispatcher.renewCert(channelConfig, request, new TaskCallback() {
                @Override
                public void onResult(CertDetailInfo cert) {
                    // Any result callback counts as success. If the SDK returns no certificate,
                    // the listener still gets true, but with a null Cert.
                    Cert c = null;
                    if (cert != null) {
                        c = BusinessModelFactory.buildCert(algorithm, cert);
                    }
                    Logger.info(LogModule.SECURITY, "Delay cert success, algorithm: [%s], delayCertType: [%s], user: [%s], endDate: [%s], cert: [%s]",
                        algorithm, delayCertType, user, DateUtils.formatDateTime(endDate.getTime()), c);
                    // Unlike applyCert, the listener is optional in this method; each notification
                    // is skipped when it is null.
                    if (listener != null) {
                        listener.notifyCertWithAlgorithm(algorithm, delayCertType, true, null, c);
                    }
                }

                @Override
                public void onRequest(CommandMessage command) {
                    // Only the command's message is used here. The result code is not consulted,
                    // so a command without a message is reported as an unknown error.
                    String msg = command != null ? command.getMsg() : null;
                    String errorMsg = String.format("更新证书日期失败 [%s]", StringUtils.isEmpty(msg) ? "未知错误" : msg);
                    Logger.warn(LogModule.SECURITY, "Delay cert failed, algorithm: [%s], delayCertType: [%s], user: [%s], endDate: [%s], errorMsg: [%s]",
                        algorithm, delayCertType, user, DateUtils.formatDateTime(endDate.getTime()), errorMsg);
                    if (listener != null) {
                        listener.notifyCertWithAlgorithm(algorithm, delayCertType, false, errorMsg, null);
                    }
                }
            });
        } catch (Exception e) {
            Logger.warn(LogModule.SECURITY, e, "Delay cert error, algorithm: [%s], delayCertType: [%s], user: [%s], endDate: [%s]",
                algorithm, delayCertType, user, DateUtils.formatDateTime(endDate.getTime()));
            if (listener != null) {
                listener.notifyCertWithAlgorithm(algorithm, delayCertType, false, "更新证书日期失败 [发生异常]", null);
            }
        }

    }

    @Override
    public void parsePrivateKey(final EnumAlgorithm algorithm, final SecurityUser user, final int envelopeAlg, final int signAlg, String envelopeJsonString, final CertEventListener listener) {
        Logger.info(LogModule.SECURITY, "Start parse Digital envelope private key, algorithm: [%s], user: [%s]", algorithm, user);
        try {
            // The envelope string is decoded to bytes before sending; a decode failure falls into
            // the catch block below.
            byte[] response = CodecUtils.decode(envelopeJsonString);
            // A new business model is built for each call. The user's CA user id and PIN, the
            // decoded envelope and both algorithm ids are forwarded to sendRequest.
            BusinessModelFactory.createBusinessModel(algorithm, appKey, appSecret).sendRequest(user.getCaUserId(), user.getPin(), response,
                envelopeAlg, signAlg, null, new MessageCallback() {
                    @Override
                    public void onNotice(String notice) {
                        // An empty notice is routed through onError, so a missing private key is
                        // reported with the same prefix and log line as an SDK error.
                        if (StringUtils.isNotEmpty(notice)) {
                            Logger.info(LogModule.SECURITY, "Parse Digital envelope private key success, algorithm: [%s], user: [%s]", algorithm, user);
                            listener.notifyResultWithValue(true, null, notice);
                        } else {
                            onError("私钥为空");
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        // Wraps the SDK's text in the envelope-parsing failure prefix before
                        // logging and notifying.
                        errorMsg = String.format("解析数字信封失败: [%s]", errorMsg);
                        Logger.warn(LogModule.SECURITY, "Parse Digital envelope private key fail, algorithm: [%s], user: [%s], errorMsg: [%s]",
                            algorithm, user, errorMsg);
                        // The cast gives the null value a fixed static type for overload
                        // resolution of notifyResultWithValue.
                        listener.notifyResultWithValue(false, errorMsg, (String) null);
                    }
                });
        } catch (Exception e) {
            Logger.warn(LogModule.SECURITY, e, "Parse Digital envelope private key error, algorithm: [%s], user: [%s]", algorithm, user);
            // The exception path checks the listener for null, while the callback paths above call
            // it directly.
            if (listener != null) {
                listener.notifyResultWithValue(false, "解析数字信封失败 [发生异常]", (String) null);
            }
        }
    }

    @Override
    public void renewCert(EnumAlgorithm algorithm, SecurityUser user, int certValidityPeriod, CertEventListener certEventListener) {

    }

    @Override
    public void signHash(EnumAlgorithm algorithm, SecurityUser user, String hash) {

    }

    @Override
    public void signData(EnumAlgorithm algorithm, SecurityUser user, String data, String signAlg, ISecurityResultHandler resultHandler) {

    }

    @Override
    public void signInvoice(CAToken pinEncrptionToken, EnumAlgorithm algorithm, SecurityUser user, String data, InvoiceTitle invoiceTitle, ISecurityResultHandler resultHandler) {

    }

    @Override
    public void signInvoiceWithId(String invoiceId, CAToken pinEncrptionToken, final EnumAlgorithm algorithm, final SecurityUser user, String data, InvoiceTitle invoiceTitle, final ISecurityResultHandler resultHandler) {

    }

}
