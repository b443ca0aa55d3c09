/*
 * Wraps a certificate SDK behind SecurityService: creating CA orders, uploading a key and fetching
 * a certificate, sending a business-status notice and unwrapping a digital envelope. Each call
 * builds a ChannelConfig through buildSdkParam, creates a CertOperator on the application context
 * and reports asynchronously through ISecurityResultHandler or CertEventListener rather than by
 * return value. In every SDK listener here, onCertLoaded is judged by CertData.isSuccess, while
 * onSuccess with a CommandMessage is handled as a failure. uploadPublicKeyAndApply may call
 * checkPayStatusThenApply, which re-enters it with times 1, and the type string "apply" or
 * "modify" picks the listener method for every outcome.
 */
package cn.valvofen.lib.security.sanwei;

import android.util.Log;

import cn.talrolor.lib.util.codec.CodecUtils;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.date.DateUtils;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.utils.UserSession;

import cn.valvofen.lib.security.util.BusinessModelFactory;
import cn.valvofen.lib.security.core.CertEventListener;
import cn.valvofen.lib.security.core.ISecurityResultHandler;
import cn.valvofen.lib.security.model.Cert;
import cn.valvofen.lib.security.model.CertOrderResult;
import cn.valvofen.lib.security.model.EnumAlgorithm;
import cn.valvofen.lib.security.model.InvoiceTitle;
import cn.valvofen.lib.security.model.SecurityUser;
import cn.valvofen.lib.security.model.net.CAToken;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import quatetix.saas.mobileshield.sdk.business.callback.MessageCallback;
import quatetix.saas.mobileshield.sdk.cert.listener.CertResultListener;
import quatetix.saas.mobileshield.sdk.cert.operation.CertOperator;
import quatetix.saas.mobileshield.sdk.model.ChannelConfig;
import quatetix.saas.mobileshield.sdk.model.CommandMessage;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.ObtainCertRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.UpdateBusStatusRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.UploadKeyRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.apply.InfoChangeRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.request.apply.NewCertRequest;
import quatetix.saas.mobileshield.sdk.service.cert.manage.model.response.CertData;

/**
 * description: sanwei Security Service
 */
public class SanweiCertService implements SecurityService {
    /**
     * Set once in the constructor together with appKey; both are copied into every ChannelConfig
     * as appId and secret, and both are passed to BusinessModelFactory when a digital envelope is
     * parsed.
     */
    private String appId;//分配的appId
    private String appKey;//分配的key

