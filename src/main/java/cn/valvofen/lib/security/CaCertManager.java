/*
 * Drives the certificate lifecycle (apply, modify, renew validity), the creation of certificate
 * orders, and signing, encryption and decryption by delegating to one ISecurity obtained for
 * EnumSecurityPlatform.SANWEI. Most public flows run the same chain of callbacks. readConfig
 * resolves a CACompany from the CA config file, and requestCAToken POSTs the order number to get a
 * CAToken and the user's CA list. A SecurityUser is then built from that token and the SDK call is
 * made, after which the server is told the outcome by another POST. Results reach the caller only
 * through ISecurityResultHandler callbacks. The shared state is the singleton, the per-user
 * applying flags and the platform settings registered through putPlatform.
 */
package cn.valvofen.lib.security;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import cn.talrolor.lib.config.ConfigManager;
import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.network.net.http.ResponseStatus;
import cn.talrolor.lib.network.net.http.RetryCondition;
import cn.talrolor.lib.util.annotation.Required;
import cn.talrolor.lib.util.date.DateUtils;
import cn.talrolor.lib.util.codec.CodecUtils;
import cn.talrolor.lib.util.file.FileUtils;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.CreatePayEvent;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.valvofen.lib.security.util.ShieldVersion;
import cn.valvofen.lib.security.core.CertEventAdapter;
import cn.valvofen.lib.security.core.CertEventListener;
import cn.valvofen.lib.security.core.ISecurity;
import cn.valvofen.lib.security.core.ISecurityResultHandler;
import cn.valvofen.lib.security.core.SecurityResultHandlerAdapter;
import cn.valvofen.lib.security.model.AbstractConfiguration;
import cn.valvofen.lib.security.model.CACompany;
import cn.valvofen.lib.security.model.CAConfig;
import cn.valvofen.lib.security.model.Cert;
import cn.valvofen.lib.security.model.CertOrderResult;
import cn.valvofen.lib.security.model.DecryptResult;
import cn.valvofen.lib.security.model.EnumAESModel;
import cn.valvofen.lib.security.model.EnumAlgorithm;
import cn.valvofen.lib.security.model.EnumExistStatus;
import cn.valvofen.lib.security.model.EnumSecurityPlatform;
import cn.valvofen.lib.security.model.InvoiceTitle;
import cn.valvofen.lib.security.model.PlatformSetting;
import cn.valvofen.lib.security.model.SecurityUser;
import cn.valvofen.lib.security.model.js.GetCertStatusResult;
import cn.valvofen.lib.security.model.net.CAToken;
import cn.valvofen.lib.security.model.net.EnumCertAlgorithm;
import cn.valvofen.lib.security.model.net.GetCATokenParameter;
import cn.valvofen.lib.security.model.net.NotifyCAParameter;
import cn.valvofen.lib.security.model.net.UserCA;
import cn.valvofen.lib.security.sanwei.SanWeiConfiguration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * CA服务Manager
 */
public class CaCertManager {

    /**
     * Eagerly built singleton; the constructor runs on first use of the class and subscribes the
     * instance to EventBus, so payment events are handled from then on.
     */
    private static final CaCertManager instance = new CaCertManager();

    /**
     * Keyed by CA user id; the value is true while an apply or modify for that user is waiting on
     * the SDK. applyCert and modifyCert share these flags. Entries are reset to false rather than
     * removed.
     */
    private static final Map<String, Boolean> applyingFlags = new HashMap<String, Boolean>();

    /**
     * Filled by putPlatform. The SANWEI entry is cast to SanWeiConfiguration when an order is
     * pushed, so it has to be registered as that type before a payment event arrives or an unpaid
     * application completes.
     */
    private final Map<EnumSecurityPlatform, PlatformSetting> platforms = new HashMap<EnumSecurityPlatform, PlatformSetting>();

    /**
     * Each of these four fields is reassigned on every call to the request most recently built for
     * that endpoint, and within this class it is only used to execute that request.
     */
    private HttpRequest caTokenCall;
    private HttpRequest notifyCreateCACall;
    private HttpRequest notifyCreateOrderCall;
    private HttpRequest notifyUpdateDateCall;
    /**
     * Fixed at construction to the SANWEI implementation; every certificate, order and crypto
     * operation below goes through it, while the URLs and config names are read from
     * SecurityFactory on each call.
     */
    private final ISecurity security;

    /**
     * Private so getInstance is the only way in; registering with the default EventBus here is
     * what routes CreatePayEvent posts to onReceiveCreatePinEvent.
     */
    private CaCertManager() {
        security = SecurityFactory.getSecurity(EnumSecurityPlatform.SANWEI);
        EventBus.getDefault().register(this);
    }

    /**
     * On a payment-success event, copies envsn, PIN, CA user id and trade number from the event
     * data into a new SecurityUser and pushes an SM2 order for the event's orderId. With no thread
     * mode given, EventBus runs this on the thread that posted the event.
     */
    @Subscribe
    public void onReceiveCreatePinEvent(CreatePayEvent event) {
        Logger.info(LogModule.SECURITY, "支付成功回调, orderId: [%s]", event.getData().getOrderId());
        SanWeiConfiguration sanWeiConfiguration = (SanWeiConfiguration) platforms.get(EnumSecurityPlatform.SANWEI);
        // 把服务端返回的 PIN 信息设置到 SDK 中
        SecurityUser securityUser = new SecurityUser(sanWeiConfiguration.getCompanyID());
        // The SecurityUser is keyed by the SANWEI company ID, not by a CA ticket id, unlike the
        // users built through buildSecurityUser.
        securityUser.setEnvsn(event.getData().getEnvsn());
        securityUser.setPin(event.getData().getCaPin());
        securityUser.setUserName(event.getData().getCaUserId());
        securityUser.setCaUserId(event.getData().getCaUserId());
        // Push type "3" marks this payment-event push; the pushes made after an unpaid application
        // use "5" instead.
        securityUser.setPushType("3");
        securityUser.setCaOrderId(event.getData().getTradeNo());
        // The trade number travels as the user's CA order id, while the event's own orderId is
        // passed as the separate order argument.
        security.pushCertOrderType(EnumAlgorithm.SM2, securityUser, event.getData().getOrderId());
    }

    /**
     * Returns the single instance created when the class loaded.
     */
    public static CaCertManager getInstance() {
        return instance;
    }

    /**
     * Replaces any setting already stored for the same platform; the map has one entry per enum
     * constant.
     */
    @SuppressWarnings("unused")
    public void putPlatform(EnumSecurityPlatform securityPlatform, PlatformSetting platformSetting) {
        platforms.put(securityPlatform, platformSetting);
    }

    @SuppressWarnings("unused")
    public PlatformSetting getPlatform(EnumSecurityPlatform securityPlatform) {
        return platforms.get(securityPlatform);
    }

    /**
     * A user id with no entry counts as not applying, so the first request for a user always
     * passes the guard.
     */
    private boolean getApplyingFlag(String userId) {
        Boolean applyingFlag = applyingFlags.get(userId);
        return (applyingFlag == null) ? false : applyingFlag;
    }

    /**
     * Writes the flag for both true and false, so a user who has ever applied keeps an entry in
     * the static map.
     */
    private void setApplyingFlag(String userId, boolean flag) {
        applyingFlags.put(userId, flag);
    }

