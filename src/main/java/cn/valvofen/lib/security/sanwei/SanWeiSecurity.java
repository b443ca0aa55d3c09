/*
 * Implements ISecurity for the SANWEI platform on top of the mobileshield SDK. PostModel objects
 * register users and look up certificates, and CryptoSegment objects handle keys, signing,
 * verification, hashing and symmetric or SM2 crypto. Services from SanweiServiceFactory issue,
 * renew and extend certificates, unwrap envelope keys and create orders. Most operations are
 * callback driven: each step starts the next only from inside the previous step's callback, and
 * results end in an ISecurityResultHandler. Certificate-changing flows run registerUser, then
 * generateKeyIfAbsent (built on queryCert and queryKeyExist), then the service call. Company ID
 * and secret key are re-read from the registered SANWEI PlatformSetting on every call.
 */
package cn.valvofen.lib.security.sanwei;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import cn.talrolor.lib.util.codec.CodecUtils;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.date.DateUtils;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.system.DevicesUtils;
import cn.talrolor.lib.util.text.StringUtils;
import cn.valvofen.lib.security.CaCertManager;
import cn.valvofen.lib.security.core.CertEventAdapter;
import cn.valvofen.lib.security.core.CertEventListener;
import cn.valvofen.lib.security.core.ISecurity;
import cn.valvofen.lib.security.core.ISecurityResultHandler;
import cn.valvofen.lib.security.core.SecurityResultHandlerAdapter;
import cn.valvofen.lib.security.jsinterface.SecurityJSInterface;
import cn.valvofen.lib.security.model.Cert;
import cn.valvofen.lib.security.model.EnumAESModel;
import cn.valvofen.lib.security.model.EnumAlgorithm;
import cn.valvofen.lib.security.model.EnumExistStatus;
import cn.valvofen.lib.security.model.EnumSecurityPlatform;
import cn.valvofen.lib.security.model.InnerCertInfo;
import cn.valvofen.lib.security.model.InvoiceTitle;
import cn.valvofen.lib.security.model.PlatformSetting;
import cn.valvofen.lib.security.model.SecurityUser;
import cn.valvofen.lib.security.model.net.CAToken;
import cn.valvofen.lib.security.util.BusinessModelFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import quatetix.saas.mobileshield.sdk.business.callback.MessageCallback;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModelRSAimpl;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModelSM2impl;
import quatetix.saas.mobileshield.sdk.business.define.CryptoSegment;
import quatetix.saas.mobileshield.sdk.postinfo.define.PostModel;
import quatetix.saas.mobileshield.sdk.postinfo.define.PostModelimpl;
import quatetix.saas.mobileshield.sdk.postinfo.listener.AppInfoListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.CertListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.DoneListener;
import quatetix.saas.mobileshield.sdk.postinfo.model.CertInfoResponse;
import quatetix.saas.mobileshield.sdk.postinfo.model.CertResponse;

/**
 * 基于 quatetix mobileshield SDK 的 {@link ISecurity} 实现
 */
public class SanWeiSecurity implements ISecurity {
    /**
     * blankTextOne is the message handed to callers on many failure and success paths, and also
     * the pattern in the String.format calls below; blankTextTwo is only read by aesCryptBytes, as
     * the source of the CBC initialization vector bytes.
     */
    private final static String blankTextOne = "";
    private final static String blankTextTwo = "";


    /**
     * queryCert, queryKeyExist and queryCertInfo trim each SDK message and look it up here. A
     * listed message is reported as UNKNOWN, so the lookup counts as failed rather than empty, and
     * generateKeyIfAbsent will not create a key because of it. Any other message is read as
     * NOT_EXIST.
     */
    private final static List<String> errorCodes;

    static {
        errorCodes = new ArrayList();
        // the SDK's answers for a query that could not be made (network, no data), as it names them
        errorCodes.add("网络通讯异常");
        errorCodes.add("网络数据异常");
        errorCodes.add("0X00520000");
    }

    /**
     * Static, so every instance shares it. privateKeyDecryptData runs its AsyncTask on it and
     * getDecryptExecutor hands the same pool to callers.
     */
    private final static Executor decryptExecutor;

    static {
        // Three quarters of the CPU count, truncated by the int cast. For example, 8 CPUs give 6
        // and 2 CPUs give 1 (1.5 truncated).
        int decryptThreadCount = (int) (DevicesUtils.getCpuCount() * 0.75);//计算cpu线程数
        Logger.info(LogModule.SECURITY, "decryptThreadCount: [%s]", decryptThreadCount);
        // The core size is fixed at 3 and the maximum never drops below it: 2 CPUs give max(3, 1)
        // = 3, and 8 CPUs give max(3, 6) = 6. Idle threads above the core size live for 600
        // seconds, and waiting tasks sit in a LinkedBlockingQueue bounded by Integer.MAX_VALUE.
        decryptExecutor = new ThreadPoolExecutor(3, Math.max(3, decryptThreadCount), 600L, TimeUnit.SECONDS, new LinkedBlockingQueue(Integer.MAX_VALUE));
    }

    /**
     * Hold 0 and 1, the same values that encDataWithAES and the two decrypt methods pass to
     * aesCrypt and aesCryptBytes as literals.
     */
    private final int encryptMode = 0;
    private final int decryptMode = 1;
    private final String blankTextThree = "";

    @Override
    public PlatformSetting getConfiguration() {
        // Returns the SANWEI setting from CaCertManager, through the cast in
        // getSanWeiConfiguration.
        return getSanWeiConfiguration();
    }

    @Override
    public Executor getDecryptExecutor() {
        // The same static pool for every instance, so decrypt work from all callers competes for
        // its threads.
        return decryptExecutor;
    }


    /**
     * Looks up the SANWEI entry in CaCertManager on each call and casts it, so a registration of
     * another PlatformSetting type throws ClassCastException here. Every SDK model and service
     * built in this class takes its company ID and secret key from this result.
     */
    public SanWeiConfiguration getSanWeiConfiguration() {
        return (SanWeiConfiguration) CaCertManager.getInstance().getPlatform(EnumSecurityPlatform.SANWEI);
    }

    @Override
    public List<EnumAlgorithm> getSupportAlgorithms(String caClientUrl) {
        // Builds a service and returns its list of algorithms. The factory's first argument here
        // is the caller's caClientUrl, while the other factory calls in this class pass the user's
        // CA company ID in that position.
        return SanweiServiceFactory.createService(caClientUrl, getSanWeiConfiguration().getCompanyID(), getSanWeiConfiguration().getSecretKey()).getAlgorithms();
    }


    /**
     * Chooses the SDK model by algorithm: SM2 gets the SM2 model, and RSA_1024 and RSA_2048 share
     * the RSA model, because callers pass the key size separately through algorithm.getLength().
     * Any other enum value returns null, and a later call on it throws NullPointerException inside
     * the callers' try blocks. A new model is built for each call.
     */
    private CryptoSegment createBusinessModel(EnumAlgorithm algorithm) {
        CryptoSegment model = null;
        SanWeiConfiguration sanWeiConfiguration = getSanWeiConfiguration();
        switch (algorithm) {
            case SM2:
                model = new BusinessModelSM2impl(AppContextHolder.getContext(), sanWeiConfiguration.getCompanyID(), sanWeiConfiguration.getSecretKey());
                break;
            case RSA_1024:
                model = new BusinessModelRSAimpl(AppContextHolder.getContext(), sanWeiConfiguration.getCompanyID(), sanWeiConfiguration.getSecretKey());
                break;
            case RSA_2048:
                model = new BusinessModelRSAimpl(AppContextHolder.getContext(), sanWeiConfiguration.getCompanyID(), sanWeiConfiguration.getSecretKey());
                break;
        }

        return model;
    }

    private PostModel createPostModel() {
        // Reads the SANWEI setting directly instead of through getSanWeiConfiguration, with the
        // same cast and result. A fresh PostModel is built per call, for registration and
        // certificate lookups.
        SanWeiConfiguration sanWeiConfiguration = (SanWeiConfiguration) CaCertManager.getInstance().getPlatform(EnumSecurityPlatform.SANWEI);
        return new PostModelimpl(AppContextHolder.getContext(), sanWeiConfiguration.getCompanyID(), sanWeiConfiguration.getSecretKey());
    }

    @Override
    public void pushCertOrderType(EnumAlgorithm algorithm, SecurityUser user, String orderType) {
        // Builds a SanweiCertService directly rather than through SanweiServiceFactory, and passes
        // the algorithm, user and order type to its signHash; no result comes back to the caller.
        new SanweiCertService(getSanWeiConfiguration().getCompanyID(), getSanWeiConfiguration().getSecretKey()).signHash(algorithm, user, orderType);
    }