    public SanweiCertService(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    /**
     * Builds a fresh list on each call, so a caller may modify the returned list without affecting
     * later calls; SM2 is the only algorithm offered.
     */
    @Override
    public List<EnumAlgorithm> getAlgorithms() {
        List<EnumAlgorithm> enumAlgorithms = new ArrayList<>();
        enumAlgorithms.add(EnumAlgorithm.SM2);
        return enumAlgorithms;
    }

    /**
     * Sends a business-status update for the user's envsn and CA order; the hash argument is not
     * read. The result is only logged and any exception from the SDK call is printed, so the
     * caller receives no outcome from this method.
     */
    @Override
    public void signHash(EnumAlgorithm algorithm, SecurityUser user, String hash) {
        ChannelConfig channelConfig = buildSdkParam(algorithm, user);
        CertOperator operator = new CertOperator(AppContextHolder.getContext());
        UpdateBusStatusRequest request = new UpdateBusStatusRequest();
        request.setEnvSn(user.getEnvsn());
        // Ext1 is fixed to "Y", Ext2 carries the user's push type and Ext3 the CA order id;
        // checkPayStatusThenApply sends the same request shape but with Ext2 "3" and the trade
        // number in Ext3.
        request.setExt1("Y");
        request.setExt2(user.getPushType());
        request.setExt3(user.getCaOrderId());
        Log.d("北京CA支付回调", JsonUtils.toJsonString(request));
        try {
            // Neither callback notifies anyone; onCertLoaded and onSuccess only write the returned
            // object to the log.
            operator.updateBusStatus(channelConfig, request, new CertResultListener() {
                @Override
                public void onCertLoaded(CertData certData) {
                    Logger.info(LogModule.SECURITY, "北京CA通知成功结果返回", JsonUtils.toJsonString(certData));
                }

                @Override
                public void onSuccess(CommandMessage model) {
                    Logger.info(LogModule.SECURITY, "北京CA通知失败结果返回", JsonUtils.toJsonString(model));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new-certificate order for orderId and reports through
     * handler.onCreateApplyCertOrderComplete: code "0" with an empty message and a CertOrderResult
     * on success, or "1", a message and null on failure. Validation failures return synchronously
     * before any SDK call; every other outcome comes from the SDK callback or from the catch
     * block, and each path shown calls the handler once.
     */
    @Override
    public void signInvoice(CAToken token, EnumAlgorithm algorithm, SecurityUser user, final String orderId, InvoiceTitle title, final ISecurityResultHandler handler) {
        Logger.info(LogModule.SECURITY, "北京CA变更参数" + "Start create apply cert order, orderId: [%s], algorithm: [%s], user: [%s]", orderId, algorithm, user.getCaUserId());
        // validateUser keeps only the last failing check, and an empty userId then overrides
        // whatever it returned, so with both an empty pin and an empty userId the reported reason
        // is the userId one.
        String errorMsg = validateUser(user);
        if (StringUtils.isEmpty(user.getUserId())) {
            errorMsg = "用户ID不能为空";
        }
        if (StringUtils.isNotEmpty(errorMsg)) {
            errorMsg = String.format("创建申请证书订单失败 [%s]", errorMsg);
            Logger.warn(LogModule.SECURITY, "Create apply cert order failed, orderId: [%s]," +
                            " algorithm: [%s], user: [%s], errorMsg: [%s]",
                    orderId, algorithm, user.getCaUserId(), errorMsg);
            handler.onCreateApplyCertOrderComplete("1", errorMsg, null);
            return;
        }
        try {
            // The identity-card number and real name come from the session's user-info JSON, not
            // from SecurityUser; if parseObject yields null, json.getString throws and the catch
            // below turns it into the generic failure message.
            String userInfo = UserSession.getUserInfo();
            JSONObject json = JSON.parseObject(userInfo);
            String idCard = json.getString("idCard");
            String realName = json.getString("realName");
            final ChannelConfig channelConfig = buildSdkParam(algorithm, user);
            NewCertRequest model = new NewCertRequest();
            model.setUserId(user.getUserId());//用于关联和查询申请证书的用户
            model.setTradeid(orderId);//订单号
            // Unit users are identified by licence number and company name with paper type "JJ";
            // individuals use the session's idCard with paper type "SF", and their realName fills
            // the unit-name field.
            if (user.isUnit()) {//证件类型
                model.setPaperType("JJ");       //证件类型
                model.setPaperId(user.getLicenseNumber());     //证件号码  取决于证件类型
                model.setUnitName(user.getCompanyName());           //单位名称，如果是单位 必填
                model.setCommonName(user.getUserName());        //通用名
            } else {
                model.setPaperType("SF");       //证件类型，具体取值参照证件类型
                // Concatenating with "" turns a missing idCard or realName into the four-character
                // text "null" instead of leaving the field null.
                model.setPaperId("" + idCard);     //证件号码  取决于证件类型
                model.setUnitName("" + realName);           //单位名称，如果是单位 必填
                model.setCommonName(user.getUserName());        //通用名
            }
            // Invoice fields follow the same split: units take company and tax number from the
            // InvoiceTitle, individuals reuse realName and idCard. The email always comes from the
            // title, so title must not be null on either branch.
            if (user.isUnit()) {//证件类型
                model.setCompany(title.getCompanyName());           //公司名称
                model.setTaxserialno(title.getInvoiceNum());        //税号
                model.setEmail(title.getEmail());               //email
            } else {
                model.setCompany("" + realName);           //公司名称
                model.setTaxserialno("" + idCard);        //税号
                model.setEmail(title.getEmail());
            }

            // A paid token marks the order with cert type "mf"; otherwise the type is sent as an
            // empty string.
            if (token.isPayStatus()) {
                model.setCertType("mf");
            } else {
                model.setCertType("");
            }
            CertOperator operator = new CertOperator(AppContextHolder.getContext());
            Log.d("北京CA创建", JsonUtils.toJsonString(model));
            // The outcome is delivered asynchronously; the listener captures orderId, algorithm,
            // user and handler, which is why those values are final or effectively final.
            operator.newCert(channelConfig, model,
                    new CertResultListener() {

                        @Override
                        public void onCertLoaded(CertData model) {
                            Log.d("北京CA申请证书返回", JsonUtils.toJsonString(model) + ":");
                            // A successful response still counts as a failure when caOrderId or
                            // orderNo is empty, while tradeNo is not checked and may be empty
                            // inside the result. Example: success with caOrderId "A1" and an empty
                            // orderNo reports "1" with the empty-order-info message.
                            if (model.isSuccess()) {//请求成功
                                String tradeNo = model.getTradeNo();
                                String caOrderId = model.getCaOrderId();
                                String orderNo = model.getOrderNo();
                                if (StringUtils.isEmpty(caOrderId) || StringUtils.isEmpty(orderNo)) {
                                    String errorMsg = String.format("创建申请证书订单失败 [%s]", "sdk返回订单信息为空");
                                    Logger.warn(LogModule.SECURITY, "Create apply cert order failed, orderId: [%s], algorithm: [%s], user: [%s], errorMsg: [%s]",
                                            orderId, algorithm, user.getCaUserId(), errorMsg);
                                    handler.onCreateApplyCertOrderComplete("1", errorMsg, null);
                                    return;
                                }

                                CertOrderResult result = new CertOrderResult(tradeNo, caOrderId, orderNo);

                                Logger.info(LogModule.SECURITY, "Create apply cert order success, orderId: [%s], algorithm: [%s], user: [%s], result: [%s]",
                                        orderId, algorithm, user.getCaUserId(), result);
                                handler.onCreateApplyCertOrderComplete("0", "", result);
                            } else {

                                String errorMsg = String.format("创建申请证书订单失败 [%s]", model.getCode());
                                Logger.warn(LogModule.SECURITY, "Create apply cert order failed, orderId: [%s], algorithm: [%s], user: [%s], errorMsg: [%s]",
                                        orderId, algorithm, user.getCaUserId(), errorMsg);
                                handler.onCreateApplyCertOrderComplete("1", errorMsg, null);
                            }
                        }


                        // Handled as a failure: the message's msg becomes the reported reason and
                        // its result only appears in the log.
                        @Override
                        public void onSuccess(CommandMessage model) {
                            Log.d("北京CA申请证书返回", JsonUtils.toJsonString(model) + ":");
                            String errorMsg = String.format("创建申请证书订单失败 [%s]", model.getMsg());
                            Logger.warn(LogModule.SECURITY, "Create apply cert order failed, orderId: [%s]," +
                                            " algorithm: [%s], user: [%s], errorMsg: [%s], result: [%s]",
                                    orderId, algorithm, user.getCaUserId(), errorMsg, model.getResult());
                            handler.onCreateApplyCertOrderComplete("1", errorMsg, null);
                        }
                    }
            );
        } catch (Exception e) {
            // Any exception thrown while building the request or calling newCert, for example from
            // a null token or title, ends here with a fixed message and a null result.
            Log.d("申请证书返回", "异常");
            Logger.error(LogModule.SECURITY, e, "Create apply cert order error, orderId: [%s]", orderId);
            handler.onCreateApplyCertOrderComplete("1", "创建申请证书订单失败 [发生异常]", null);
        }
    }

    /**
     * Creates an information-change order for the certificate identified by oldenvsn and reports
     * through handler.onCreateModifyCertOrderComplete, using the same "0"/"1" convention as
     * signInvoice. It sends no invoice fields, so title is not read here.
     */
    @Override
    public void signInvoiceWithId(String oldenvsn, CAToken token, EnumAlgorithm algorithm, SecurityUser user, final String orderId, InvoiceTitle title, final ISecurityResultHandler handler) {
        Logger.info(LogModule.SECURITY, "北京CA变更参数" + ", orderId: [%s], algorithm: [%s], user: [%s]", orderId, algorithm, user.getCaUserId());
        String errorMsg = validateUser(user);
        // The userId check takes priority over the oldenvsn check, and either overrides the
        // validateUser message; oldenvsn is examined only when userId is present.
        if (StringUtils.isEmpty(user.getUserId())) {
            errorMsg = "用户ID不能为空";
        } else if (StringUtils.isEmpty(oldenvsn)) {
            errorMsg = "原证书envsn为空";
        }
        if (StringUtils.isNotEmpty(errorMsg)) {
            errorMsg = String.format("创建变更证书订单失败 [%s]", errorMsg);
            Logger.warn(LogModule.SECURITY, "Create apply cert order failed, orderId: [%s]," +
                            " algorithm: [%s], user: [%s], errorMsg: [%s]",
                    orderId, algorithm, user.getCaUserId(), errorMsg);
            handler.onCreateModifyCertOrderComplete("1", errorMsg, null);
            return;
        }
        try {
            String userInfo = UserSession.getUserInfo();
            JSONObject json = JSON.parseObject(userInfo);
            String idCard = json.getString("idCard");
            String realName = json.getString("realName");
            final ChannelConfig channelConfig = buildSdkParam(algorithm, user);
            InfoChangeRequest model = new InfoChangeRequest();
            model.userId = user.getUserId();//用于关联和查询申请证书的用户
            model.tradeid = orderId;//订单号
            // oldenvsn ties the change request to the existing certificate envelope that the order
            // replaces.
            model.oldenvsn = oldenvsn;
            if (user.isUnit()) {//证件类型
                model.paperId = user.getLicenseNumber();
                model.commonName = user.getUserName();
                model.unitName = user.getCompanyName();
            } else {
                // For individuals the mapping differs from signInvoice: the session's realName
                // becomes the common name and the SecurityUser name fills unitName; "" + null
                // again yields the text "null".
                model.paperId = "" + idCard;
                model.commonName = "" + realName;
                model.unitName = "" + user.getUserName();
            }
            if (token.isPayStatus()) {
                model.certType = "mf";
            } else {
                model.certType = "";
            }
            CertOperator operator = new CertOperator(AppContextHolder.getContext());
            Log.d("北京CA变更创建", JsonUtils.toJsonString(model));
            // Response handling matches signInvoice: success with non-empty caOrderId and orderNo
            // yields a CertOrderResult, and anything else reports "1" through the modify callback.
            operator.infoChange(channelConfig, model,
                    new CertResultListener() {
                        @Override
                        public void onCertLoaded(CertData model) {
                            Log.d("北京CA变更证书返回", JsonUtils.toJsonString(model) + ":");
                            if (model.isSuccess()) {//请求成功
                                String tradeNo = model.getTradeNo();
                                String caOrderId = model.getCaOrderId();
                                String orderNo = model.getOrderNo();
                                if (StringUtils.isEmpty(caOrderId) || StringUtils.isEmpty(orderNo)) {
                                    String errorMsg = String.format("创建变更证书订单失败 [%s]", "sdk返回订单信息为空");
                                    Logger.warn(LogModule.SECURITY, "Create apply cert order failed, orderId: [%s], algorithm: [%s], user: [%s], errorMsg: [%s]",
                                            orderId, algorithm, user.getCaUserId(), errorMsg);
                                    handler.onCreateModifyCertOrderComplete("1", errorMsg, null);
                                    return;
                                }

                                CertOrderResult result = new CertOrderResult(tradeNo, caOrderId, orderNo);

                                Logger.info(LogModule.SECURITY, "Create apply cert order success, orderId: [%s], algorithm: [%s], user: [%s], result: [%s]",
                                        orderId, algorithm, user.getCaUserId(), result);
                                handler.onCreateModifyCertOrderComplete("0", "", result);
                            } else {
                                String errorMsg = String.format("创建变更证书订单失败 [%s]", model.getCode());
                                Logger.warn(LogModule.SECURITY, "Create apply cert order failed, orderId: [%s], algorithm: [%s], user: [%s], errorMsg: [%s]",
                                        orderId, algorithm, user.getCaUserId(), errorMsg);
                                handler.onCreateModifyCertOrderComplete("1", errorMsg, null);
                            }
                        }


                        @Override
                        public void onSuccess(CommandMessage model) {
                            Log.d("北京CA变更证书返回", JsonUtils.toJsonString(model) + ":");
                            String errorMsg = String.format("创建变更证书订单失败 [%s]", model.getMsg());
                            Logger.warn(LogModule.SECURITY, "Create apply cert order failed, orderId: [%s]," +
                                            " algorithm: [%s], user: [%s], errorMsg: [%s], result: [%s]",
                                    orderId, algorithm, user.getCaUserId(), errorMsg, model.getResult());
                            handler.onCreateModifyCertOrderComplete("1", errorMsg, null);
                        }
                    }
            );
        } catch (Exception e) {
            Log.d("变更证书返回", "异常");
            Logger.error(LogModule.SECURITY, e, "Create apply cert order error, orderId: [%s]", orderId);
            handler.onCreateModifyCertOrderComplete("1", "创建变更证书订单失败 [发生异常]", null);
        }
    }

    /**
     * Uploads the key and fetches a replacement certificate; certValidityPeriod is only carried
     * into log lines and is not sent to the SDK.
     */
    @Override

    public void renewCert(final EnumAlgorithm algorithm, final SecurityUser user, final int certValidityPeriod, final CertEventListener listener) {
        Logger.info(LogModule.SECURITY, "Start modifyCert cert, algorithm: [%s], certValidityPeriod: [%s], user: [%s]",
                algorithm, certValidityPeriod, user.getCaUserId());

        // Both checks run and the later one overwrites the first, so when envsn and envSnCode are
        // both empty only the management-password message is reported.
        String errorMsg = "";

        if (StringUtils.isEmpty(user.getEnvsn())) {
            errorMsg = "密码卡号不能为空";
        }

        if (StringUtils.isEmpty(user.getEnvSnCode())) {
            errorMsg = "管理密码不能为空";
        }

        if (StringUtils.isNotEmpty(errorMsg)) {
            errorMsg = String.format("变更证书失败 [%s]", errorMsg);
            Logger.warn(LogModule.SECURITY, "modifyCert cert failed, algorithm: [%s], certValidityPeriod: [%s], user: [%s], errorMsg: [%s]",
                    algorithm, certValidityPeriod, user.getCaUserId(), errorMsg);
            listener.notifyOutcomeCert(false, false, errorMsg, null);
            return;
        }
        // Passing "modify" makes every outcome go to notifyOutcomeCert, including the pay-status
        // retry, which keeps the same type.
        uploadPublicKeyAndApply("modify", 0, algorithm, user, certValidityPeriod, listener);
    }

    /**
     * Same flow as renewCert, but every outcome goes to listener.notifyCertResult because the type
     * passed on is "apply".
     */
    @Override
    public void applyCert(final EnumAlgorithm algorithm, final SecurityUser user, final int certValidityPeriod, final CertEventListener listener) {
        Logger.info(LogModule.SECURITY, "Start apply cert, algorithm: [%s], certValidityPeriod: [%s], user: [%s]",
                algorithm, certValidityPeriod, user.getCaUserId());
        String errorMsg = "";
        if (StringUtils.isEmpty(user.getEnvsn())) {
            errorMsg = "密码卡号不能为空";
        }

        if (StringUtils.isEmpty(user.getEnvSnCode())) {
            errorMsg = "管理密码不能为空";
        }

        if (StringUtils.isNotEmpty(errorMsg)) {
            errorMsg = String.format("申请证书失败 [%s]", errorMsg);
            Logger.warn(LogModule.SECURITY, "Apply cert failed, algorithm: [%s], certValidityPeriod: [%s], user: [%s], errorMsg: [%s]",
                    algorithm, certValidityPeriod, user.getCaUserId(), errorMsg);
            listener.notifyCertResult(false, false, errorMsg, null);
            return;
        }
        uploadPublicKeyAndApply("apply", 0, algorithm, user, certValidityPeriod, listener);
    }

    /**
     * Uploads the key for the user's envsn and, on success, requests the certificate; times is 0
     * on the first call and 1 on the retry after a pay-status refresh. "apply" sends outcomes to
     * notifyCertResult and any other type to notifyOutcomeCert; the second flag of both is true
     * only in handleFailure's certificate-exists branch.
     */
    private void uploadPublicKeyAndApply(final String type, final int times, final EnumAlgorithm algorithm, final SecurityUser user, final int certValidityPeriod, final CertEventListener listener) {
        try {
            CertOperator operator = new CertOperator(AppContextHolder.getContext());
            // The same channelConfig is reused for obtainCert and for the pay-status refresh, so
            // every call in one attempt uses one configuration.
            final ChannelConfig channelConfig = buildSdkParam(algorithm, user);
            UploadKeyRequest uploadKeyRequest = new UploadKeyRequest();
            uploadKeyRequest.setEnvSn(user.getEnvsn());
            uploadKeyRequest.setEnvSnCode(user.getEnvSnCode());
            Log.d("北京CA上传公钥", "envSn: " + user.getEnvsn());
            operator.uploadKey(channelConfig, uploadKeyRequest, new CertResultListener() {
                @Override
                public void onCertLoaded(CertData model) {
                    // Upload response codes decide the next step. Example: on the first attempt
                    // (times 0) "EC328" refreshes the pay status and retries; on the retry (times
                    // 1) the same "EC328" skips the refresh and fetches the certificate directly.
                    // "EC327" triggers the refresh on any attempt, since its test does not look at
                    // times.
                    if (model.isSuccess()) {
                        obtainCert();
                    } else {
                        String code = model.getCode();
                        Log.d("北京CA上传公钥返回code", code + ":" + user.getCaUserId());
                        if (code.equals("EC327") || (code.equals("EC328") && times == 0)) {
                            //刷新支付状态后重试
                            checkPayStatusThenApply(type, algorithm, user, certValidityPeriod, listener, channelConfig);
                        } else {
                            if (code.equals("EC328") && times != 0) {
                                //重试时直接领证
                                obtainCert();
                            } else {
                                String errorMsg = String.format("上传公钥失败 [%s]", code);
                                // "EC364" gets a fixed message saying the key was already uploaded
                                // on another phone; every other code appears raw inside the
                                // brackets.
                                if (code.equals("EC364")) {
                                    errorMsg = String.format("上传公钥失败 [%s]", "您已在其它手机上传过公钥");
                                }
                                Logger.warn(LogModule.SECURITY, "上传公钥Apply cert failed, algorithm: [%s], certValidityPeriod: [%s], user: [%s], errorMsg: [%s]",
                                        algorithm, certValidityPeriod, user.getCaUserId(), errorMsg);
                                if (type.equals("apply")) {
                                    listener.notifyCertResult(false, false, errorMsg, null);
                                } else {
                                    listener.notifyOutcomeCert(false, false, errorMsg, null);
                                }
                            }
                        }
                    }
                }

                // Failure through the CommandMessage callback goes to handleFailure, with the
                // upload step named in the message.
                @Override
                public void onSuccess(CommandMessage model) {
                    handleFailure(model, "上传公钥失败");
                }

                // Second step of the chain, reached after a successful upload or after "EC328" on
                // the retry; it reads the envsn again from user.
                private void obtainCert() {
                    ObtainCertRequest obtainCertRequest = new ObtainCertRequest();
                    obtainCertRequest.setEnvSn(user.getEnvsn());
                    Log.d("北京CA领证", JsonUtils.toJsonString(obtainCertRequest));
                    operator.obtainCert(channelConfig, obtainCertRequest, new CertResultListener() {
                        @Override
                        public void onCertLoaded(CertData model) {
                            // A successful response yields a Cert holding the sign certificate,
                            // the encryption certificate and the encrypted private key as returned
                            // strings, tagged with the requested algorithm.
                            if (model.isSuccess()) {
                                String signCertStr = model.getSignCert();
                                String encCertStr = model.getEncCert();
                                String encPrivateStr = model.getEncPrivate();
                                Cert cert = new Cert();
                                cert.setAlgorithm(algorithm);
                                cert.setEncCert(encCertStr);
                                cert.setSignCert(signCertStr);
                                cert.setEncPrivate(encPrivateStr);
                                Logger.info(LogModule.SECURITY, "Apply cert success, algorithm: [%s], certValidityPeriod: [%s], user: [%s], cert: [%s]",
                                        algorithm, certValidityPeriod, user.getCaUserId(), cert);
                                if (type.equals("apply")) {
                                    listener.notifyCertResult(true, false, "", cert);
                                } else {
                                    listener.notifyOutcomeCert(true, false, "", cert);
                                }
                            } else {
                                String errorMsg = String.format("领取证书失败 [%s]", model.getCode());
                                Logger.warn(LogModule.SECURITY, "领证Apply cert failed, algorithm: [%s], certValidityPeriod: [%s], user: [%s], errorMsg: [%s]",
                                        algorithm, certValidityPeriod, user.getCaUserId(), errorMsg);
                                if (type.equals("apply")) {
                                    listener.notifyCertResult(false, false, errorMsg, null);
                                } else {
                                    listener.notifyOutcomeCert(false, false, errorMsg, null);
                                }
                            }
                        }

                        @Override
                        public void onSuccess(CommandMessage model) {
                            handleFailure(model, "领取证书失败");
                        }
                    });
                }

                // Shared by the upload and retrieval callbacks; action only names the failing step
                // inside the generic message.
                private void handleFailure(CommandMessage model, String action) {
                    // The result is trimmed, with null turned into an empty string, before the
                    // comparison, so surrounding whitespace still matches. This one result value
                    // is reported with the second flag true and a certificate-exists message;
                    // every other result is reported as a plain failure.
                    if ("0X00000057".equals(StringUtils.trimToEmpty(model.getResult()))) {
                        String errorMsg = "获取证书失败 [证书已存在]";
                        Logger.info(LogModule.SECURITY, "Apply cert success, cert exist, algorithm: [%s], certValidityPeriod: [%s], user: [%s], errorMsg: [%s]",
                                algorithm, certValidityPeriod, user.getCaUserId(), errorMsg);
                        if (type.equals("apply")) {
                            listener.notifyCertResult(false, true, errorMsg, null);
                        } else {
                            listener.notifyOutcomeCert(false, true, errorMsg, null);
                        }

                    } else {
                        // Example: action "上传公钥失败" with msg M gives "获取证书失败 [上传公钥失败 : M]".
                        String errorMsg2 = action + " : " + model.getMsg();
                        String errorMsg = String.format("获取证书失败 [%s]", errorMsg2);
                        Logger.warn(LogModule.SECURITY, "上传证书公钥Apply cert failed, algorithm: [%s], certValidityPeriod: [%s], user: [%s], errorMsg: [%s]",
                                algorithm, certValidityPeriod, user.getCaUserId(), errorMsg);
                        if (type.equals("apply")) {
                            listener.notifyCertResult(false, false, errorMsg, null);
                        } else {
                            listener.notifyOutcomeCert(false, false, errorMsg, null);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions from building the upload request or from the uploadKey call end here with
            // a fixed message on the listener chosen by type.
            Logger.error(LogModule.SECURITY, e, "Apply cert error, algorithm: [%s], certValidityPeriod: [%s], user: [%s], errorMsg: [%s]",
                    algorithm, certValidityPeriod, user.getCaUserId(), "申请证书失败 [发生异常]");
            if (type.equals("apply")) {
                listener.notifyCertResult(false, false, "申请证书失败 [发生异常]", null);
            } else {
                listener.notifyOutcomeCert(false, false, "申请证书失败 [发生异常]", null);
            }
        }
    }

    /**
     * Refreshes the business pay status for the user's envsn and trade number, then retries the
     * upload once with times 1. A failure response ends the flow with a refresh-failed message on
     * the listener method chosen by type.
     */
    private void checkPayStatusThenApply(final String type, final EnumAlgorithm algorithm, final SecurityUser user, final int certValidityPeriod, final CertEventListener listener, final ChannelConfig channelConfig) {
        //获取证书状态后，从新刷新通知下证书payStatus状态
        CertOperator operator = new CertOperator(AppContextHolder.getContext());
        UpdateBusStatusRequest request = new UpdateBusStatusRequest();
        request.setEnvSn(user.getEnvsn());
        request.setExt1("Y");

        // Ext2 is fixed to "3" here, whereas signHash passes the user's push type; Ext3 carries
        // the trade number rather than the CA order id.
        request.setExt2("3");

        request.setExt3(user.getTradeNo());
        Log.d("北京CA支付回调查询", JsonUtils.toJsonString(request));
        try {
            operator.updateBusStatus(channelConfig, request, new CertResultListener() {
                @Override
                public void onCertLoaded(CertData certData) {
                    Logger.info(LogModule.SECURITY, "北京CA通知成功结果返回", JsonUtils.toJsonString(certData));
                    // The retry passes the same type, so its outcome goes to the same
                    // listener method.
                    uploadPublicKeyAndApply(type, 1, algorithm, user, certValidityPeriod, listener);
                }

                // Handled as a failure, so the upload is not retried.
                @Override
                public void onSuccess(CommandMessage model) {
                    Logger.info(LogModule.SECURITY, "北京CA通知失败结果返回", JsonUtils.toJsonString(model));
                    if (type.equals("apply")) {
                        listener.notifyCertResult(false, false, "通知证书支付状态刷新失败", null);
                    } else {
                        listener.notifyOutcomeCert(false, false, "通知证书支付状态刷新失败", null);
                    }

                }
            });
        } catch (Exception e) {
            // An exception from updateBusStatus is only printed, so in that case neither listener
            // method is called for this attempt.
            e.printStackTrace();
        }
    }

    /**
     * Decodes the cert string with CodecUtils and sends the bytes with the user's caUserId and
     * pin, deviceType and keyLength to a business model built from appId and appKey. The unwrapped
     * key arrives as a string in onNotice and is passed on as notifyResultWithValue(true, null,
     * key); failures pass (false, message, null).
     */
    @Override
    public void parsePrivateKey(EnumAlgorithm algorithm, SecurityUser user, int deviceType, int keyLength, String cert, final CertEventListener listener) {
        Logger.info(LogModule.SECURITY, "Start parse Digital envelope private key, algorithm: [%s], user: [%s]", algorithm, user);

        try {
            byte[] cert1;
            cert1 = CodecUtils.decode(cert);
            BusinessModelFactory.createBusinessModel(algorithm, appId, appKey)
                    .sendRequest2(user.getCaUserId(), user.getPin(), cert1, deviceType, keyLength, null,
                    new MessageCallback() {
                @Override
                public void onNotice(String message) {
                    // An empty or null notice is routed to onError, so a caller never receives
                    // success with an empty key.
                    if (StringUtils.isNotEmpty(message)) {
                        Logger.info(LogModule.SECURITY, "Parse Digital envelope private key success, algorithm: [%s], user: [%s]", algorithm, user);
                        listener.notifyResultWithValue(true, null, message);
                    } else {
                        onError("私钥为空");
                    }
                }

                @Override
                public void onError(String error) {
                    String errorMsg = String.format("解析数字信封失败: [%s]", error);
                    Logger.warn(LogModule.SECURITY, "Parse Digital envelope private key fail, algorithm: [%s], user: [%s], errorMsg: [%s]",
                            algorithm, user, errorMsg);
                    // The cast fixes the parameter type of the null argument so the compiler picks
                    // the String overload of notifyResultWithValue.
                    listener.notifyResultWithValue(false, errorMsg, (String) null);
                }
            });
        } catch (Exception e) {
            Logger.error(LogModule.SECURITY, e, "Parse Digital envelope private key error, algorithm: [%s], user: [%s]", algorithm, user);
            // The listener is null-checked only here; the callbacks above call it directly.
            if (listener != null) {
                listener.notifyResultWithValue(false, "解析数字信封失败 [发生异常]", (String) null);
            }

        }
    }


    /**
     * Only logs the request; no order is created and the handler is never called.
     */
    @Override
    public void signData(EnumAlgorithm algorithm, SecurityUser user, String orderId, String envsn, ISecurityResultHandler handler) {
        Logger.info(LogModule.SECURITY, "Start create update cert date order, orderId: [%s], envsn: [%s]",
                orderId, envsn);
    }


    /**
     * Only logs the request, and the listener is never notified; date must not be null because
     * getTime is read for the log line.
     */
    @Override
    public void delayCert(EnumAlgorithm algorithm, String orderId, SecurityUser user, Date date, CertEventListener listener) {
        Logger.info(LogModule.SECURITY, "Start delay cert, algorithm: [%s], user: [%s], endDate: [%s]",
                algorithm, user, DateUtils.formatDate(date.getTime()));
    }

    /**
     * Checks pin, caUserId and user name in that order, and each failing check overwrites the
     * message, so the last failure wins. Returns null when all three are present. Example: an
     * empty pin and an empty caUserId report the caUserId message.
     */
    private String validateUser(SecurityUser user) {
        String errorMsg = null;
        if (StringUtils.isEmpty(user.getPin())) { //密码
            errorMsg = "CA证书密码不能为空";
        }
        if (StringUtils.isEmpty(user.getCaUserId())) {
            errorMsg = "caUserId不能为空";
        }
        if (StringUtils.isEmpty(user.getUserName())) { //姓名
            errorMsg = "姓名不能为空";
        }
        return errorMsg;
    }

    /**
     * Builds the SDK configuration for one call. Fields are filled as the code stands: caUserId
     * into host, pin into deviceId, the algorithm's length into keySize and its key type into
     * userId, plus appId and appKey as appId and secret.
     */
    private ChannelConfig buildSdkParam(EnumAlgorithm algorithm, SecurityUser user) {
        ChannelConfig channelConfig = new ChannelConfig();
        channelConfig.host = user.getCaUserId();
        channelConfig.deviceId = user.getPin();
        channelConfig.keySize = algorithm.getLength();
        channelConfig.userId = algorithm.getKeyType();
        channelConfig.appId = appId;
        channelConfig.secret = appKey;
        return channelConfig;
    }

    /**
     * Reads payStatus from the session's user-info JSON. Returns 0 when parsing throws or yields
     * no object, and null when the object lacks the key, since getInteger gives null for an absent
     * entry.
     */
    public Integer getPayStatus() {
        try {
            String userInfo = UserSession.getUserInfo();
            JSONObject json = JSON.parseObject(userInfo);
            if (json != null) {
                Integer payStatus = json.getInteger("payStatus");
                return payStatus;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