    /**
     * 申请证书
     *
     * @param caId     CA TICKET id
     * @param orderNo  订单号
     * @param callback 申请证书回调
     */
    public void applyCert(final String caId, final String orderNo, final ISecurityResultHandler callback) {
        // 读取配置档
        readConfig(caId, new CertEventAdapter() {
            // finalCaId is used from here on instead of caId, because readConfig substitutes its
            // fallback ticket id when caId is not found in the config.
            @Override
            public void notifyCACompany(final String finalCaId, CACompany caCompany, String errorMsg) {
                super.notifyCACompany(finalCaId, caCompany, errorMsg);
                // A null company falls through to the failure callback with readConfig's message
                // and an empty cert list.
                if (caCompany != null) {
                    // 获取CAToken
                    requestCAToken(orderNo, new CertEventAdapter() {
                        @Override
                        public void notifyUserCAList(CAToken caToken, List<UserCA> userCAList, String errorMsg) {
                            // A null token means requestCAToken failed; errorMsg then carries its
                            // formatted reason and no SDK call is made.
                            if (caToken != null) {
                                // The user built here carries the PIN, DN, ids, contact and bank
                                // fields from the token, under finalCaId.
                                SecurityUser securityUser = buildSecurityUser(finalCaId, caToken);
                                // A second apply or modify for the same CA user id that arrives
                                // while the first is still waiting on the SDK is rejected here
                                // with an empty cert list and no SDK call.
                                if (getApplyingFlag(securityUser.getCaUserId())) {
                                    // 申请列表中已包含此用户，提示正在申请中，不能重复申请
                                    Logger.warn(LogModule.SECURITY, "Apply cert failed, In the process of application, you cannot repeat the application, user: [%s]", securityUser);
                                    callback.onApplyCertComplete(false, "申请证书失败 [正在申请中，不能重复申请]", new ArrayList<Cert>());
                                    return;
                                }
                                // The flag is set just before the SDK call and is cleared first
                                // thing in its completion handler, whatever the result; if the SDK
                                // never calls back, later attempts for this user keep being
                                // rejected.
                                setApplyingFlag(securityUser.getCaUserId(), true);
                                // 支持的算法
                                List<EnumAlgorithm> securityAlgorithms = security.getSupportAlgorithms(finalCaId);
                                // 有效期
                                int indate = caCompany.getIndate() * 365;
                                // The validity in days is the company's indate times 365, so
                                // indate 1 gives 365 days and indate 2 gives 730, with no leap-day
                                // adjustment. Certificates are requested for every algorithm the
                                // SDK reports for finalCaId.
                                security.applyCert(securityAlgorithms, securityUser, indate, new SecurityResultHandlerAdapter() {
                                    @Override
                                    public void onApplyCertComplete(boolean success, String message, List<Cert> certs) {
                                        super.onApplyCertComplete(success, message, certs);
                                        // The flag is cleared before the server is notified, so a
                                        // new application for the same user can start while
                                        // notifyCreateCA is still in flight.
                                        setApplyingFlag(securityUser.getCaUserId(), false);
                                        if (success) {
                                            // 通知Server
                                            notifyCreateCA(orderNo, certs, new CertEventAdapter() {
                                                @Override
                                                public void notifyResult(boolean success, String errorMsg) {
                                                    super.notifyResult(success, errorMsg);
                                                    try {
                                                        if (success) {
                                                            // Only when the token reports the order as unpaid is
                                                            // a payment order pushed, with push type "5". The
                                                            // SecurityUser declared in this block shadows the
                                                            // outer one and is keyed by the SANWEI company ID.
                                                            if (!caToken.isPayStatus()) {
                                                                // 申请证书完成， 推送支付订单
                                                                SanWeiConfiguration sanWeiConfiguration = (SanWeiConfiguration) platforms.get(EnumSecurityPlatform.SANWEI);
                                                                // 把服务端返回的 PIN 信息设置到 SDK 中
                                                                SecurityUser securityUser = new SecurityUser(sanWeiConfiguration.getCompanyID());
                                                                // These fields mirror the ones
                                                                // onReceiveCreatePinEvent copies from the event, but
                                                                // here they come from the token fetched before the
                                                                // application.
                                                                securityUser.setEnvsn(caToken.getEnvsn());
                                                                securityUser.setPin(caToken.getPin());
                                                                securityUser.setUserName(caToken.getCaUserId());
                                                                securityUser.setCaUserId(caToken.getCaUserId());
                                                                securityUser.setPushType("5");
                                                                securityUser.setCaOrderId(caToken.getTradeNo());
                                                                // The caller's orderNo is the order argument, and
                                                                // the token's trade number goes in as the CA order
                                                                // id.
                                                                security.pushCertOrderType(EnumAlgorithm.SM2, securityUser, orderNo);
                                                            }
                                                            // 申请成功
                                                            callback.onApplyCertComplete(true, "", certs);
                                                        } else {
                                                            // 申请失败
                                                            callback.onApplyCertComplete(false, errorMsg, certs);
                                                        }
                                                    } catch (Exception e) {
                                                        // An exception from the push or from the caller's
                                                        // handler is printed and not rethrown; if the push
                                                        // throws, the success callback after it is skipped.
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {// 申请失败
                                            // The SDK's failure message and whatever cert list it
                                            // returned are passed to the caller unchanged, and the
                                            // server is not notified.
                                            callback.onApplyCertComplete(false, message, certs);
                                        }
                                    }
                                });
                            } else {
                                // Reports the token failure with an empty, non-null cert list, as
                                // the other early exits do.
                                callback.onApplyCertComplete(false, errorMsg, new ArrayList<Cert>());
                            }
                        }
                    });
                } else {// 申请失败
                    // Reached only when readConfig reports a null company.
                    callback.onApplyCertComplete(false, errorMsg, new ArrayList<Cert>());
                }
            }
        });
    }

    /**
     * 变更证书
     *
     * @param caId     CA TICKET id
     * @param orderNo  订单号
     * @param callback 申请证书回调
     */
    public void modifyCert(final String caId, final String orderNo, final ISecurityResultHandler callback) {
        // 读取配置档
        readConfig(caId, new CertEventAdapter() {
            // Follows the same sequence as applyCert (config, token, applying-flag guard, SDK
            // applyCert, notifyCreateCA, optional push) but reports through onModifyCertComplete.
            @Override
            public void notifyCACompany(final String finalCaId, CACompany caCompany, String errorMsg) {
                super.notifyCACompany(finalCaId, caCompany, errorMsg);
                if (caCompany != null) {
                    // 获取CAToken
                    requestCAToken(orderNo, new CertEventAdapter() {
                        @Override
                        public void notifyUserCAList(CAToken caToken, List<UserCA> userCAList, String errorMsg) {
                            if (caToken != null) {
                                //当前用户
                                final SecurityUser securityUser = buildSecurityUser(finalCaId, caToken);
                                // The flag is shared with applyCert, so a modify is also refused
                                // while an apply for the same CA user id is pending.
                                if (getApplyingFlag(securityUser.getCaUserId())) {
                                    // 申请列表中已包含此用户，提示正在申请中，不能重复申请
                                    Logger.warn(LogModule.SECURITY, "Apply cert failed, In the process of application, you cannot repeat the application, user: [%s]", securityUser);
                                    callback.onModifyCertComplete(false, "变更证书失败 [正在申请中，不能重复申请]", new ArrayList<Cert>());
                                    return;
                                }
                                // Set before the SDK call; the completion handler below clears it
                                // whatever the result.
                                setApplyingFlag(securityUser.getCaUserId(), true);

                                // 支持的算法
                                List<EnumAlgorithm> securityAlgorithms = security.getSupportAlgorithms(finalCaId);
                                // 有效期
                                int indate = caCompany.getIndate() * 365;
                                // Modification issues new certificates through the same SDK
                                // applyCert call, with indate × 365 days of validity.
                                security.applyCert(securityAlgorithms, securityUser, indate, new SecurityResultHandlerAdapter() {
                                    @Override
                                    public void onApplyCertComplete(boolean success, String message, List<Cert> certs) {
                                        super.onApplyCertComplete(success, message, certs);
                                        // Cleared before the server is told, as in applyCert.
                                        setApplyingFlag(securityUser.getCaUserId(), false);
                                        if (success) {
                                            // 通知Server
                                            notifyCreateCA(orderNo, certs, new CertEventAdapter() {
                                                @Override
                                                public void notifyResult(boolean success, String errorMsg) {
                                                    super.notifyResult(success, errorMsg);
                                                    try {
                                                        if (success) {
                                                            // 申请成功
                                                            if (!caToken.isPayStatus()) {
                                                                // 申请证书完成， 推送支付订单
                                                                SanWeiConfiguration sanWeiConfiguration = (SanWeiConfiguration) platforms.get(EnumSecurityPlatform.SANWEI);
                                                                // 把服务端返回的 PIN 信息设置到 SDK 中
                                                                SecurityUser securityUser = new SecurityUser(sanWeiConfiguration.getCompanyID());
                                                                // Copies the unpaid order's envsn, PIN and trade
                                                                // number from the token into a SANWEI-company user
                                                                // for the push type "5" order.
                                                                securityUser.setEnvsn(caToken.getEnvsn());
                                                                securityUser.setPin(caToken.getPin());
                                                                securityUser.setUserName(caToken.getCaUserId());
                                                                securityUser.setCaUserId(caToken.getCaUserId());
                                                                securityUser.setPushType("5");
                                                                securityUser.setCaOrderId(caToken.getTradeNo());
                                                                security.pushCertOrderType(EnumAlgorithm.SM2, securityUser, orderNo);
                                                            }
                                                            // Success is reported only after the server accepted
                                                            // the new certificates and any needed push was made.
                                                            callback.onModifyCertComplete(true, "", certs);
                                                        } else {
                                                            // 申请失败
                                                            callback.onModifyCertComplete(false, errorMsg, certs);
                                                        }
                                                    } catch (Exception e) {
                                                        // As in applyCert, an exception here is printed and
                                                        // the caller may receive no callback.
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {// 申请失败
                                            callback.onModifyCertComplete(false, message, certs);
                                        }
                                    }
                                });
                            } else {
                                callback.onModifyCertComplete(false, errorMsg, new ArrayList<Cert>());
                            }
                        }
                    });
                } else {// 申请失败
                    callback.onModifyCertComplete(false, errorMsg, new ArrayList<Cert>());
                }
            }
        });
    }

    /**
     * 通知Server创建CA
     */
    private void notifyCreateCA(final String orderNo, final List<Cert> certs,
                                final CertEventListener listener) {
        // Reports new certificates to the server and maps the reply to listener.notifyResult: true
        // only when the HTTP status is Success and the JSON body's code is 0.
        Logger.info(LogModule.SECURITY, "Start notify create CA, orderId: [%s]", orderNo);
        // The endpoint is read from the SANWEI configuration on each call rather than cached.
        String notifyUrl = ((AbstractConfiguration) SecurityFactory.getSecurity(EnumSecurityPlatform.SANWEI).getConfiguration()).getNotifyCreateCAUrl();

        // The body lists one entry per certificate, in the order the SDK returned them.
        NotifyCAParameter notifyCAParameter = buildNotifyCAParameter(orderNo, certs);
        String requestBody = JsonUtils.toJsonString(notifyCAParameter);
        // Configured with maxRetryCount 3 and a retry condition that asks for a retry whenever the
        // status is not Success; a reply with a nonzero code is not retried.
        notifyCreateCACall = new HttpRequest.HttpRequestBuilder().url(notifyUrl).method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, requestBody))
                .apiName("notifyCreateCAApi")
                .maxRetryCount(3)
                .retryCondition(new RetryCondition() {
                    // Only the transport status is checked; the body's code is not looked at when
                    // deciding on a retry.
                    @Override
                    public boolean shouldRetry(HttpResponse response) {
                        return response.getStatus() != ResponseStatus.Success;
                    }
                })
                .enabled(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        try {
                            // Success status is necessary but not enough: the server's own code
                            // field decides the outcome.
                            if (response.getStatus() == ResponseStatus.Success) {
                                Logger.info(LogModule.SECURITY, "Notify create CA success,response：[%s], orderId: [%s]", response.getBody(), orderNo);
                                String result = response.getBody();
                                JSONObject jsonObject = JSON.parseObject(result);
                                if (jsonObject != null) {
                                    // code is read as an Integer; if the body has no code field,
                                    // unboxing it in the comparison throws, and the catch below
                                    // reports 未知错误.
                                    Integer code = jsonObject.getInteger("code");
                                    String message = jsonObject.getString("message");
                                    // Code 0 is the only success value, and the listener then gets
                                    // a null error message.
                                    if (code == 0) {
                                        listener.notifyResult(true, null);
                                    } else {
                                        String errorMsg = "";
                                        errorMsg += String.format("通知Server创建CA失败 [%s]", message);
                                        listener.notifyResult(false, errorMsg);
                                    }
                                } else {
                                    String errorMsg = "";
                                    errorMsg += String.format("通知Server创建CA失败 [%s]", "解析数据失败");
                                    listener.notifyResult(false, errorMsg);
                                }

                            } else {
                                // Falls back to 未知错误 when the response carries no error message,
                                // then wraps it in the common prefix.
                                String errorMsg = response.getErrorMessage();
                                String msg = StringUtils.isEmpty(errorMsg) ? "未知错误" : errorMsg;
                                msg = String.format("通知Server创建CA失败 [%s]", msg);
                                Logger.warn(LogModule.SECURITY, "Notify create CA failed, orderId: [%s], errorMsg: [%s]", orderNo, msg);
                                listener.notifyResult(false, msg);
                            }
                        } catch (Exception e) {
                            // Any exception in parsing or in the listener produces a generic
                            // failure; a listener that throws while handling success is therefore
                            // notified a second time with false.
                            String errorMsg = "未知错误";
                            errorMsg = String.format("通知Server创建CA失败 [%s]", errorMsg);
                            listener.notifyResult(false, errorMsg);
                        }

                    }
                })
                .build();
        // Runs asynchronously; the result arrives only through the callback above.
        notifyCreateCACall.execute();
    }

    /**
     * Builds the POST payload shared by the create and update-date notifications: the order id
     * plus one BSCertInfo per cert. An empty list gives an empty certInfos array; the list itself
     * must not be null.
     */
    private NotifyCAParameter buildNotifyCAParameter(String orderNo, List<Cert> certs) {
        NotifyCAParameter notifyCAVo = new NotifyCAParameter();
        notifyCAVo.setOrderId(orderNo);
        notifyCAVo.setCertInfos(new ArrayList<NotifyCAParameter.BSCertInfo>());
        // Converts each cert in list order, so the server sees them in the order the SDK returned
        // them.
        for (Cert cert : certs) {
            NotifyCAParameter.BSCertInfo certInfo = buildCertInfo(cert);
            notifyCAVo.getCertInfos().add(certInfo);
        }
        return notifyCAVo;
    }

    /**
     * Copies the algorithm's key length, its mapped wire type, the encryption cert, the encrypted
     * private key and the signing cert into one wire entry.
     */
    private NotifyCAParameter.BSCertInfo buildCertInfo(Cert cert) {
        NotifyCAParameter.BSCertInfo bsCertInfo = new NotifyCAParameter.BSCertInfo();
        // The length comes from the SDK enum itself, while the type is translated by
        // toCertAlgorithm.
        bsCertInfo.setAlgorithmLength(cert.getAlgorithm().getLength());
        bsCertInfo.setAlgorithmType(toCertAlgorithm(cert.getAlgorithm()));
        bsCertInfo.setEncCert(cert.getEncCert());
        bsCertInfo.setEncPrivate(cert.getEncPrivate());
        bsCertInfo.setSignCert(cert.getSignCert());
        return bsCertInfo;
    }

    /**
     * Maps the SDK algorithm enum to the wire enum: RSA_1024 and RSA_2048 keep their names, and
     * SM2 becomes SM2_256.
     */
    private EnumCertAlgorithm toCertAlgorithm(EnumAlgorithm algorithm) {
        switch (algorithm) {
            case RSA_1024:
                return EnumCertAlgorithm.RSA_1024;
            case RSA_2048:
                return EnumCertAlgorithm.RSA_2048;
            case SM2:
                return EnumCertAlgorithm.SM2_256;
        }
        // Reached for any constant not listed in the switch, and the wire entry then carries a
        // null type.
        return null;
    }

    /**
     * 更新证书
     *
     * @param caId        CA TICKET id
     * @param orderNo     订单号
     * @param callback    申请证书回调
     * @param envSnCode   手机设备标识
     * @param billingUsno envsn
     */
    public void updateCertDate(final String caId, final String orderNo, final String billingUsno, final String envSnCode, final ISecurityResultHandler callback) {
        // 读取配置档
        readConfig(caId, new CertEventAdapter() {
            // Renews certificate validity: config, then token and CA list, then the new expiry
            // date, the SDK updateCertDate, and finally notifyUpdateCADate; certs are returned
            // only once the server accepts them.
            @Override
            public void notifyCACompany(final String finalCaId, CACompany caCompany, String errorMsg) {
                super.notifyCACompany(finalCaId, caCompany, errorMsg);
                if (caCompany != null) {
                    // 获取CAToken
                    requestCAToken(orderNo, new CertEventAdapter() {
                        @Override
                        public void notifyUserCAList(CAToken caToken, List<UserCA> userCAList, String errorMsg) {
                            super.notifyUserCAList(caToken, userCAList, errorMsg);
                            if (caToken != null) {
                                // requestCAToken replaces a missing list with an empty one, so an
                                // empty list is the no-certificates case and fails here with null
                                // certs.
                                if (userCAList.size() == 0) {
                                    Logger.warn(LogModule.SECURITY, "Update cert date failed, orderId: [%s], errorMsg: [%s]", orderNo, "更新证书日期失败 [userCAs不能为空]");
                                    callback.onUpdateCertDateComplete(false, "更新证书日期失败 [userCAs不能为空]", null);
                                    return;
                                }
                                // 计算更新日期
                                final Date renewDate = calculateRenewDate(userCAList);
                                // Built under finalCaId from the token, and then two of its fields
                                // are overridden by the caller's values.
                                SecurityUser securityUser = buildSecurityUser(finalCaId, caToken);
                                // billingUsno and envSnCode from the caller replace the envsn and
                                // envSnCode copied from the token.
                                securityUser.setEnvsn(billingUsno);
                                securityUser.setEnvSnCode(envSnCode);
                                // 支持的算法
                                List<EnumAlgorithm> securityAlgorithms = security.getSupportAlgorithms(finalCaId);
                                // The SDK extends the certificates for every supported algorithm
                                // to renewDate.
                                security.updateCertDate(securityAlgorithms, securityUser, renewDate, new SecurityResultHandlerAdapter() {

                                    @Override
                                    public void onUpdateCertDateComplete(boolean success, String message, List<Cert> certs) {
                                        super.onUpdateCertDateComplete(success, message, certs);
                                        // On SDK success the renewal date, in epoch milliseconds,
                                        // and the returned certs are sent to the server; on SDK
                                        // failure the server is not called.
                                        if (success) {
                                            // 通知Server更新证书日期
                                            notifyUpdateCADate(orderNo, renewDate.getTime(), certs, new CertEventAdapter() {
                                                @Override
                                                public void notifyCompletion(boolean success, String errorMsg) {
                                                    super.notifyCompletion(success, errorMsg);
                                                    // Success passes the SDK's certs through; any
                                                    // failure returns null certs with the server's
                                                    // message.
                                                    if (success) {
                                                        callback.onUpdateCertDateComplete(true, null, certs);
                                                    } else {
                                                        callback.onUpdateCertDateComplete(false, errorMsg, null);
                                                    }
                                                }
                                            });
                                        } else {
                                            callback.onUpdateCertDateComplete(false, message, null);
                                        }
                                    }
                                });
                            } else {
                                callback.onUpdateCertDateComplete(false, errorMsg, null);
                            }

                        }

                        // Takes the latest toTime across the user's CA entries and adds the
                        // company's getRenewDate months. For example, with toTimes 100 and 250 the
                        // base is 250, and with renewDate 1 the result is that instant plus one
                        // month via DateUtils.addMonths.
                        private Date calculateRenewDate(List<UserCA> userCAList) {
                            int month = caCompany.getRenewDate();
                            long toTIme = 0;
                            // The running maximum starts at 0, so an entry with toTime 0 or below
                            // can never be chosen; if every entry is ≤ 0 the base is the epoch
                            // itself.
                            for (UserCA userCA : userCAList) {
                                if (userCA.getToTime() > toTIme) {
                                    toTIme = userCA.getToTime();
                                }
                            }
                            // caCompany is the effectively-final parameter of the enclosing
                            // notifyCACompany, captured by this anonymous class.
                            return DateUtils.addMonths(new Date(toTIme), month);
                        }
                    });
                } else {
                    callback.onUpdateCertDateComplete(false, errorMsg, null);
                }
            }
        });
    }

    /**
     * 通知Server更新CA日期
     *
     * @param orderNo  订单号
     * @param toTime   证书日期
     * @param listener 监听器
     */
    private void notifyUpdateCADate(final String orderNo, final Long toTime, final List<Cert> certs, final CertEventListener listener) {
        // Posts the certificate payload to the update-date endpoint and calls
        // listener.notifyCompletion; toTime appears in the log message.
        Logger.info(LogModule.SECURITY, "Start notify update CA date, orderId: [%s], toTime: [%s]", orderNo, toTime);
        String notifyUrl = ((AbstractConfiguration) SecurityFactory.getSecurity(EnumSecurityPlatform.SANWEI).getConfiguration()).getNotifyUpdateCADateUrl();
        // The body is built by the same buildNotifyCAParameter used for new certificates.
        NotifyCAParameter notifyCAParameter = buildNotifyCAParameter(orderNo, certs);
        String requestBody = JsonUtils.toJsonString(notifyCAParameter);
        notifyUpdateDateCall = new HttpRequest.HttpRequestBuilder().url(notifyUrl).method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, requestBody))
                .apiName("notifyUpdateCAExpireDateApi")
                .maxRetryCount(3)
                .enabled(true).retryCondition(new RetryCondition() {
                    @Override
                    public boolean shouldRetry(HttpResponse response) {
                        return response.getStatus() != ResponseStatus.Success;
                    }
                })
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        try {
                            // Unlike notifyCreateCA, the body is not parsed: a Success status
                            // alone counts as completion.
                            if (response.getStatus() == ResponseStatus.Success) {
                                Logger.info(LogModule.SECURITY, "Notify update CA date success, orderId: [%s]", orderNo);
                                listener.notifyCompletion(true, null);
                            } else {
                                String errorMsg = response.getErrorMessage();
                                errorMsg = StringUtils.isEmpty(errorMsg) ? "未知错误" : errorMsg;
                                errorMsg = String.format("通知Server更新CA日期失败 [%s]", errorMsg);
                                Logger.warn(LogModule.SECURITY, "Notify update CA date failed, orderId: [%s], errorMsg: [%s]", orderNo, errorMsg);
                                listener.notifyCompletion(false, errorMsg);
                            }
                        } catch (Exception e) {
                            // The catch computes the same message as the non-success branch, so a
                            // throwing listener leads to a second notifyCompletion with false.
                            String errorMsg = response.getErrorMessage();
                            errorMsg = StringUtils.isEmpty(errorMsg) ? "未知错误" : errorMsg;
                            errorMsg = String.format("通知Server更新CA日期失败 [%s]", errorMsg);
                            Logger.warn(LogModule.SECURITY, "Notify update CA date failed, orderId: [%s], errorMsg: [%s]", orderNo, errorMsg);
                            listener.notifyCompletion(false, errorMsg);
                        }

                    }
                })
                .build();
        notifyUpdateDateCall.execute();
    }

    /**
     * 签名
     *
     * @param algorithm  算法
     * @param user       安全信息
     * @param source     签名的内容
     * @param isDetached 是否分离签名
     * @param callback   回调
     */
    public void signature(EnumAlgorithm algorithm, SecurityUser user, String source, boolean isDetached, ISecurityResultHandler callback) {
        // Straight pass-through; the SDK reports the signature through the callback.
        security.signature(algorithm, user, source, isDetached, callback);
    }

    /**
     * 校验签名
     *
     * @param algorithm 算法
     * @param user      安全信息
     * @param source    签名原值
     * @param signData  签名结果
     * @param callback  回调
     */
    public void verifySignature(EnumAlgorithm algorithm, SecurityUser user, String source, String signData, boolean isDetached, ISecurityResultHandler callback) {
        // Straight pass-through; isDetached must match how the signature was created.
        security.verifySignature(algorithm, user, source, signData, isDetached, callback);
    }

    /**
     * 定义result
     */
    private static class OperationResult {
        /**
         * The accumulator starts out successful with status EXIST; a failing item overwrites it,
         * so after several failures the last one reported decides the message or status.
         */
        private boolean success = true;
        private String message;
        private EnumExistStatus status = EnumExistStatus.EXIST;

    }

    /**
     * 批量解密多条内容
     *
     * @param caId           CA TICKET id
     * @param algorithm      算法
     * @param user           安全信息
     * @param encryptedDatas 加密的数据
     * @param callback       回调
     */
    public void batchDecryptData(final String caId, final EnumAlgorithm algorithm, final SecurityUser user, final List<String> encryptedDatas, final ISecurityResultHandler callback) {
        // Recorded before the config lookup, so costTime covers the key query and every item.
        final long startTime = System.currentTimeMillis();
        // Shared by all callbacks; entries are added in completion order, which need not match the
        // input order.
        final List<DecryptResult> results = new ArrayList<>();

        // 读取配置档
        readConfig(caId, new CertEventAdapter() {
            @Override
            public void notifyCACompany(final String finalCaId, CACompany caCompany, String errorMsg) {
                super.notifyCACompany(finalCaId, caCompany, errorMsg);
                if (caCompany != null) {
                    // Both values come from the CA company config and select how the SDK recovers
                    // the encryption private key.
                    int symKeyType = caCompany.getAndroidSymKeyType();
                    int encModel = caCompany.getAndroidEncModel();
                    // 查询当前用户的保密私钥
                    security.queryEncPrivateKey(algorithm, user, symKeyType, encModel, new SecurityResultHandlerAdapter() {
                        @Override
                        public void onQueryEncPrivateKey(boolean success, String message, String encPrivateKey) {
                            super.onQueryEncPrivateKey(success, message, encPrivateKey);
                            // The key is queried once, and then every ciphertext is decrypted with
                            // it.
                            if (success) {
                                final OperationResult operationResult = new OperationResult();
                                // With an empty input list the loop does nothing and
                                // onBatchDecryptDatasComplete is never called.
                                final int count = encryptedDatas.size();
                                // A one-element array lets the anonymous callbacks bump the shared
                                // count, since captured locals must be effectively final.
                                final int[] completeCount = {0};
                                for (final String encryptedData : encryptedDatas) {
                                    // 调用私钥解密
                                    security.privateKeyDecryptData(algorithm, encPrivateKey, encryptedData, new SecurityResultHandlerAdapter() {
                                        @Override
                                        public boolean isCanceled() {
                                            return callback.isCanceled();
                                        }

                                        @Override
                                        public void onDecryptDataComplete(boolean success, String message, String decryptData) {
                                            super.onDecryptDataComplete(success, message, decryptData);
                                            // With 3 items, the first two completions only log
                                            // progress, and the third reaches count and fires the
                                            // batch callback once, with success false if any item
                                            // failed.
                                            completeCount[0]++;
                                            if (!success) {
                                                operationResult.success = false;
                                                operationResult.message = message;
                                            }
                                            // Each result pairs the ciphertext with its plaintext
                                            // and the SDK's message, whether or not that item
                                            // succeeded.
                                            results.add(new DecryptResult(encryptedData, decryptData, message));
                                            // The ≥ comparison fires on the count'th completion;
                                            // the final callback carries the shared results list.
                                            if (completeCount[0] >= count) {
                                                long costTime = System.currentTimeMillis() - startTime;
                                                Logger.info(LogModule.SECURITY, "All data is decrypted, caId: [%s], algorithm: [%s], user: [%s], totalCount: [%s], costTime: [%s]",
                                                        finalCaId, algorithm, user, count, costTime);
                                                callback.onBatchDecryptDatasComplete(operationResult.success, operationResult.message, results);
                                            } else {
                                                Logger.info(LogModule.SECURITY, "Batch decrypt, caId: [%s], algorithm: [%s], user: [%s], totalCount: [%s], completeCount: [%s]",
                                                        finalCaId, algorithm, user, count, completeCount[0]);
                                            }
                                        }
                                    });
                                }
                            } else {
                                // When the key query fails, every input still gets a result with
                                // null plaintext and the query message, so the caller gets one
                                // entry per ciphertext.
                                for (String encryptedData : encryptedDatas) {
                                    results.add(new DecryptResult(encryptedData, null, encPrivateKey == null ? message : message));
                                }
                                callback.onBatchDecryptDatasComplete(false, message, results);
                            }
                        }
                    });
                } else {
                    // A config failure is also reported per item, using readConfig's message.
                    for (String encryptedData : encryptedDatas) {
                        results.add(new DecryptResult(encryptedData, null, errorMsg));
                    }
                    callback.onBatchDecryptDatasComplete(false, errorMsg, results);
                }
            }
        });
    }

    /**
     * 解密数据，返回解密结果，密文和原文
     *
     * @param caId          CA TICKET id
     * @param algorithm     算法
     * @param user          安全信息
     * @param encryptedData 加密的数据
     * @param callback      回调
     */
    public void decryptData(final String caId, final EnumAlgorithm algorithm, final SecurityUser user, final String encryptedData, final ISecurityResultHandler callback) {
        // 读取配置档
        readConfig(caId, new CertEventAdapter() {
            // Looks up symKeyType and encModel for the CA ticket and hands the caller's callback
            // straight to the SDK decryptData.
            @Override
            public void notifyCACompany(final String finalCaId, CACompany caCompany, String errorMsg) {
                super.notifyCACompany(finalCaId, caCompany, errorMsg);
                if (caCompany != null) {
                    int symKeyType = caCompany.getAndroidSymKeyType();
                    int encModel = caCompany.getAndroidEncModel();
                    // The caller's handler receives the SDK's onDecryptDataComplete directly, with
                    // no wrapping.
                    security.decryptData(algorithm, user, symKeyType, encModel, encryptedData, callback);
                } else {
                    callback.onDecryptDataComplete(false, errorMsg, null);
                }
            }
        });
    }


    /**
     * 生成数字信封后解密数据
     *
     * @param caId                  CA TICKET id
     * @param algorithm             算法
     * @param user                  安全信息
     * @param aesModel              AES参数模式
     * @param encryptedEnvelopeData 加密的数字信封的密文
     * @param encryptedContent      加密的tradeAccount
     * @param callback              回调
     */
    public void decryptDigitalEnvelopeAndData(final String caId, final EnumAlgorithm algorithm, final SecurityUser user,
                                              final EnumAESModel aesModel, final String encryptedEnvelopeData,
                                              final String encryptedContent, final ISecurityResultHandler callback) {
        // 对密文进行解密
        decryptData(caId, algorithm, user, encryptedEnvelopeData, new SecurityResultHandlerAdapter() {
            // Two stages: decryptData opens the envelope to get the symmetric key material, and
            // that plaintext then serves as the key for AES-decrypting encryptedContent.
            @Override
            public void onDecryptDataComplete(boolean success, String message, String plainData) {
                super.onDecryptDataComplete(success, message, plainData);
                if (success) {
                    String encryptedAccount = null;
                    // This runs synchronously on whatever thread delivered the envelope result.
                    byte[] bytes = decryptDataWithAES(aesModel, plainData, encryptedContent);
                    // Null or empty AES output leaves encryptedAccount null, which leads to the
                    // 解密数据失败 branch with empty strings.
                    if (bytes != null && bytes.length > 0) {
                        encryptedAccount = CodecUtils.encode(bytes);
                    }
                    if (StringUtils.isNotEmpty(encryptedAccount)) {
                        // Success returns both the envelope plaintext and the CodecUtils-encoded
                        // content bytes.
                        callback.onDecryptDigitalEnvelopeAndDataComplete(true, message, plainData, encryptedAccount);
                    } else {
                        callback.onDecryptDigitalEnvelopeAndDataComplete(false, "解密数据失败", "", "");
                    }
                } else {
                    callback.onDecryptDigitalEnvelopeAndDataComplete(false, message, "", "");
                }
            }
        });
    }

    /**
     * 公钥加密
     *
     * @param algorithm  算法
     * @param user       安全信息
     * @param sourceData 待加密的内容
     * @param callback   回调
     */
    public void encData(EnumAlgorithm algorithm, SecurityUser user, String sourceData, ISecurityResultHandler callback) {
        // Delegates public-key encryption to the SDK; the result comes through the callback.
        security.encData(algorithm, user, sourceData, callback);
    }

    /**
     * 查询证书状态，如果有证书，还需要查询证书的有效日期。
     *
     * @param users    多个角色的用户信息
     * @param callback 回调
     */
    public void queryCertStatus(final List<SecurityUser> users, final ISecurityResultHandler callback) {
        // Queries the SM2 certificate for each user and calls onQueryCertStatusComplete once,
        // after the last user completes, with results in completion order. An empty users list
        // never triggers the callback.
        final List<GetCertStatusResult> results = new ArrayList<>();
        final int total = users.size();
        final int[] completeCount = {0};
        for (final SecurityUser user : users) {
            // 查询证书和状态
            queryCerts(new EnumAlgorithm[]{EnumAlgorithm.SM2}, user, new SecurityResultHandlerAdapter() {
                @Override
                public void onQueryCertsComplete(EnumExistStatus status, String message, List<Cert> certs) {
                    super.onQueryCertsComplete(status, message, certs);
                    GetCertStatusResult result = null;
                    // The validity check uses the user's nowDate and toTime strings, not the
                    // certificate returned by the query.
                    final boolean validPeriod = isValidPeriod(user.getNowDate(), user.getToTime());
                    // Each query status picks four candidate messages, and buildCertStatusResult
                    // chooses one from the validity and the user's status.
                    switch (status) {
                        case NOT_EXIST:
                            result = buildCertStatusResult(status, validPeriod, user,
                                    "无效 (用户更换手机设备,导致无法获取原设备中的密钥、用户已离开证书所属单位)",
                                    "无效 (用户更换手机设备,导致无法获取原设备中的密钥)",
                                    "无效 (用户更换手机设备,导致无法获取原设备中的密钥、已过期、用户已离开证书所属单位)",
                                    "无效 (用户更换手机设备,导致无法获取原设备中的密钥、已过期)");
                            break;
                        case EXCEPTION:
                        case UNKNOWN:
                            result = buildCertStatusResult(status, validPeriod, user,
                                    "无效 (查询失败、用户已离开证书所属单位)",
                                    "无效 (查询失败)",
                                    "无效 (查询失败、已过期、用户已离开证书所属单位)",
                                    "无效 (查询失败、已过期)");
                            break;
                        case EXIST:
                            result = buildCertStatusResult(status, validPeriod, user,
                                    "无效 (用户已离开证书所属单位)",
                                    "有效",
                                    "无效 (已过期、用户已离开证书所属单位)",
                                    "无效 (已过期)");
                            break;
                    }
                    // An EXIST query whose message is anything but 有效 becomes MORE. For example,
                    // an expired certificate yields MORE with 无效 (已过期), and a status-5 user's
                    // NOUNIT is also replaced by MORE.
                    if (status == EnumExistStatus.EXIST && !result.getErrorMsg().equals("有效")) {
                        result.setStatus(EnumExistStatus.MORE);
                    }
                    // The list is shared by all the per-user callbacks.
                    results.add(result);
                    completeCount[0]++;
                    // Fires once, when the count reaches the number of users.
                    if (completeCount[0] >= total) {
                        callback.onQueryCertStatusComplete(results);
                        Logger.info(LogModule.SECURITY, "Query cert status, results: [%s]", results);
                    }
                }
            });
        }
    }

    /**
     * Chooses by two flags. If valid and status is 5, the result is message1 with NOUNIT; if valid
     * otherwise, message2 with the query status. If expired and status is 5, it is message3 with
     * NOUNIT; if expired otherwise, message4 with the query status.
     */
    @NonNull
    private GetCertStatusResult buildCertStatusResult(EnumExistStatus status, boolean validPeriod, SecurityUser user,
                                                      String message1, String message2, String message3, String message4) {
        GetCertStatusResult result;
        // validPeriod comes from isValidPeriod, which is false only for a parsed end time earlier
        // than the start time.
        if (validPeriod) {
            // Status 5 overrides the query status with NOUNIT in both branches.
            if (user.getStatus() == 5) {
                result = new GetCertStatusResult(user.getCaUserId(), EnumExistStatus.NOUNIT, message1);
            } else {
                result = new GetCertStatusResult(user.getCaUserId(), status, message2);
            }
        } else {
            if (user.getStatus() == 5) {
                result = new GetCertStatusResult(user.getCaUserId(), EnumExistStatus.NOUNIT, message3);
            } else {
                result = new GetCertStatusResult(user.getCaUserId(), status, message4);
            }
        }
        return result;
    }

    /**
     * 验证证书有效期
     *
     * @param starttime 当前时间
     * @param endtime   截止时间
     */
    public boolean isValidPeriod(String starttime, String endtime) {
        // Returns false only when both strings are non-empty, both parse, and the end time is
        // earlier than the start; empty or unparsable input, or equal times, returns true. For
        // example, end 1000 ms with start 2000 ms gives false.
        if (!StringUtils2.isEmpty(starttime) && !StringUtils2.isEmpty(endtime)) {
            // A new formatter on each call, parsing in the default time zone with the pattern
            // shown.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date start = sdf.parse(starttime);
                Date end = sdf.parse(endtime);
                // Debug log of both instants in epoch milliseconds.
                Log.d("系统时间", start.getTime() + "::" + end.getTime() + "::");
                // 截止时间 < 当前时间
                if (end.getTime() < start.getTime()) {
                    // The only path that reports an expired period.
                    return false;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Reached for valid periods and also for empty or unparsable input.
        return true;
    }

    /**
     * 查询证书和状态
     *
     * @param algorithms 算法
     * @param user       用户信息
     * @param callback   回调
     */
    public void queryCerts(EnumAlgorithm[] algorithms, final SecurityUser user, final ISecurityResultHandler callback) {
        // Runs one SDK query per algorithm and calls back once, when all have completed. The
        // overall status stays EXIST only if every query found a certificate; otherwise it is the
        // last non-EXIST status reported. An empty array never calls back.
        final int total = algorithms.length;
        final int[] completeCount = {0};
        final OperationResult result = new OperationResult();
        final List<Cert> certs = new ArrayList<>();
        // Queries are started one after another, but their completions may come back in any order.
        for (EnumAlgorithm algorithm : algorithms) {
            security.queryCert(algorithm, user, new SecurityResultHandlerAdapter() {

                @Override
                public void onQueryCertComplete(EnumExistStatus status, String message, Cert cert) {
                    super.onQueryCertComplete(status, message, cert);
                    completeCount[0]++;
                    // For example, with two algorithms where one EXISTs and the other is
                    // NOT_EXIST, the callback gets NOT_EXIST with that message and a list holding
                    // the one found cert.
                    if (status != EnumExistStatus.EXIST) {
                        result.status = status;
                        result.message = message;
                    } else {
                        certs.add(cert);
                    }
                    // Fires when the completion count reaches the number of algorithms.
                    if (completeCount[0] >= total) {
                        callback.onQueryCertsComplete(result.status, result.message, certs);
                    }
                }

            });
        }
    }


    /**
     * 使用AES对称加密算法解密数据(解密成byte数组)
     *
     * @param aesModel             AES参数模式
     * @param encryptedSymKey      加密密钥
     * @param encryptedAccountInfo 待解密内容
     * @return 内存中解密后的byte数组
     */
    public byte[] decryptDataWithAES(EnumAESModel aesModel, String encryptedSymKey, String encryptedAccountInfo) {
        // Synchronous; the decryption runs on the caller's thread and its byte array is returned
        // directly.
        return security.decryptDataWithAES(aesModel, encryptedSymKey, encryptedAccountInfo);
    }

    /**
     * 解密Base64后的byte数组
     *
     * @param aesModel         AES参数模式
     * @param encryptedSymKey  加密密钥
     * @param encryptedContent byte数组
     * @param callback         回调
     */
    @SuppressLint("StaticFieldLeak")
    public void decryptByteDataWithAES(EnumAESModel aesModel, String encryptedSymKey, byte[] encryptedContent, final ISecurityResultHandler callback) {
        // Runs the SDK byte decryption on the SDK's decrypt executor, and reports on the thread
        // where AsyncTask posts onPostExecute, the main thread.
        AsyncTask<Void, Void, byte[]> task = new AsyncTask<Void, Void, byte[]>() {
            @Override
            protected byte[] doInBackground(Void... params) {
                return security.decryptByteDataWithAES(aesModel, encryptedSymKey, encryptedContent);
            }

            @Override
            protected void onPostExecute(byte[] bytes) {
                super.onPostExecute(bytes);
                // Null or empty output counts as failure with message AES解密失败, and those bytes are
                // still passed along.
                boolean isSuccess = bytes != null && bytes.length > 0;
                callback.onDecryptDataWithAESComplete(isSuccess, isSuccess ? "" : "AES解密失败", bytes);
            }
        };
        // executeOnExecutor uses the SDK's executor instead of AsyncTask's default serial one.
        task.executeOnExecutor(security.getDecryptExecutor());
    }

    /**
     * 使用AES对称加密算法解密文件，将解密过的文件内容转换为bytes数组
     *
     * @param aesModel         AES参数模式
     * @param encryptedSymKey  加密密钥
     * @param encryptedFile    待解密的原始文件
     * @param decryptedSaveDir 解密后的保存文件
     * @param callback         回调
     */
    @SuppressLint("StaticFieldLeak")
    @SuppressWarnings("unused")
    public void decryptFileWithAES(final EnumAESModel aesModel, final String encryptedSymKey, final File encryptedFile, final File decryptedSaveDir, final ISecurityResultHandler callback) {
        // In the background it reads the whole encrypted file, decrypts it, and writes the
        // plaintext to the decryptedSaveDir path itself; the file is returned only when every step
        // produced data and the target exists afterwards.
        AsyncTask<Void, Void, File> task = new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                // Holds the entire file in memory; an unreadable or empty file ends with null and
                // the 解密失败 callback.
                byte[] contents = FileUtils.readBytes(encryptedFile);
                if (contents != null && contents.length > 0) {
                    // 将byte[]解密
                    byte[] bytes = security.decryptByteDataWithAES(aesModel, encryptedSymKey, contents);
                    if (bytes != null && bytes.length > 0) {
                        // 将解密过的byte[]转换为文件
                        boolean result = FileUtils.writeBytes(bytes, decryptedSaveDir.getAbsolutePath());
                        // Requires both a successful write and the path existing afterwards.
                        if (result && decryptedSaveDir.exists()) {
                            return decryptedSaveDir;
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                if (file != null) {
                    callback.onDecryptFileWithAESComplete(true, "", file);
                } else {
                    callback.onDecryptFileWithAESComplete(false, "解密失败", null);
                }
            }
        };
        task.executeOnExecutor(security.getDecryptExecutor());
    }

    /**
     * 使用AES对称加密算法加密数据
     *
     * @param aesModel           AES参数模式
     * @param encryptedSymKey    加密密钥
     * @param accountInfoContent 待加密内容
     * @return 加密后的byte数组
     */
    @SuppressWarnings("unused")
    public byte[] encDataWithAES(EnumAESModel aesModel, String encryptedSymKey, String accountInfoContent) {
        // Synchronous delegation to the SDK on the caller's thread.
        return security.encDataWithAES(aesModel, encryptedSymKey, accountInfoContent);
    }

    /**
     * 读取配置档
     */
    private void readConfig(final String caId, final CertEventListener listener) {
        // Synchronous: the listener is notified before this method returns, and both branches pass
        // a non-null CACompany and a null error.
        Logger.info(LogModule.SECURITY, "Start read config, caId: [%s]", caId);
        CACompany caCompany = findCompany(caId);
        // When no ticket matches, a default company is built with fixed values; its indate 1 gives
        // 365 days in applyCert, and renewDate 1 adds one month in updateCertDate.
        if (caCompany == null) {
            Logger.warn(LogModule.SECURITY, "Read config fail, can not find caTicket, caId: [%s]", caId);
            // The fallback values are set on a fresh CACompany and are not stored anywhere for
            // later calls.
            caCompany = new CACompany();
            caCompany.setCaId("10002");
            caCompany.setAndroidEncModel(48);
            caCompany.setAndroidSymKeyType(65);
            caCompany.setIndate(1);
            caCompany.setRenewDate(1);
            Logger.info(LogModule.SECURITY, "Read config success, caId: [%s], caCompany: [%s]", caId, caCompany);
            // The listener receives the fallback id "10002" in place of the caller's caId, and
            // downstream code uses it as finalCaId.
            listener.notifyCACompany("10002", caCompany, null);
        } else {
            Logger.info(LogModule.SECURITY, "Read config success, caId: [%s], caCompany: [%s]", caId, caCompany);
            // The caller's caId is passed through unchanged when a ticket is found.
            listener.notifyCACompany(caId, caCompany, null);
        }
    }

    /**
     * Reads the CA config file named by the SANWEI configuration, parses it into CAConfig and
     * looks up the ticket for caId; returns null when the content is empty, unparsable or has no
     * match.
     */
    private CACompany findCompany(String caId) {
        // The file name comes from the platform configuration on every call.
        String caConfigName = ((AbstractConfiguration) SecurityFactory.getSecurity(EnumSecurityPlatform.SANWEI).getConfiguration()).getCaConfigName();
        String configContent = ConfigManager.getInstance().readConfigFile(caConfigName);
        // Empty content starts a config refresh through requestVersionAndCommonConfig, and this
        // call returns null.
        if (StringUtils.isNotEmpty(configContent)) {
            try {
                JSONObject jsonObject = JSON.parseObject(configContent);
                if (jsonObject != null) {
                    // The parsed object is serialized again so JsonUtils can bind it to CAConfig.
                    String json = jsonObject.toString();
                    CAConfig config = JsonUtils.parseObject(json, CAConfig.class);
                    if (config != null) {
                        // The result may be null when the config has no ticket for caId, and
                        // readConfig then uses its fallback.
                        CACompany caCompany = config.findCATicket(caId);
                        return caCompany;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Only requests the config; this call still returns null.
            ConfigManager.getInstance().requestVersionAndCommonConfig();
        }
        return null;
    }

    /**
     * 请求CAToken
     */
    private void requestCAToken(final String orderNo, final CertEventListener listener) {
        // The session auth token goes both into the request body and into the Authorization
        // header.
        final String authToken = UserSession.getAuthToken();
        Logger.info(LogModule.SECURITY, "Start get CAToken, orderId: [%s]", orderNo);
        String caUrl = ((AbstractConfiguration) SecurityFactory.getSecurity(EnumSecurityPlatform.SANWEI).getConfiguration()).getCaTokenUrl();
        GetCATokenParameter caTokenVo = new GetCATokenParameter(orderNo, authToken);
        String body = JsonUtils.toJsonString(caTokenVo);
        // Unlike the notify requests, no retry count or retry condition is set on this builder.
        caTokenCall = new HttpRequest.HttpRequestBuilder().url(caUrl).method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, body))
                .apiName("getCATokenApi")
                .enabled(true)
                .header("Authorization", authToken)
                .callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        CAToken caToken = null;
                        List<UserCA> userCAList = null;
                        try {
                            // Parsing happens only on a Success status with a non-empty body; any
                            // other outcome leaves caToken null.
                            if (response.getStatus() == ResponseStatus.Success) {
                                if (StringUtils.isNotEmpty(response.getBody())) {
                                    try {
                                        // 获取userCAList
                                        JSONObject jsonObject = JSON.parseObject(response.rawString);
                                        caToken = jsonObject.getObject("data", CAToken.class);
                                        String dataStr = jsonObject.getString("userCAList");
                                        if (StringUtils.isNotEmpty(dataStr)) {
                                            userCAList = JSON.parseArray(dataStr, UserCA.class);
                                        }
                                    } catch (Exception e) {
                                        // A parse failure leaves caToken null, so the failure
                                        // branch below reports it.
                                        e.printStackTrace();
                                    }
                                }
                                // Success needs a non-null token with a non-empty PIN.
                                if (caToken != null && StringUtils.isNotEmpty(caToken.getPin())) {
                                    Logger.info(LogModule.SECURITY, "Get CAToken success, orderId: [%s], caUserId: [%s]", orderNo, caToken.getCaUserId());
                                    // Listeners always receive a non-null list, which
                                    // updateCertDate relies on for its size check.
                                    if (userCAList == null) {
                                        userCAList = new ArrayList<>();
                                    }
                                    listener.notifyUserCAList(caToken, userCAList, null);
                                } else {
                                    String errorMsg = response.getErrorMessage();
                                    // A token that parsed but has no PIN gets a specific message
                                    // in place of the response's error text.
                                    if (caToken != null && StringUtils.isEmpty(caToken.getPin())) {
                                        errorMsg = "CA证书密码为空";
                                    }
                                    errorMsg = StringUtils.isEmpty(errorMsg) ? "未知错误" : errorMsg;
                                    errorMsg = String.format("获取CAToken失败 [%s]", errorMsg);
                                    Logger.warn(LogModule.SECURITY, "Get CAToken failed, orderId: [%s], errorMsg: [%s]", orderNo, errorMsg);
                                    userCAList = new ArrayList<>();
                                    listener.notifyUserCAList(null, userCAList, errorMsg);
                                }
                            } else {
                                // A non-Success status uses the response's error message, or 未知错误
                                // when it has none.
                                String errorMsg = response.getErrorMessage();
                                errorMsg = StringUtils.isEmpty(errorMsg) ? "未知错误" : errorMsg;
                                errorMsg = String.format("获取CAToken失败 [%s]", errorMsg);
                                Logger.warn(LogModule.SECURITY, "Get CAToken failed, orderId: [%s], errorMsg: [%s]", orderNo, errorMsg);
                                userCAList = new ArrayList<>();
                                listener.notifyUserCAList(null, userCAList, errorMsg);
                            }
                        } catch (Exception e) {
                            // Exceptions here include ones thrown by the listener's success
                            // handling, which causes a second notification with a null token.
                            String errorMsg = response.getErrorMessage();
                            errorMsg = StringUtils.isEmpty(errorMsg) ? "未知错误" : errorMsg;
                            errorMsg = String.format("获取CAToken失败 [%s]", errorMsg);
                            Logger.warn(LogModule.SECURITY, "Get CAToken failed, orderId: [%s], errorMsg: [%s]", orderNo, errorMsg);
                            userCAList = new ArrayList<>();
                            listener.notifyUserCAList(null, userCAList, errorMsg);
                        }

                    }
                })
                .build();
        caTokenCall.execute();
    }

    /**
     * 创建申请证书交易
     *
     * @param caId      caId
     * @param algorithm algorithm
     * @param orderId   orderId
     * @param title     title
     * @param callback  callback
     */
    public void createApplyCertOrder(final boolean unit, final String caId, final EnumAlgorithm algorithm, final String orderId, final InvoiceTitle title, final ISecurityResultHandler callback) {
        // 获取caToken
        requestCAToken(orderId, new CertEventAdapter() {
            // Fetches a token, builds the user with the unit flag, and asks the SDK to create the
            // order; on SDK code "0" the server is notified with type "apply", and the caller gets
            // "0" with the result only if that notification succeeds.
            @Override
            public void notifyUserCAList(CAToken caToken, List<UserCA> userCAList, String errorMsg) {
                super.notifyUserCAList(caToken, userCAList, errorMsg);
                if (caToken != null) {
                    // caId is used as given here; this flow does not go through readConfig.
                    SecurityUser securityUser = buildSecurityUser(caId, caToken);
                    securityUser.setUnit(unit);
                    security.createApplyCertOrder(caToken, algorithm, securityUser, orderId, title, new SecurityResultHandlerAdapter() {
                        @Override
                        public void onCreateApplyCertOrderComplete(String code, String message, CertOrderResult result) {
                            super.onCreateApplyCertOrderComplete(code, message, result);
                            // Codes are strings; "0" is the only success code checked.
                            if ("0".equals(code)) { // 创建申请证书交易成功

                                // The invoice title is forwarded so the server receives it
                                // together with its email.
                                notifyCreateOrder("apply", orderId, result, title, new CertEventAdapter() {
                                    @Override
                                    public void notifyOutcome(boolean success, String errorMsg) {
                                        super.notifyOutcome(success, errorMsg);
                                        if (success) {
                                            callback.onCreateApplyCertOrderComplete("0", "", result);
                                        } else {
                                            callback.onCreateApplyCertOrderComplete("1", errorMsg, null);
                                        }
                                    }
                                });
                            } else {
                                // A non-"0" SDK code and message pass to the caller unchanged,
                                // with a null result.
                                callback.onCreateApplyCertOrderComplete(code, message, null);
                            }
                        }
                    });
                } else {
                    callback.onCreateApplyCertOrderComplete("1", errorMsg, null);
                }
            }
        });
    }

    /**
     * 创建变更证书交易
     *
     * @param unit      当前角色是否单位
     * @param caId      caId
     * @param caUserId  caUserId
     * @param algorithm algorithm
     * @param orderId   orderId
     * @param title     title
     * @param callback  callback
     */
    public void createModifyCertOrder(final boolean unit, final String caId, final String caUserId, final EnumAlgorithm algorithm, final String orderId, final InvoiceTitle title, final ISecurityResultHandler callback) {
        // 获取caToken
        requestCAToken(orderId, new CertEventAdapter() {
            // Same flow as createApplyCertOrder, but the SDK also receives caUserId and the server
            // notification uses type "modify".
            @Override
            public void notifyUserCAList(CAToken caToken, List<UserCA> userCAList, String errorMsg) {
                super.notifyUserCAList(caToken, userCAList, errorMsg);
                if (caToken != null) {
                    SecurityUser securityUser = buildSecurityUser(caId, caToken);
                    securityUser.setUnit(unit);
                    // caUserId identifies the existing certificate holder, separately from the CA
                    // user id copied from the token.
                    security.createModifyCertOrder(caUserId, caToken, algorithm, securityUser, orderId, title, new SecurityResultHandlerAdapter() {
                        @Override
                        public void onCreateModifyCertOrderComplete(String code, String message, CertOrderResult result) {
                            super.onCreateModifyCertOrderComplete(code, message, result);
                            if ("0".equals(code)) { // 创建变更证书交易成功
                                // Failure of the server notification is reported as code "1" with
                                // a null result, even though the SDK order was created.
                                notifyCreateOrder("modify", orderId, result, title, new CertEventAdapter() {
                                    @Override
                                    public void notifyOutcome(boolean success, String errorMsg) {
                                        super.notifyOutcome(success, errorMsg);
                                        if (success) {
                                            callback.onCreateModifyCertOrderComplete("0", "", result);
                                        } else {
                                            callback.onCreateModifyCertOrderComplete("1", errorMsg, null);
                                        }
                                    }
                                });
                            } else {
                                callback.onCreateModifyCertOrderComplete(code, message, null);
                            }
                        }
                    });
                } else {
                    callback.onCreateModifyCertOrderComplete("1", errorMsg, null);
                }
            }
        });
    }

    /**
     * 创建更新证书时间交易
     *
     * @param caId       caId
     * @param algorithm  algorithm
     * @param orderId    orderId
     * @param expireDate expireDate
     * @param callback   callback
     */
    public void createUpdateCertDateOrder(final String caId, final EnumAlgorithm algorithm, final String orderId, final String expireDate, final ISecurityResultHandler callback) {
        // 获取caToken
        requestCAToken(orderId, new CertEventAdapter() {
            // Same flow without the unit flag or an invoice title; expireDate is passed to the
            // SDK, and the server notification uses type "update".
            @Override
            public void notifyUserCAList(CAToken caToken, List<UserCA> userCAList, String errorMsg) {
                super.notifyUserCAList(caToken, userCAList, errorMsg);
                if (caToken != null) {
                    SecurityUser securityUser = buildSecurityUser(caId, caToken);
                    // expireDate is passed as a string, unparsed, straight to the SDK.
                    security.createUpdateCertDateOrder(algorithm, securityUser, orderId, expireDate, new SecurityResultHandlerAdapter() {
                        @Override
                        public void onCreateUpdateCertDateOrderComplete(String code, String message, CertOrderResult result) {
                            super.onCreateUpdateCertDateOrderComplete(code, message, result);
                            if ("0".equals(code)) { // 创建更新证书交易成功
                                // A null invoice title is allowed here; notifyCreateOrder then
                                // sends a null email.
                                notifyCreateOrder("update", orderId, result, null, new CertEventAdapter() {
                                    @Override
                                    public void notifyOutcome(boolean success, String errorMsg) {
                                        super.notifyOutcome(success, errorMsg);
                                        if (success) {
                                            callback.onCreateUpdateCertDateOrderComplete("0", "", result);
                                        } else {
                                            callback.onCreateUpdateCertDateOrderComplete("1", errorMsg, null);
                                        }
                                    }
                                });
                            } else {
                                callback.onCreateUpdateCertDateOrderComplete(code, message, null);
                            }
                        }
                    });

                } else {
                    callback.onCreateUpdateCertDateOrderComplete("1", errorMsg, null);
                }
            }
        });
    }

    /**
     * Copies the identity, contact, envsn and bank fields from the token into a new SecurityUser
     * keyed by caId.
     */
    private SecurityUser buildSecurityUser(String caId, CAToken caToken) {
        SecurityUser securityUser = new SecurityUser(caId);
        securityUser.setPin(caToken.getPin());
        securityUser.setCaUserId(caToken.getCaUserId());
        securityUser.setDn(caToken.getDn());
        securityUser.setToken(caToken.getToken());
        securityUser.setUserId(caToken.getUserId());
        // String concatenation turns whatever getTradeNo returns into text, so 123 becomes "123"
        // and a null reference becomes "null".
        securityUser.setTradeNo(caToken.getTradeNo() + "");
        securityUser.setTelephone(caToken.getTelephone());
        securityUser.setIdCardNumber(caToken.getIdCardNumber());
        securityUser.setLicenseNumber(caToken.getLicenseNumber());
        securityUser.setUserName(caToken.getUserName());
        securityUser.setEnvsn(caToken.getEnvsn());
        securityUser.setEnvSnCode(caToken.getEnvSnCode());
        securityUser.setCompanyName(caToken.getCompanyName());
        // The bank fields are copied only when the token has a bank account; otherwise they stay
        // at the SecurityUser defaults.
        if (caToken.getBankAccount() != null) {
            securityUser.setAccount(caToken.getBankAccount().getAccount());
            securityUser.setAccountName(caToken.getBankAccount().getAccountName());
            securityUser.setAccountBank(caToken.getBankAccount().getAccountBank());
            securityUser.setAccountAddressCode(caToken.getBankAccount().getAccountAddressCode());
        }
        return securityUser;
    }

    /**
     * 通知server 创建订单
     *
     * @param orderId  orderId
     * @param result   result
     * @param listener listener
     */
    private void notifyCreateOrder(final String type, final String orderId, final CertOrderResult result, @Required final InvoiceTitle invoiceTitle, final CertEventListener listener) {

        // Tells the server an order was created, retrying on failure, and reports through
        // listener.notifyOutcome.
        Logger.info(LogModule.SECURITY, "Start notify create order, orderId: [%s], result: [%s]", orderId, result);
        String url = ((AbstractConfiguration) SecurityFactory.getSecurity(EnumSecurityPlatform.SANWEI).getConfiguration()).getNotifyCreateOrderUrl();
        // The body carries the caller's order id, the SDK's CA order id, envsn and envSnCode, the
        // invoice title object, and the email taken from it.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("orderId", orderId);
        paramMap.put("caOrderId", result.getCaOrderId());
        paramMap.put("envsn", result.getEnvsn());
        paramMap.put("envSnCode", result.getEnvSnCode());
        // The whole title object is serialized as is by JsonUtils.
        paramMap.put("invoiceTitle", invoiceTitle);
        // 更新证书日期的订单没有发票抬头
        paramMap.put("email", invoiceTitle != null ? invoiceTitle.getEmail() : null);
        String requestBody = JsonUtils.toJsonString(paramMap);


        // Retries at most as set by maxRetryCount 3, with a delay inside the condition that is
        // evaluated for each response.
        notifyCreateOrderCall = new HttpRequest.HttpRequestBuilder().url(url).method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, requestBody))
                .apiName("notifyCreateOrderApi")
                .enabled(true)
                .maxRetryCount(3).retryCondition(new RetryCondition() {
                    // The count lives in this one condition instance, so it belongs to a single
                    // request and is used only in the log line.
                    private int retryCount = 0;

                    @Override
                    public boolean shouldRetry(HttpResponse response) {
                        retryCount++;
                        // A retry is wanted when the response is not a success or carries a
                        // nonzero error code, the same test the callback uses for success.
                        if (!response.isSuccess() || response.getErrorCode() != 0) {
                            Logger.warn(LogModule.VERIFY_PERSONAL, "Notify create order, retry [%s] time, errorMsg: [%s]",
                                    retryCount, response.getErrorMessage());
                            // The float from ShieldVersion.getVersion() is used as seconds, so 1.5
                            // gives a 1500 ms sleep on whichever thread evaluates the condition.
                            float interval = ShieldVersion.getVersion();
                            try {
                                TimeUnit.MILLISECONDS.sleep((long) (interval * 1000));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            return true;
                        } else {
                            return false;
                        }
                    }
                }).callback(new HttpCallback() {
                    @Override
                    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onResponse(request, response);
                        try {
                            // Success requires both isSuccess and error code 0, matching the retry
                            // condition.
                            if (response.isSuccess() && response.getErrorCode() == 0) {
                                Logger.info(LogModule.SECURITY, "Notify create order success, orderId: [%s], result: [%s]", orderId, result);
                                listener.notifyOutcome(true, "");
                            } else {
                                // The error text is read from the public errorMessage field, with
                                // 未知错误 when it is empty.
                                String errorMsg = response.errorMessage;
                                errorMsg = StringUtils.isEmpty(errorMsg) ? "未知错误" : errorMsg;
                                errorMsg = String.format("通知创建订单失败 [%s]", errorMsg);
                                Logger.warn(LogModule.SECURITY, "Notify create order success, orderId: [%s], result: [%s], errorMsg: [%s]", orderId, result, errorMsg);
                                listener.notifyOutcome(false, errorMsg);
                            }
                        } catch (Exception e) {
                            String errorMsg = response.errorMessage;
                            errorMsg = StringUtils.isEmpty(errorMsg) ? "未知错误" : errorMsg;
                            errorMsg = String.format("通知创建订单失败 [%s]", errorMsg);
                            Logger.warn(LogModule.SECURITY, "Notify create order success, orderId: [%s], result: [%s], errorMsg: [%s]", orderId, result, errorMsg);
                            listener.notifyOutcome(false, errorMsg);
                        }


                    }
                })
                .build();
        notifyCreateOrderCall.execute();
    }

}