    @Override
    public void applyCert(List<EnumAlgorithm> algorithms, final SecurityUser user, final int duration, final ISecurityResultHandler handler) {
        // Issuing needs a user with CA user ID, PIN and token. Without them the handler gets false
        // and an empty list before any SDK call; handler itself must be non-null.
        if (user == null || StringUtils.isEmpty(user.getCaUserId())
            || StringUtils.isEmpty(user.getPin()) || StringUtils.isEmpty(user.getToken())) {
            Logger.warn(LogModule.SECURITY, "Apply cert failed, parameter is invalid, user: [%s]", user);
            handler.onApplyCertComplete(false, blankTextOne, new ArrayList<Cert>());
            return;
        }
        // Kept in a final local so the anonymous listener below can read it.
        final List<EnumAlgorithm> mAlgorithms = algorithms;

        // Certificates are only requested after registerUser reports success through
        // notifyProgress. A failed registration passes its message straight to the handler.
        registerUser(user, new CertEventAdapter() {
            @Override
            public void notifyProgress(boolean isSuccessful, String message) {
                super.notifyProgress(isSuccessful, message);
                if (isSuccessful) {// 签发证书
                    // One CertResult, one counter and one certificate list are shared by the
                    // per-algorithm callbacks of this call. The counter is a one-element array so
                    // the anonymous classes can increment it.
                    final CertResult result = new CertResult();

                    int algorithmCount = mAlgorithms.size();
                    final int[] applyCount = {0};
                    final List<Cert> certs = new ArrayList();
                    for (EnumAlgorithm algorithm : mAlgorithms) {
                        applyCertByAlgorithm(algorithm, user, duration, new CertEventAdapter() {
                            @Override
                            public void notifyCertResult(boolean isSuccess, boolean isContinue, String errorMsg, Cert cert) {
                                super.notifyCertResult(isSuccess, isContinue, errorMsg, cert);

                                // The handler fires once the count reaches the number of
                                // algorithms. Example: with [SM2, RSA_2048], SM2 succeeds and
                                // RSA_2048 fails with message M; after the second callback the
                                // handler gets (false, M, [SM2 cert]). With several failures, the
                                // message of the last one to arrive is kept. An empty algorithm
                                // list runs no loop, so no completion is reported.
                                applyCount[0] += 1;
                                if (!isSuccess) {
                                    result.success = false;
                                    result.errorMessage = errorMsg;
                                } else {
                                    certs.add(cert);
                                }

                                if (applyCount[0] >= algorithmCount) {
                                    handler.onApplyCertComplete(result.success, result.errorMessage, certs);
                                }
                            }
                        });
                    }
                } else {// 注册用户失败，直接返回
                    handler.onApplyCertComplete(false, message, new ArrayList<Cert>());
                }
            }
        });
    }

    /**
     * Chain for one algorithm: make sure a key exists, ask the service to issue a certificate, and
     * if issuing fails in a way the service marks as continuable, look the certificate up instead.
     * The listener receives one notifyCertResult for each outcome reaching this method.
     */
    private void applyCertByAlgorithm(final EnumAlgorithm algorithm, final SecurityUser user, final int duration, final CertEventListener listener) {
        // 检测密钥, 不存在则自动创建
        generateKeyIfAbsent(algorithm, user, new CertEventAdapter() {
            @Override
            public void notifyError(boolean success, String errorMsg) {
                super.notifyError(success, errorMsg);

                // notifyError is the key step's outcome here: true means the key already existed
                // or has just been generated.
                if (success) {
                    // 申请证书
                    SanweiServiceFactory.createService(user.getCaCompanyId(), getSanWeiConfiguration().getCompanyID(), getSanWeiConfiguration().getSecretKey())
                        .applyCert(algorithm, user, duration, new CertEventAdapter() {
                        @Override
                        public void notifyCertResult(boolean isSuccess, boolean isContinue, String errorMsg, Cert cert) {
                            super.notifyCertResult(isSuccess, isContinue, errorMsg, cert);

                            // 申请失败但可继续时，尝试查询证书
                            if (!isSuccess && isContinue) {
                                queryCert(algorithm, user, new SecurityResultHandlerAdapter() {
                                    @Override
                                    public void onQueryCertComplete(EnumExistStatus status, String errorMsg, Cert cert) {
                                        super.onQueryCertComplete(status, errorMsg, cert);

                                        // Only EXIST counts as recovery, and it is reported as
                                        // success with isContinue true. Any other status is a
                                        // final failure carrying the query's message, including
                                        // EXCEPTION for a certificate whose public key does not
                                        // match.
                                        if (status == EnumExistStatus.EXIST) {
                                            listener.notifyCertResult(true, true, blankTextOne, cert);
                                        } else {
                                            listener.notifyCertResult(false, false, errorMsg, null);
                                        }
                                    }
                                });
                            } else {
                                // Successes, and failures that are not continuable, are passed on
                                // unchanged.
                                listener.notifyCertResult(isSuccess, isContinue, errorMsg, cert);
                            }
                        }
                    });
                } else {
                    // The key check or key generation failed, so no certificate is requested.
                    listener.notifyCertResult(false, false, errorMsg, null);
                }
            }
        });
    }

    @Override
    public void modifyCert(List<EnumAlgorithm> algorithms, final SecurityUser user, final int duration, final ISecurityResultHandler handler) {
        // Mirrors applyCert, but renews through renewCert and reports through notifyOutcomeCert
        // and onModifyCertComplete. The accumulation rules are the same: one callback per
        // algorithm, and overall success only when all succeed. The warning text reads "Apply"
        // even though this is the modify path.
        if (user == null || StringUtils.isEmpty(user.getCaUserId())
            || StringUtils.isEmpty(user.getPin()) || StringUtils.isEmpty(user.getToken())) {
            Logger.warn(LogModule.SECURITY, "Apply cert failed, parameter is invalid, user: [%s]", user);
            handler.onModifyCertComplete(false, blankTextOne, new ArrayList<Cert>());
            return;
        }
        final List<EnumAlgorithm> mAlgorithms = algorithms;

        registerUser(user, new CertEventAdapter() {
            @Override
            public void notifyProgress(boolean isSuccessful, String message) {
                super.notifyProgress(isSuccessful, message);
                if (isSuccessful) {// 注册用户成功
                    final CertResult result = new CertResult();

                    int algorithmCount = mAlgorithms.size();
                    // situn counts finished algorithms, the same role applyCount plays in
                    // applyCert.
                    final int[] situn = {0};
                    final List<Cert> certs = new ArrayList();
                    for (EnumAlgorithm algorithm : mAlgorithms) {
                        modifyCertByAlgorithm(algorithm, user, duration, new CertEventAdapter() {
                            @Override
                            public void notifyOutcomeCert(boolean isSuccess, boolean isContinue, String errorMsg, Cert cert) {
                                super.notifyOutcomeCert(isSuccess, isContinue, errorMsg, cert);

                                situn[0] += 1;
                                if (!isSuccess) {
                                    result.success = false;
                                    result.errorMessage = errorMsg;
                                } else {
                                    certs.add(cert);
                                }

                                // After the last algorithm, the handler gets the combined result.
                                // For example, with two algorithms and one renewal failing with M,
                                // it receives (false, M, [the one renewed cert]).
                                if (situn[0] >= algorithmCount) {
                                    handler.onModifyCertComplete(result.success, result.errorMessage, certs);
                                }
                            }
                        });
                    }
                } else {// 注册用户失败,直接返回
                    handler.onModifyCertComplete(false, message, new ArrayList<Cert>());
                }
            }
        });
    }

    /**
     * Same chain as applyCertByAlgorithm, but with renewCert instead of applyCert and
     * notifyOutcomeCert as the result callback.
     */
    private void modifyCertByAlgorithm(final EnumAlgorithm algorithm, final SecurityUser user, final int duration, final CertEventListener listener) {
        // 检测密钥, 不存在则自动创建
        generateKeyIfAbsent(algorithm, user, new CertEventAdapter() {
            @Override
            public void notifyError(boolean success, String errorMsg) {
                super.notifyError(success, errorMsg);

                if (success) {
                    SanweiServiceFactory.createService(user.getCaCompanyId(), getSanWeiConfiguration().getCompanyID(), getSanWeiConfiguration().getSecretKey())
                        .renewCert(algorithm, user, duration, new CertEventAdapter() {
                        @Override
                        public void notifyOutcomeCert(boolean isSuccess, boolean isContinue, String errorMsg, Cert cert) {
                            super.notifyOutcomeCert(isSuccess, isContinue, errorMsg, cert);

                            // A continuable renewal failure falls back to queryCert; only EXIST is
                            // turned into success, with isContinue true.
                            if (!isSuccess && isContinue) {
                                queryCert(algorithm, user, new SecurityResultHandlerAdapter() {
                                    @Override
                                    public void onQueryCertComplete(EnumExistStatus status, String errorMsg, Cert cert) {
                                        super.onQueryCertComplete(status, errorMsg, cert);

                                        if (status == EnumExistStatus.EXIST) {
                                            listener.notifyOutcomeCert(true, true, blankTextOne, cert);
                                        } else {
                                            listener.notifyOutcomeCert(false, false, errorMsg, null);
                                        }
                                    }
                                });
                            } else {
                                listener.notifyOutcomeCert(isSuccess, isContinue, errorMsg, cert);
                            }
                        }
                    });
                } else {
                    // No key is available, so renewal is not attempted.
                    listener.notifyOutcomeCert(false, false, errorMsg, null);
                }
            }
        });
    }

    @Override
    public void queryCert(final EnumAlgorithm algorithm, final SecurityUser user, final ISecurityResultHandler handler) {
        // A lookup needs only the CA user ID; the PIN is not read. Invalid input gives UNKNOWN
        // rather than NOT_EXIST, so generateKeyIfAbsent, via queryKeyExist, reports failure
        // instead of generating a key.
        if (user == null || StringUtils.isEmpty(user.getCaUserId())) {
            Logger.warn(LogModule.SECURITY,
                "Query cert failed, parameter is invalid, algorithm: [%s], user: [%s]", algorithm, user);
            handler.onQueryCertComplete(EnumExistStatus.UNKNOWN, blankTextOne,
                null);
            return;
        }

        Logger.info(LogModule.SECURITY,
            "Start query cert, algorithm: [%s], user: [%s]", algorithm, user);
        // For SM2, RSA_1024 and RSA_2048 this is the enum's own key type; it is sent with the key
        // length as the lookup key.
        final String serverAlg = getAlgorithmCode(algorithm);

        try {
            PostModel postModel = createPostModel();
            postModel.getCert(user.getCaUserId(), algorithm.getLength(), serverAlg, new CertListener() {
                @Override
                public void onCertInfo(CertResponse certResponse) {
                    // An answer without info is reported as NOT_EXIST, with no certificate.
                    if (certResponse == null || certResponse.info == null) {
                        Logger.warn(LogModule.SECURITY,
                            "Query cert success, cert does not exist, algorithm: [%s], user: [%s]", algorithm, user);
                        handler.onQueryCertComplete(EnumExistStatus.NOT_EXIST,
                            "查询证书失败 [证书不存在]", null);
                        return;
                    }

                    // buildCert also derives the signing and encryption public keys, which
                    // checkPublicKeyMatch compares next.
                    Cert cert = buildCert(algorithm, certResponse);

                    // 检测公钥
                    if (checkPublicKeyMatch(user, cert)) {
                        Logger.info(LogModule.SECURITY,
                            "Query cert success, cert exist, algorithm: [%s], user: [%s], cert: [%s]", algorithm, user, cert);


                        // EXIST carries a null message and the built certificate.
                        handler.onQueryCertComplete(EnumExistStatus.EXIST, null, cert);
                    } else {
                        Logger.warn(LogModule.SECURITY,
                            "Query cert failed, cert exception, algorithm: [%s], user: [%s], cert: [%s]", algorithm, user, cert);

                        // A mismatch is reported as EXCEPTION but still hands over the
                        // certificate. Every caller in this class treats anything other than EXIST
                        // as failure.
                        handler.onQueryCertComplete(EnumExistStatus.EXCEPTION,
                            "查询证书失败 [证书异常公钥不一致]",
                            cert);
                    }
                }

                @Override
                public void onMessage(String msg) {
                    // The message is trimmed and looked up in errorCodes. A match means the query
                    // itself failed and gives UNKNOWN; a null or unlisted message means the
                    // certificate is absent and gives NOT_EXIST. For example, a listed message
                    // padded with spaces still matches after trimming.
                    if (msg != null && errorCodes.contains(StringUtils.trim(msg))) {
                        Logger.warn(LogModule.SECURITY,
                            "Query cert failed, algorithm: [%s], user: [%s], errorCode: [%s]", algorithm, user, msg);
                        handler.onQueryCertComplete(EnumExistStatus.UNKNOWN,
                            String.format(blankTextOne, msg),
                            null);
                    } else {
                        Logger.warn(LogModule.SECURITY,
                            "Query cert success, cert info does not exist, algorithm: [%s], user: [%s], errorCode: [%s]",
                            algorithm, user, msg);

                        handler.onQueryCertComplete(EnumExistStatus.NOT_EXIST,
                            "查询证书失败 [证书不存在]",
                            null);
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(LogModule.SECURITY, e, "Query cert error, algorithm: [%s], user: [%s]", algorithm, user);
            // Exceptions thrown while building the PostModel or starting the request become
            // UNKNOWN. The handler is null-checked only on this path.
            if (handler != null) {
                handler.onQueryCertComplete(EnumExistStatus.UNKNOWN,
                    "查询证书失败 [发生异常]",
                    null);
            }
        }
    }

    private boolean checkPublicKeyMatch(SecurityUser user, Cert cert) {
        // Passes when there is nothing to compare, that is, when the user has no cert type or no
        // stored public key. Signature types (RSA or SM2) are compared with the certificate's
        // signing public key, and SM2_ENCRYPTION with its encryption public key. Any other type
        // passes. Example: a user of type SM2_ENCRYPTION holding key K passes only if buildCert
        // derived exactly K from encCert.
        if (user.getCertType() == null || !StringUtils.isNotEmpty(user.getPublicKey()))
            return true;

        switch (user.getCertType()) {
            case RSA_SIGNATURE:
            case SM2_SIGNATURE:
                return user.getPublicKey().equals(cert.getSignPublicKey());
            case SM2_ENCRYPTION:
                return user.getPublicKey().equals(cert.getEncPublicKey());
            default:
                return true;
        }
    }


    @Override
    public void updateCertDate(List<EnumAlgorithm> algorithms, SecurityUser user, Date endDate, final ISecurityResultHandler handler) {
        final CertResult result = new CertResult();
        final int algorithmCount = algorithms.size();
        final int[] delayCount = {0};
        final List<Cert> certs = new ArrayList();
        for (EnumAlgorithm algorithm : algorithms) {
            List types = new ArrayList();
            // SM2 certificates are extended as a signing part and an encryption part; other
            // algorithms have only the signing part. So [SM2, RSA_2048] starts three delayCert
            // requests.
            if (algorithm == EnumAlgorithm.SM2) {
                types.add("SIGN_CERT");
                types.add("ENC_CERT");
            } else {
                types.add("SIGN_CERT");
            }
            updateCertDateForParts(algorithm, types, user, endDate, new CertEventAdapter() {
                @Override
                public void notifyCertByAlgorithm(EnumAlgorithm algorithm, boolean success, String errorMsg, Cert cert) {
                    super.notifyCertByAlgorithm(algorithm, success, errorMsg, cert);

                    // Counts algorithms, not parts, because updateCertDateForParts reports once
                    // per algorithm after all of its parts finish.
                    delayCount[0] += 1;
                    if (!success) {
                        result.success = false;
                        result.errorMessage = errorMsg;
                    } else {
                        certs.add(cert);
                    }

                    if (delayCount[0] >= algorithmCount) {
                        handler.onUpdateCertDateComplete(result.success, result.errorMessage, certs);
                    }

                }
            });

        }

    }

    /**
     * Starts one delayCertDate per part and merges the parts into one Cert for the algorithm. The
     * merged Cert is passed on even if a part failed, but updateCertDate only keeps it on success.
     */
    private void updateCertDateForParts(final EnumAlgorithm algorithm, List<String> types, SecurityUser user, Date endDate, final CertEventListener listener) {

        final CertResult result = new CertResult();
        final int partsSum = types.size();
        final int[] partsCount = {0};
        // Collects the pieces from all parts of this algorithm; it is shared by the part
        // callbacks.
        final Cert certResult = new Cert();
        certResult.setAlgorithm(algorithm);
        for (String type : types) {
            delayCertDate(algorithm, type, user, endDate, new CertEventAdapter() {
                @Override
                public void notifyCertWithAlgorithm(EnumAlgorithm algorithm, String certType, boolean success, String errorMsg, Cert cert) {
                    super.notifyCertWithAlgorithm(algorithm, certType, success, errorMsg, cert);
                    partsCount[0]++;
                    if (!success) {
                        result.success = false;
                        result.errorMessage = errorMsg;
                    } else {
                        // When certType is the SIGN_CERT literal, the part supplies the signing
                        // certificate. Any other part supplies the encryption private data and the
                        // encryption certificate.
                        if (certType == "SIGN_CERT") {
                            certResult.setSignCert(cert.getSignCert());
                        } else {
                            certResult.setEncPrivate(cert.getEncPrivate());
                            certResult.setEncCert(cert.getEncCert());
                        }
                    }

                    // Example for SM2: SIGN_CERT succeeds and ENC_CERT fails with M. After the
                    // second callback the listener gets (SM2, false, M, a Cert holding only the
                    // signing certificate).
                    if (partsCount[0] >= partsSum) {
                        listener.notifyCertByAlgorithm(algorithm, result.success, result.errorMessage, certResult);
                    }
                }
            });
        }
    }


    private void delayCertDate(EnumAlgorithm algorithm, String type, SecurityUser user, Date endDate, CertEventListener listener) {
        // Each part checks CA user ID, PIN and token on its own, then hands off to the service's
        // delayCert, which reports through notifyCertWithAlgorithm. The warning log formats
        // endDate, so endDate must not be null.
        if (user == null || StringUtils.isEmpty(user.getCaUserId())
            || StringUtils.isEmpty(user.getPin()) || StringUtils.isEmpty(user.getToken())) {
            Logger.warn(LogModule.SECURITY,
                "Delay cert failed, parameter is invalid, algorithm: [%s], user: [%s], endDate: [%s]",
                algorithm, user, DateUtils.format(endDate.getTime()));

            if (listener != null) {
                listener.notifyCertWithAlgorithm(algorithm, type, false, "更新证书日期失败 [参数不合法]", null);
            }
            return;
        }

        SanweiServiceFactory.createService(user.getCaCompanyId(), getSanWeiConfiguration().getCompanyID(), getSanWeiConfiguration().getSecretKey())
            .delayCert(algorithm, type, user, endDate, listener);
    }


    @Override
    public void signature(final EnumAlgorithm algorithm, final SecurityUser user, final String plaintext, final boolean isNeedHash, final ISecurityResultHandler handler) {
        // Signing first requires queryCert to report EXIST, so a missing or mismatched certificate
        // stops the flow with the query's message. The bytes actually signed come from
        // hashForSignature, not from the raw plaintext.
        if (user == null || StringUtils.isEmpty(user.getCaUserId())
            || StringUtils.isEmpty(user.getPin())) {
            Logger.warn(LogModule.SECURITY,
                "Signature failed, parameter is invalid, algorithm: [%s], user: [%s], plaintext: [%s]",
                algorithm, user, plaintext);

            // Only this early exit null-checks the handler; the later paths call it directly.
            if (handler != null) {
                handler.onSignatureComplete(false, blankTextOne, null);
            }
            return;
        }

        queryCert(algorithm, user, new SecurityResultHandlerAdapter() {
            @Override
            public void onQueryCertComplete(EnumExistStatus status, String errorMsg, Cert cert) {
                super.onQueryCertComplete(status, errorMsg, cert);


                if (status == EnumExistStatus.EXIST) {

                    // For SM2 with hashing, this fetches the public key and runs the mac
                    // preprocessing. For other algorithms with hashing, it digests locally.
                    // Without hashing, it only decodes the plaintext.
                    hashForSignature(isNeedHash, algorithm, user, plaintext, new CertEventAdapter() {
                        @Override
                        public void notifyOutcomeWithBytes(boolean success, String errorMsg, byte[] outcomeBytes) {
                            super.notifyOutcomeWithBytes(success, errorMsg, outcomeBytes);
                            if (success) {
                                Logger.info(LogModule.SECURITY,
                                    "Start signature, algorithm: [%s], user: [%s], plaintext: [%s]", algorithm, user, plaintext);

                                try {
                                    CryptoSegment model = createBusinessModel(algorithm);

                                    // This sendRequest overload takes the key length, CA user ID,
                                    // PIN and prepared bytes; the string given to onNotice is the
                                    // signature returned to the caller.
                                    model.sendRequest(algorithm.getLength(), user.getCaUserId(), user.getPin(), outcomeBytes, new MessageCallback() {
                                        @Override
                                        public void onNotice(String signData) {
                                            Logger.info(LogModule.SECURITY,
                                                "Signature success, algorithm: [%s], user: [%s], plaintext: [%s], signData: [%s]",
                                                algorithm, user, plaintext, signData);
                                            handler.onSignatureComplete(true, null, signData);
                                        }

                                        @Override
                                        public void onError(String errorMsg) {
                                            // The SDK message, or blankTextOne when it is empty,
                                            // is passed through String.format with blankTextOne as
                                            // the pattern before being logged and returned.
                                            errorMsg = String.format(blankTextOne, StringUtils.isEmpty(errorMsg) ? blankTextOne : errorMsg);
                                            Logger.warn(LogModule.SECURITY,
                                                "Signature failed, algorithm: [%s], user: [%s], plaintext: [%s], errorMsg: [%s]",
                                                algorithm, user, plaintext, errorMsg);
                                            handler.onSignatureComplete(false, errorMsg, null);
                                        }
                                    });
                                } catch (Exception e) {
                                    // Covers exceptions while creating the model or starting the
                                    // request, including the null model that createBusinessModel
                                    // returns for an unhandled algorithm.
                                    Logger.error(LogModule.SECURITY, e,
                                        "Signature error, algorithm: [%s], user: [%s], plaintext: [%s]", algorithm, user, plaintext);
                                    handler.onSignatureComplete(false, "签名失败 [发生异常]",
                                        null);
                                }
                            } else {
                                // The hashing step failed; its message is passed on unchanged.
                                handler.onSignatureComplete(false, errorMsg, null);
                            }
                        }
                    });
                } else {
                    Logger.warn(LogModule.SECURITY,
                        "Signature failed, algorithm: [%s], user: [%s], plaintext: [%s], errorMsg: [%s]",
                        algorithm, user, plaintext, errorMsg);
                    // Any status other than EXIST, including EXCEPTION and UNKNOWN, ends signing
                    // with the query's message.
                    handler.onSignatureComplete(false, errorMsg, null);
                }
            }
        });
    }

    @Override
    public void verifySignature(final EnumAlgorithm algorithm, final SecurityUser user, final String plaintext, final String signature, boolean isNeedHash, final ISecurityResultHandler handler) {
        // Verification does not query the certificate first. It prepares the data with the same
        // hashForSignature step as signature, so both must be called with the same isNeedHash
        // value for the bytes to match, and then it verifies locally.
        hashForSignature(isNeedHash, algorithm, user, plaintext, new CertEventAdapter() {
            @Override
            public void notifyOutcomeWithBytes(boolean success, String errorMsg, byte[] plaintextBytes) {
                super.notifyOutcomeWithBytes(success, errorMsg, plaintextBytes);

                if (success) {
                    // 本地验签
                    verifySignatureLocally(algorithm, user, plaintextBytes, signature, handler);
                } else {
                    // Preparing the data failed, so no verification is attempted.
                    handler.onVerifySignatureComplete(false, errorMsg);
                }
            }
        });
    }

    private void verifySignatureLocally(final EnumAlgorithm algorithm, final SecurityUser user, byte[] plaintextBytes, final String signature, final ISecurityResultHandler handler) {
        // Verifies through the four-argument sendRequest with key length, CA user ID, data bytes
        // and signature: onNotice means the signature is valid, and onError means it is not. Only
        // the CA user ID is required, and the handler may be null on every path.
        if (user == null || StringUtils.isEmpty(user.getCaUserId())) {
            Logger.warn(LogModule.SECURITY,
                "Local verify signature failed, parameter is invalid, algorithm: [%s], user: [%s], signature: [%s]",
                algorithm, user, signature);

            if (handler != null) {
                handler.onVerifySignatureComplete(false, blankTextOne);
            }
            return;
        }

        Logger.info(LogModule.SECURITY,
            "Start local verify signature, algorithm: [%s], user: [%s], signature: [%s]", algorithm, user, signature);

        try {
            CryptoSegment model = createBusinessModel(algorithm);

            model.sendRequest(algorithm.getLength(), user.getCaUserId(), plaintextBytes, signature,
                new MessageCallback() {
                    @Override
                    public void onNotice(String s) {
                        Logger.info(LogModule.SECURITY,
                            "Local verify signature success, algorithm: [%s], user: [%s], signature: [%s]", algorithm, user, signature);

                        if (handler != null) {
                            handler.onVerifySignatureComplete(true, null);
                        }
                    }

                    @Override
                    public void onError(String s) {
                        // As in signature, the SDK message is formatted with blankTextOne as the
                        // pattern before it is logged and reported.
                        s = String.format(blankTextOne, StringUtils.isEmpty(s) ? blankTextOne : s);
                        Logger.warn(LogModule.SECURITY,
                            "Local verify signature failed, algorithm: [%s], user: [%s], signature: [%s], errorMsg: [%s]",
                            algorithm, user, signature, s);

                        if (handler != null) {
                            handler.onVerifySignatureComplete(false, s);
                        }
                    }
                });
        } catch (Exception e) {
            Logger.error(LogModule.SECURITY, e,
                "Local verify signature error, algorithm: [%s], user: [%s], signature: [%s]", algorithm, user, signature);

            if (handler != null) {
                handler.onVerifySignatureComplete(false, "验签失败 [发生异常]");
            }
        }
    }

    private void verifySignatureOnServer(final EnumAlgorithm algorithm, final SecurityUser user, byte[] plaintextBytes, final String signature, final ISecurityResultHandler handler) {
        // Same contract as verifySignatureLocally, but it goes through sendRequest2 and logs as a
        // server verification; verifySignature calls the local variant, not this one.
        if (user == null || StringUtils.isEmpty(user.getCaUserId())) {
            Logger.warn(LogModule.SECURITY,
                "Server verify signature failed, parameter is invalid, algorithm: [%s], user: [%s], signature: [%s]",
                algorithm, user, signature);

            if (handler != null) {
                handler.onVerifySignatureComplete(false, blankTextOne);
            }
            return;
        }

        Logger.info(LogModule.SECURITY,
            "Start server verify signature, algorithm: [%s], user: [%s], signature: [%s]", algorithm, user, signature);

        try {

            CryptoSegment model = createBusinessModel(algorithm);

            model.sendRequest2(algorithm.getLength(), user.getCaUserId(), plaintextBytes, signature,
                new MessageCallback() {
                    @Override
                    public void onNotice(String s) {
                        Logger.info(LogModule.SECURITY,
                            "Server verify signature success, algorithm: [%s], user: [%s], signature: [%s]", algorithm, user, signature);

                        if (handler != null) {
                            handler.onVerifySignatureComplete(true, null);
                        }
                    }

                    @Override
                    public void onError(String s) {
                        s = String.format(blankTextOne, StringUtils.isEmpty(s) ? blankTextOne : s);
                        Logger.warn(LogModule.SECURITY,
                            "Server verify signature failed, algorithm: [%s], user: [%s], signature: [%s], errorMsg: [%s]",
                            algorithm, user, signature, s);

                        if (handler != null) {
                            handler.onVerifySignatureComplete(false, s);
                        }
                    }
                });
        } catch (Exception e) {
            Logger.error(LogModule.SECURITY, e,
                "Server verify signature error, algorithm: [%s], user: [%s], signature: [%s]", algorithm, user, signature);

            if (handler != null) {
                handler.onVerifySignatureComplete(false, "验签失败 [发生异常]");
            }
        }
    }

    private void updatePin(final EnumAlgorithm algorithm, final SecurityUser user, String newPin, final ISecurityResultHandler handler) {
        // Changes the key PIN through sendRequest6, passing the user's current PIN and newPin, and
        // reports through onUpdatePinComplete. Input checks and error formatting follow the verify
        // methods.
        if (user == null || StringUtils.isEmpty(user.getCaUserId())) {
            Logger.warn(LogModule.SECURITY,
                "Update pin failed, parameter is invalid, algorithm: [%s], user: [%s]",
                algorithm, user);

            if (handler != null) {
                handler.onUpdatePinComplete(false, blankTextOne);
            }
            return;
        }

        Logger.info(LogModule.SECURITY,
            "Start update pin, algorithm: [%s], user: [%s]", algorithm, user);

        try {
            CryptoSegment model = createBusinessModel(algorithm);

            model.sendRequest6(algorithm.getLength(), user.getCaUserId(), user.getPin(), newPin,
                new MessageCallback() {
                    @Override
                    public void onNotice(String s) {
                        Logger.info(LogModule.SECURITY,
                            "Update pin success, algorithm: [%s], user: [%s]", algorithm, user);

                        if (handler != null) {
                            handler.onUpdatePinComplete(true, null);
                        }
                    }

                    @Override
                    public void onError(String s) {
                        s = String.format(blankTextOne, StringUtils.isEmpty(s) ? blankTextOne : s);
                        Logger.warn(LogModule.SECURITY,
                            "Update pin failed, algorithm: [%s], user: [%s], errorMsg: [%s]", algorithm, user, s);
                        if (handler != null) {
                            handler.onUpdatePinComplete(false, s);
                        }
                    }
                });
        } catch (Exception e) {
            Logger.error(LogModule.SECURITY, e,
                "Update pin error, algorithm: [%s], user: [%s]", algorithm, user);

            if (handler != null) {
                handler.onUpdatePinComplete(false,
                    "更新CA证书密码失败 [发生异常]");
            }
        }

    }

    @Override
    public void encData(EnumAlgorithm algorithm, final SecurityUser user, final String plaintext, final ISecurityResultHandler handler) {
        queryCert(algorithm, user, new SecurityResultHandlerAdapter() {
            @Override
            public void onQueryCertComplete(EnumExistStatus status, String errorMsg, Cert cert) {
                super.onQueryCertComplete(status, errorMsg, cert);

                // cert is read only when the status is EXIST, so the null certificate sent with
                // other statuses is never dereferenced.
                if (status == EnumExistStatus.EXIST && StringUtils.isNotEmpty(cert.getEncCert())) {
                    byte[] encData = CodecUtils.decode(plaintext);
                    byte[] encCert = CodecUtils.decode(cert.getEncCert());

                    CryptoSegment model = createBusinessModel(algorithm);

                    byte[] result = model.digestWithSalt(encData, encCert);

                    if (result != null && result.length > 0) {
                        String ciphertext = CodecUtils.encode(result);
                        Logger.info(LogModule.SECURITY, "ciphertext: [%s]", ciphertext);

                        handler.onEncDataComplete(true, blankTextOne, ciphertext);
                    } else {
                        handler.onEncDataComplete(false, blankTextOne, null);
                    }
                } else {
                    handler.onEncDataComplete(false, errorMsg, null);
                }
            }
        });
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void privateKeyDecryptData(final EnumAlgorithm algorithm, final String keyHex, final String data, final ISecurityResultHandler handler) {

        if (algorithm == EnumAlgorithm.SM2) {
            // doInBackground runs on decryptExecutor and onPostExecute on the Android main thread,
            // so the handler's completion arrives on the main thread. errorMessage and startTime
            // are fields of the task so both phases can share them.
            new AsyncTask<Void, Void, String>() {
                String errorMessage;
                long startTime;

                @Override
                protected String doInBackground(Void... voids) {
                    startTime = System.currentTimeMillis();

                    // Cancellation is checked once, before any work; a cancelled task returns null
                    // with the cancel message set.
                    if (handler.isCanceled()) {
                        errorMessage = "解密失败 [用户取消]";
                        return null;
                    }

                    String result = null;
                    try {

                        // Both the ciphertext and the hex key go through CodecUtils.decode, and
                        // the SDK's SM2 operation runs in MODE_DECRYPT. A non-empty plaintext is
                        // re-encoded the same way; an empty or null one leaves result null.
                        byte[] encryptDataByte = CodecUtils.decode(data);
                        byte[] privateKeyByte = CodecUtils.decode(keyHex);

                        CryptoSegment model = createBusinessModel(algorithm);
                        byte[] resultBytes = model.sm2Crypt(CryptoSegment.MODE_DECRYPT, encryptDataByte, privateKeyByte);
                        if (resultBytes != null && resultBytes.length > 0) {
                            result = CodecUtils.encode(resultBytes);
                        }
                    } catch (Exception e) {
                        Logger.error(LogModule.SECURITY, e,
                            "Decrypt data error, algorithm: [%s], data: [%s]", algorithm, data);

                        errorMessage = "解密失败 [发生异常]";
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String decryptDataString) {
                    super.onPostExecute(decryptDataString);
                    // costTime covers the whole task, from the start of doInBackground to
                    // delivery.
                    long costTime = System.currentTimeMillis() - startTime;
                    if (StringUtils.isNotEmpty(decryptDataString)) {
                        Logger.info(LogModule.SECURITY,
                            "Decrypt data success, algorithm: [%s], data: [%s], costTime: [%s]",
                            algorithm, data, costTime);
                        handler.onDecryptDataComplete(true, null, decryptDataString);
                    } else {
                        // A null or empty result without a message from doInBackground gets the
                        // generic failure text; otherwise the cancel or exception message set
                        // there is used.
                        errorMessage = StringUtils.isEmpty(errorMessage) ? "解密失败 [无法解密]" : errorMessage;
                        Logger.warn(LogModule.SECURITY,
                            "Decrypt data failed, algorithm: [%s], data: [%s], errorMsg: [%s], costTime: [%s]",
                            algorithm, data, errorMessage,
                            costTime);
                        handler.onDecryptDataComplete(false, errorMessage,
                            null);
                    }
                }
            }.executeOnExecutor(decryptExecutor);
        } else {
            String errorMessage = String.format("解密失败 [不支持的算法 %s]", algorithm);
            Logger.warn(LogModule.SECURITY, "Decrypt data fail, algorithm: [%s], data: [%s], errorMsg: [%s]",
                algorithm,
                data,
                errorMessage);
            handler.onDecryptDataComplete(false, errorMessage, null);
        }
    }


    @Override
    public void decryptData(final EnumAlgorithm algorithm,
                            final SecurityUser user,
                            int architectureVersion,
                            int envelopeVersion,
                            final String data,
                            final ISecurityResultHandler handler) {

        queryEncPrivateKey(algorithm, user, architectureVersion, envelopeVersion, new SecurityResultHandlerAdapter() {
            @Override
            public boolean isCanceled() {
                return handler.isCanceled();
            }

            @Override
            public void onQueryEncPrivateKey(boolean success, String errorMsg, String keyHex) {
                super.onQueryEncPrivateKey(success, errorMsg, keyHex);
                if (success) {
                    // The unwrapped key goes on to SM2 decryption, which reports to the caller's
                    // handler itself.
                    privateKeyDecryptData(algorithm, keyHex, data, handler);
                } else {
                    handler.onDecryptDataComplete(false, errorMsg, null);
                }
            }

        });

    }

    @Override
    public void queryEncPrivateKey(EnumAlgorithm algorithm,
                                   final SecurityUser user,
                                   final int envelopeVersion,
                                   int blVersion,
                                   final ISecurityResultHandler handler) {
        // A SecurityJSInterface instance serves as the query handler; only onQueryCertComplete is
        // overridden here.
        queryCert(algorithm, user, new SecurityJSInterface() {
            @Override
            public void onQueryCertComplete(EnumExistStatus status, String errorMsg, Cert cert) {
                super.onQueryCertComplete(status, errorMsg, cert);
                String encPrivate = null;
                if (status == EnumExistStatus.EXIST) {
                    encPrivate = cert.getEncPrivate();
                }
                if (StringUtils.isNotEmpty(encPrivate)) {
                    parseEncPrivateKey(algorithm, user, envelopeVersion, blVersion, encPrivate, new CertEventAdapter() {
                        @Override
                        public void notifyResultWithValue(boolean success, String errorMsg, String keyHex) {
                            super.notifyResultWithValue(success, errorMsg, keyHex);
                            if (success) {
                                // Success carries only the unwrapped key in hex form, with a null
                                // message.
                                handler.onQueryEncPrivateKey(true, null, keyHex);
                            } else {
                                handler.onQueryEncPrivateKey(false, errorMsg, null);
                            }
                        }
                    });
                } else {
                    handler.onQueryEncPrivateKey(false, errorMsg, null);
                }

            }
        });
    }

    private void parseEncPrivateKey(EnumAlgorithm algorithm, SecurityUser user, int architectureVersion, int envelopeVersion, String encPrivate, CertEventListener listener) {
        // Unwrapping needs CA user ID and PIN. The service's parsePrivateKey then answers through
        // notifyResultWithValue, the callback queryEncPrivateKey listens on.
        if (user == null || StringUtils.isEmpty(user.getCaUserId())
            || StringUtils.isEmpty(user.getPin())) {
            Logger.warn(LogModule.SECURITY,
                "Parse Digital envelope private key failed, parameter is invalid, algorithm: [%s], user: [%s]",
                algorithm, user);

            listener.notifyResultWithValue(false, blankTextOne, (String) null);
            return;
        }

        SanweiServiceFactory.createService(user.getCaCompanyId(), getSanWeiConfiguration().getCompanyID(), getSanWeiConfiguration().getSecretKey())
            .parsePrivateKey(algorithm, user, architectureVersion, envelopeVersion, encPrivate, listener);
    }

    /**
     * Each handled algorithm maps to its own getKeyType(). An unhandled value gives null, which
     * queryCert and queryCertInfo would send as the algorithm code.
     */
    private String getAlgorithmCode(EnumAlgorithm algorithm) {
        String code = null;
        switch (algorithm) {
            case SM2:
                code = algorithm.getKeyType();
                break;
            case RSA_1024:
                code = algorithm.getKeyType();
                break;
            case RSA_2048:
                code = algorithm.getKeyType();
                break;
        }

        return code;
    }


    /**
     * Copies the three certificate fields and derives each public key with BusinessModelFactory,
     * but only when the matching certificate is non-empty; otherwise that key stays unset.
     * certResponse.info must be non-null, which queryCert checks before calling.
     */
    private Cert buildCert(EnumAlgorithm algorithm, CertResponse certResponse) {
        Cert cert = new Cert();
        cert.setAlgorithm(algorithm);

        cert.setSignCert(certResponse.info.signCert);
        cert.setEncCert(certResponse.info.encCert);
        cert.setEncPrivate(certResponse.info.encPrivate);

        if (StringUtils.isNotEmpty(cert.getSignCert())) {
            cert.setSignPublicKey(BusinessModelFactory.getPublicKeyString(algorithm, cert.getSignCert()));
        }

        if (StringUtils.isNotEmpty(cert.getEncCert())) {
            cert.setEncPublicKey(BusinessModelFactory.getPublicKeyString(algorithm, cert.getEncCert()));
        }

        return cert;
    }


    /**
     * Copies the SDK's certificate details into InnerCertInfo field by field; innerCert.cert must
     * be non-null, which queryCertInfo checks first.
     */
    private InnerCertInfo toInnerCertInfo(CertInfoResponse innerCert) {

        InnerCertInfo certInfo = new InnerCertInfo();
        certInfo.setCountry(innerCert.cert.country);
        certInfo.setFrom(innerCert.cert.from);
        certInfo.setHashAlg(innerCert.cert.hashAlg);
        certInfo.setIssuer(innerCert.cert.issuer);
        certInfo.setPubKey(innerCert.cert.pubKey);
        certInfo.setSeriealNum(innerCert.cert.serialNum);
        certInfo.setSignAlg(innerCert.cert.signAlg);
        certInfo.setTo(innerCert.cert.to);
        certInfo.setVersion(innerCert.cert.version);
        certInfo.setUser(innerCert.cert.user);
        return certInfo;
    }

    @Override
    public byte[] encDataWithAES(EnumAESModel aesModel, String plaintext, String secretKey) {
        try {
            byte[] encData = CodecUtils.decode(plaintext);
            return aesCrypt(0, aesModel, encData, secretKey);
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    @Override
    public byte[] decryptDataWithAES(EnumAESModel aesModel, String ciphertext, String secretKey) {

        byte[] decrptData = CodecUtils.decode(ciphertext);
        if (decrptData == null || decrptData.length == 0) {
            return new byte[0];
        }

        try {
            return aesCrypt(1, aesModel, decrptData, secretKey);
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    @Override
    public byte[] decryptByteDataWithAES(EnumAESModel model, String ciphertext, byte[] secretKeyByte) {

        byte[] decrptData = CodecUtils.decode(ciphertext);
        if (decrptData == null || decrptData.length == 0) {
            return new byte[0];
        }

        try {
            return aesCryptBytes(1, model, decrptData, secretKeyByte);
        } catch (Exception e) {

            e.printStackTrace();
            return new byte[0];
        }
    }

    private byte[] aesCrypt(int isEnc, EnumAESModel aesModel, byte[] data, String outerKey) throws Exception {
        // isEnc is 0 for encrypt and 1 for decrypt, as the public methods pass it. The key string
        // is decoded with CodecUtils, and a key that decodes to nothing returns an empty array
        // without calling the SDK.
        byte[] key = CodecUtils.decode(outerKey);

        if (key == null || key.length == 0) {
            return new byte[0];
        }
        return aesCryptBytes(isEnc, aesModel, data, key);

    }

    private byte[] aesCryptBytes(int isEnc, EnumAESModel aesModel, byte[] data, byte[] key) throws Exception {

        byte[] iv = null;
        // Only CBC gets an IV; every other mode passes null.
        if (aesModel == EnumAESModel.CBC) {
            iv = blankTextTwo.getBytes();
        }
        // The SM2 model handles every symmetric operation, whatever algorithm the data belongs to.
        // It receives the mode value from EnumAESModel and the SDK's TYPE_HASH_CHAIN constant.
        CryptoSegment model = createBusinessModel(EnumAlgorithm.SM2);

        return model.symmetricCrypt(isEnc, aesModel.getValue(), key, data, CryptoSegment.TYPE_HASH_CHAIN, iv);
    }


    /**
     * 注册用户
     */
    private void registerUser(final SecurityUser user, final CertEventListener listener) {
        // Registration checks only CA user ID and PIN. createApplyCertOrder and
        // createModifyCertOrder do no checks of their own before calling it.
        if (user == null || StringUtils.isEmpty(user.getCaUserId())
            || StringUtils.isEmpty(user.getPin())) {
            Logger.warn(LogModule.SECURITY, "Register user failed, parameter is invalid, user: [%s]", user);

            // 注册用户失败
            if (listener != null) {
                listener.notifyProgress(false, "注册用户失败 [参数不合法]");
            }
            return;
        }

        Logger.info(LogModule.SECURITY, "Start register user, user: [%s]", user);
        try {
            PostModel postModel = createPostModel();
            // Apart from the CA user ID, the register call gets fixed literals and the user's
            // company name, falling back to a literal when the name is empty.
            postModel.register(user.getCaUserId(), "123456", StringUtils.isNotEmpty(user.getCompanyName()) ? user.getCompanyName() : "companyName", "phone", "email", new DoneListener() {
                @Override
                public void onDone() {
                    Logger.info(LogModule.SECURITY, "Register user success, user: [%s]", user);

                    if (listener != null) {
                        listener.notifyProgress(true, null);
                    }
                }

                @Override
                public void onMessage(String errMsg) {
                    // A message that trims to an empty string counts as successful registration.
                    // Any other text fails, with that text embedded in the message.
                    if ("".equals(StringUtils.trim(errMsg)))
                    {
                        Logger.info(LogModule.SECURITY, "Register user success, user: [%s] error:[%s]", user, errMsg);

                        if (listener != null) {
                            listener.notifyProgress(true, null);
                        }
                    } else {
                        Logger.warn(LogModule.SECURITY, "Register user failed, user: [%s], errorCode: [%s]", user, errMsg);

                        if (listener != null) {
                            listener.notifyProgress(false, String.format("注册用户失败 [%s]", errMsg));
                        }
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(LogModule.SECURITY, e, "Register user error, user: [%s]", user);

            if (listener != null) {
                // Exceptions while building the PostModel or starting registration become a failed
                // notifyProgress, so the caller's chain still ends.
                listener.notifyProgress(false, "注册用户失败 [发生异常]");
            }
        }
    }


    /**
     * 创建密钥
     */
    private void generateKeyIfAbsent(final EnumAlgorithm algorithm, final SecurityUser user, final CertEventListener listener) {
        // Reports through notifyError(success, message): true when a key already existed or was
        // created, and false with a message otherwise. The listener is not null-checked.
        if (user == null || StringUtils.isEmpty(user.getCaUserId())
            || StringUtils.isEmpty(user.getPin())) {
            Logger.warn(LogModule.SECURITY, "Generate Key failed, parameter is invalid, algorithm: [%s], user: [%s]",
                algorithm, user);

            listener.notifyError(false, "生成密钥失败 [参数不合法]");
            return;
        }

        queryKeyExist(algorithm, user, new CertEventAdapter() {
            @Override
            public void notifyExistStatus(EnumExistStatus status, String errorMsg) {
                super.notifyExistStatus(status, errorMsg);

                // EXIST covers both a found certificate and a found key (see queryKeyExist). Only
                // NOT_EXIST leads to generation, so an unknown or exceptional lookup never creates
                // a key.
                switch (status) {
                    case EXIST:
                        listener.notifyError(true, null);
                        break;
                    case NOT_EXIST:
                        try {
                            Logger.info(LogModule.SECURITY, "Start generate key, algorithm: [%s], user: [%s]", algorithm, user);
                            CryptoSegment model = createBusinessModel(algorithm);
                            // This sendRequest overload takes the key length, CA user ID, PIN and
                            // the user's DN. A non-empty public key in onNotice counts as success;
                            // an empty one is a failure.
                            model.sendRequest(algorithm.getLength(), user.getCaUserId(), user.getPin(), user.getDn(), new MessageCallback() {
                                @Override
                                public void onNotice(String publicKey) {
                                    if (StringUtils.isNotEmpty(publicKey)) {
                                        Logger.info(LogModule.SECURITY, "Generate key success, algorithm: [%s], user: [%s], publicKey: [%s]", algorithm, user, publicKey);

                                        listener.notifyError(true, null);
                                    } else {
                                        Logger.warn(LogModule.SECURITY, "Generate key failed, algorithm: [%s], user: [%s]", algorithm, user);

                                        listener.notifyError(false, String.format("生成密钥失败 [未知错误]"));
                                    }
                                }

                                @Override
                                public void onError(String errorMsg) {
                                    Logger.warn(LogModule.SECURITY, "Generate key failed, algorithm: [%s], user: [%s], errorCode: [%s]", algorithm, user, errorMsg);

                                    listener.notifyError(false, String.format("生成密钥失败 [%s]", errorMsg));
                                }
                            });
                        } catch (Exception e) {
                            Logger.error(LogModule.SECURITY, e, "Generate key error, algorithm: [%s], user: [%s]", algorithm, user);

                            listener.notifyError(false, String.format("生成密钥失败 [发生异常]"));
                        }
                        break;
                    case EXCEPTION:
                    case UNKNOWN:
                        // EXCEPTION (public key mismatch) and UNKNOWN (lookup failed) stop the
                        // chain with the lookup's message.
                        listener.notifyError(false, errorMsg);
                        break;
                }
            }
        });

    }

    /**
     * 查询密钥是否存在
     */
    private void queryKeyExist(final EnumAlgorithm algorithm, final SecurityUser user, final CertEventListener listener) {
        // Reports through notifyExistStatus. A certificate found by queryCert settles the answer,
        // and EXCEPTION and UNKNOWN pass through unchanged. Only NOT_EXIST triggers the separate
        // key lookup through the three-argument sendRequest.
        if (user == null || StringUtils.isEmpty(user.getCaUserId())) {
            Logger.warn(LogModule.SECURITY, "Query key exist failed, parameter is invalid, algorithm: [%s], user: [%s]", algorithm, user);

            listener.notifyExistStatus(EnumExistStatus.UNKNOWN, blankTextOne);
            return;
        }

        queryCert(algorithm, user, new SecurityResultHandlerAdapter() {
            @Override
            public void onQueryCertComplete(EnumExistStatus status, String errorMsg, Cert cert) {
                super.onQueryCertComplete(status, errorMsg, cert);
                switch (status) {
                    case EXIST:// 证书已存在代表密钥已存在
                        listener.notifyExistStatus(EnumExistStatus.EXIST, null);
                        break;
                    case EXCEPTION:
                    case UNKNOWN:
                        listener.notifyExistStatus(status, errorMsg);
                        break;
                    case NOT_EXIST:// 证书不存在无法判断密钥是否存在,所以需要单独查询
                        Logger.info(LogModule.SECURITY, "Start query key exist, algorithm: [%s], user: [%s]", algorithm, user);
                        try {
                            CryptoSegment model = createBusinessModel(algorithm);

                            model.sendRequest(algorithm.getLength(), user.getCaUserId(), new MessageCallback() {
                                @Override
                                public void onNotice(String publicKey) {
                                    if (StringUtils.isNotEmpty(publicKey)) {
                                        Logger.info(LogModule.SECURITY,
                                            "Query key exist success, key exist, algorithm: [%s], user: [%s], info: [%s]",
                                            algorithm, user, publicKey);

                                        // A non-empty public key proves the key pair exists
                                        // without a certificate, so generateKeyIfAbsent skips
                                        // generation.
                                        listener.notifyExistStatus(EnumExistStatus.EXIST, null);
                                    } else {
                                        Logger.warn(LogModule.SECURITY,
                                            "Query key exist success, key does not exist, algorithm: [%s], user: [%s]",
                                            algorithm, user);

                                        listener.notifyExistStatus(EnumExistStatus.NOT_EXIST, blankTextOne);
                                    }
                                }

                                @Override
                                public void onError(String errorCode) {
                                    // Same errorCodes rule as queryCert: a listed message gives
                                    // UNKNOWN, so a failed lookup does not lead
                                    // generateKeyIfAbsent to create a new key.
                                    if (errorCode != null && errorCodes.contains(StringUtils.trim(errorCode))) {
                                        Logger.warn(LogModule.SECURITY,
                                            "Query key exist failed, algorithm: [%s], user: [%s], errorCode: [%s]",
                                            algorithm, user, errorCode);

                                        listener.notifyExistStatus(EnumExistStatus.UNKNOWN,
                                            String.format(blankTextOne, errorCode));
                                    } else {
                                        // 其他错误按密钥不存在处理
                                        Logger.warn(LogModule.SECURITY,
                                            "Query key exist success, key does not exist, algorithm: [%s], user: [%s], errorCode: [%s]",
                                            algorithm, user, errorCode);
                                        listener.notifyExistStatus(EnumExistStatus.NOT_EXIST, blankTextOne);
                                    }

                                }
                            });
                        } catch (Exception e) {
                            Logger.error(LogModule.SECURITY, e,
                                "Query key exist error, algorithm: [%s], user: [%s]", algorithm, user);

                            // An exception while starting the key lookup is UNKNOWN, which stops
                            // generation.
                            listener.notifyExistStatus(EnumExistStatus.UNKNOWN, "查询密钥失败 [发生异常]");
                        }
                        break;
                }
            }
        });
    }

    /**
     * 查询证书信息
     */
    private void queryCertInfo(final EnumAlgorithm algorithm, SecurityUser user, final CertEventListener listener) {
        // Looks up certificate details through PostModel.getCertInfo with the same key length and
        // algorithm code as queryCert. A hit is turned into InnerCertInfo, and the answer goes
        // through notifyExistStatusWithInfo with the same errorCodes rule.
        if (user == null || StringUtils.isEmpty(user.getCaUserId())) {
            Logger.warn(LogModule.SECURITY, "Query cert info failed, parameter is invalid, algorithm: [%s], user: [%s]", algorithm, user);

            listener.notifyExistStatusWithInfo(EnumExistStatus.UNKNOWN, blankTextOne, null);
            return;
        }
        Logger.info(LogModule.SECURITY, "Start query cert info, algorithm: [%s], user: [%s]", algorithm, user);

        try {
            PostModel model = createPostModel();
            String serverAlg = getAlgorithmCode(algorithm);

            model.getCertInfo(user.getCaUserId(), algorithm.getLength(), serverAlg, new AppInfoListener() {
                @Override
                public void onAppInfo(CertInfoResponse certInfoResponse) {
                    // An answer without cert details is NOT_EXIST, just as an unlisted message is
                    // in onMessage below.
                    if (certInfoResponse == null || certInfoResponse.cert == null) {
                        Logger.warn(LogModule.SECURITY, "Query cert info success, cert info does not exist, algorithm: [%s], user: [%s]", algorithm, user);

                        listener.notifyExistStatusWithInfo(EnumExistStatus.NOT_EXIST, "证书信息不存在", null);
                        return;
                    }

                    InnerCertInfo certInfo = toInnerCertInfo(certInfoResponse);
                    Logger.info(LogModule.SECURITY, "Query cert info success, cert info exist, algorithm: [%s], user: [%s], certInfo: [%s]", algorithm, user, certInfo);

                    listener.notifyExistStatusWithInfo(EnumExistStatus.EXIST, null, certInfo);
                }

                @Override
                public void onMessage(String errorCode) {
                    if (errorCode != null && errorCodes.contains(StringUtils.trim(errorCode))) {
                        Logger.warn(LogModule.SECURITY, "Query cert info failed, algorithm: [%s], user: [%s], errorCode: [%s]", algorithm, user, errorCode);
                        listener.notifyExistStatusWithInfo(EnumExistStatus.UNKNOWN, String.format(blankTextOne, errorCode), null);

                    } else {// 证书不存在
                        Logger.warn(LogModule.SECURITY, "Query cert info success, cert info does not exist, algorithm: [%s], user: [%s]", algorithm, user);

                        listener.notifyExistStatusWithInfo(EnumExistStatus.NOT_EXIST, "证书信息不存在", null);
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(LogModule.SECURITY, e, "Query cert info error, algorithm: [%s], user: [%s]", algorithm, user);

            if (listener != null) {
                listener.notifyExistStatusWithInfo(EnumExistStatus.UNKNOWN, "查询证书信息失败 [发生异常]", null);
            }
        }

    }

    private void hashForSignature(final boolean hashNeed, final EnumAlgorithm algorithm, final SecurityUser user, final String plaintext, CertEventListener listener) {
        // Produces the bytes to sign or verify. With isNeedHash false, the decoded plaintext is
        // used. With true and SM2, the result of sm3PreprocessData is used. With true and another
        // algorithm, the result of digestWithKey on the decoded plaintext with "SHA1" is used. The
        // listener is not null-checked.
        if (hashNeed) {
            if (algorithm == EnumAlgorithm.SM2) {
                sm3PreprocessData(algorithm, user, plaintext, new CertEventAdapter() {
                    @Override
                    public void notifyResultWithBytes(boolean success, String errorMsg, byte[] signData) {
                        super.notifyResultWithBytes(success, errorMsg, signData);
                        listener.notifyOutcomeWithBytes(success, errorMsg, signData);
                    }
                });
            } else {
                byte[] hashDataBytes = CodecUtils.decode(plaintext);

                CryptoSegment model = createBusinessModel(algorithm);
                byte[] encodeData = model.digestWithKey(hashDataBytes, "SHA1");

                if (encodeData != null && encodeData.length > 0) {
                    Logger.info(LogModule.SECURITY,
                        "hashDataAndEncodeHashAlg success, algorithm: [%s], user: [%s], plaintext: [%s]",
                        algorithm, user, plaintext);
                    listener.notifyOutcomeWithBytes(true, blankTextOne, encodeData);
                } else {
                    Logger.warn(LogModule.SECURITY,
                        "hashDataAndEncodeHashAlg failed, algorithm: [%s], user: [%s], plaintext: [%s]",
                        algorithm, user, plaintext);
                    // A null or empty digest is reported as failure with an empty byte array
                    // rather than null.
                    listener.notifyOutcomeWithBytes(false, blankTextOne, new byte[0]);
                }
            }

        } else {
            // Without hashing, the plaintext must already be in the CodecUtils encoding; its
            // decoded bytes go to the signer unchanged.
            listener.notifyOutcomeWithBytes(true, blankTextOne, CodecUtils.decode(plaintext));
        }
    }

    private void sm3PreprocessData(final EnumAlgorithm algorithm, final SecurityUser user, final String plaintext, CertEventListener listener) {
        // SM2 preprocessing needs the user's public key. getPublicKey fetches it from the SDK, and
        // the model's mac then combines the decoded public key with the decoded plaintext. A
        // missing key passes getPublicKey's message on.
        getPublicKey(algorithm, user, new CertEventAdapter() {
            @Override
            public void notifyOutcomeWithValue(boolean success, String errorMessage, String publicKeyString) {
                super.notifyOutcomeWithValue(success, errorMessage, publicKeyString);

                // Taken after the key lookup has finished, so costTime measures only decoding and
                // the mac step.
                long startTime = System.currentTimeMillis();

                if (StringUtils.isNotEmpty(publicKeyString)) {
                    byte[] publicKeyBytes = CodecUtils.decode(publicKeyString);
                    byte[] plaintextBytes = CodecUtils.decode(plaintext);
                    try {
                        CryptoSegment model = createBusinessModel(algorithm);
                        byte[] signData = model.mac(publicKeyBytes, plaintextBytes);
                        if (signData != null && signData.length > 0) {
                            long costTime = System.currentTimeMillis() - startTime;

                            String signString = CodecUtils.encode(signData);
                            Logger.info(LogModule.SECURITY, "SM3DataWithPublicKey success, algorithm: [%s], user: [%s], plaintext: [%s], hashDataString: [%s], costTime: [%s]", algorithm, user, plaintext, signString, costTime);

                            listener.notifyResultWithBytes(true, blankTextOne, signData);
                        } else {
                            Logger.warn(LogModule.SECURITY, "SM3DataWithPublicKey failed, algorithm: [%s], user: [%s], plaintext: [%s]", algorithm, user, plaintext);

                            listener.notifyResultWithBytes(false, blankTextOne, new byte[0]);
                        }
                    } catch (Exception e) {
                        Logger.error(LogModule.SECURITY, e, "SM3DataWithPublicKey error, algorithm: [%s], user: [%s], plaintext: [%s]", algorithm, user, plaintext);

                        listener.notifyResultWithBytes(false, "SM3预处理失败 [发生异常]", new byte[0]);
                    }
                } else {
                    listener.notifyResultWithBytes(false, errorMessage, new byte[0]);
                }

            }
        });
    }

    /**
     * 获取公钥
     */
    private void getPublicKey(final EnumAlgorithm algorithm, SecurityUser user, final CertEventListener listener) {
        // Fetches the public key held for the CA user through sendRequest4 and reports through
        // notifyOutcomeWithValue. Only the CA user ID is needed.
        if (user == null || StringUtils.isEmpty(user.getCaUserId())) {
            Logger.warn(LogModule.SECURITY, "Get public key failed, parameter is invalid, algorithm: [%s], user: [%s]",
                algorithm, user);

            listener.notifyOutcomeWithValue(false, "查询公钥失败 [参数不合法]", (String) null);
            return;
        }

        Logger.info(LogModule.SECURITY, "Start get public key, algorithm: [%s], user: [%s]", algorithm, user);

        try {
            CryptoSegment model = createBusinessModel(algorithm);

            model.sendRequest4(algorithm.getLength(), user.getCaUserId(), new MessageCallback() {
                @Override
                public void onNotice(String publicKey) {
                    if (StringUtils.isNotEmpty(publicKey)) {
                        Logger.info(LogModule.SECURITY, "Get public key success, algorithm: [%s], user: [%s], publicKey: [%s]", algorithm, user, publicKey);

                        listener.notifyOutcomeWithValue(true, blankTextOne, publicKey);
                    } else {
                        // An empty key is routed into onError with an empty message, which selects
                        // the default reason: no local key or a wrong CA certificate PIN.
                        onError("");
                    }
                }

                @Override
                public void onError(String errorMsg) {
                    errorMsg = String.format("查询公钥失败 [%s]", "".equals(errorMsg) ? "本地密钥不存在或CA证书密码错误" : errorMsg);

                    Logger.warn(LogModule.SECURITY, "Get public key fail, algorithm: [%s], user: [%s], errorMsg: [%s]",
                        algorithm, user, errorMsg);

                    listener.notifyOutcomeWithValue(false, errorMsg, (String) null);
                }
            });
        } catch (Exception e) {
            Logger.error(LogModule.SECURITY, e, "Get public key error, algorithm: [%s], user: [%s]", algorithm, user);

            listener.notifyOutcomeWithValue(false, "查询公钥失败 [发生异常]", (String) null);
        }
    }

    @Override
    public void createApplyCertOrder(final CAToken caToken, final EnumAlgorithm algorithm, final SecurityUser user, final String companyName, final InvoiceTitle invoiceTitle, final ISecurityResultHandler resultHandler) {


        registerUser(user, new CertEventAdapter() {
            @Override
            public void notifyProgress(boolean success, String message) {
                super.notifyProgress(success, message);
                if (success) {// 注册用户成功

                    SanweiServiceFactory.createService(user.getCaCompanyId(), getSanWeiConfiguration().getCompanyID(), getSanWeiConfiguration().getSecretKey())
                        .signInvoice(caToken, algorithm, user, companyName, invoiceTitle, resultHandler);
                } else {// 注册用户失败
                    resultHandler.onCreateApplyCertOrderComplete("1", message, null);
                }
            }
        });
    }

    @Override
    public void createModifyCertOrder(final String oldOrderID, final CAToken caToken, final EnumAlgorithm algorithm, final SecurityUser user, final String companyName, final InvoiceTitle invoiceTitle, final ISecurityResultHandler resultHandler) {
        registerUser(user, new CertEventAdapter() {
            @Override
            public void notifyProgress(boolean success, String message) {
                super.notifyProgress(success, message);
                if (success) {// 注册用户成功

                    SanweiServiceFactory.createService(user.getCaCompanyId(), getSanWeiConfiguration().getCompanyID(), getSanWeiConfiguration().getSecretKey())
                        .signInvoiceWithId(oldOrderID, caToken, algorithm, user, companyName, invoiceTitle, resultHandler);
                } else {// 注册用户失败
                    resultHandler.onCreateModifyCertOrderComplete("1", message, null);
                }
            }
        });
    }

    @Override
    public void createUpdateCertDateOrder(final EnumAlgorithm algorithm, final SecurityUser user, final String certStartDate, final String certEndDate, final ISecurityResultHandler resultHandler) {
        // No registration or user check: the service's signData gets the start and end date
        // strings directly and reports to resultHandler itself.
        SanweiServiceFactory.createService(user.getCaCompanyId(), getSanWeiConfiguration().getCompanyID(), getSanWeiConfiguration().getSecretKey())
            .signData(algorithm, user, certStartDate, certEndDate, resultHandler);
    }

    /**
     * Shared result for one batch of callbacks. It starts as success, and each failure sets
     * success to false and overwrites errorMessage, so the last failure's message wins.
     */
    private static class CertResult {
        private boolean success = true;
        private String errorMessage;
    }
}
