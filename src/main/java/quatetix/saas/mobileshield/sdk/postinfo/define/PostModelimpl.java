/*
 * Sends account, key and certificate commands to a remote endpoint as JSON and returns each
 * outcome to a caller-supplied listener. Each public operation checks its arguments and fills a
 * CertRequest, or the caller's PostData, with the shared appId, secretKey and companyId plus a
 * device id derived per loginid. It then serializes the request with Gson and starts an
 * AsyncJsonThread with the url, the current headers, a response class and a Handler. The nested
 * Handler subclasses turn incoming messages into listener calls: what 100 carries the response
 * object and what 102 carries a message string. secretKey and headers are mutable and are read
 * when each request is built, so changes affect only requests started afterwards.
 */
package quatetix.saas.mobileshield.sdk.postinfo.define;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.SdkConfig;
import quatetix.saas.mobileshield.sdk.business.utils.SdkStorageUtils;
import quatetix.saas.mobileshield.sdk.network2.AsyncJsonThread;
import quatetix.saas.mobileshield.sdk.network2.CacheUtils;
import quatetix.saas.mobileshield.sdk.postinfo.model.CertInfoResponse;
import quatetix.saas.mobileshield.sdk.postinfo.model.CertResponse;
import quatetix.saas.mobileshield.sdk.postinfo.model.EmptyResponse;
import quatetix.saas.mobileshield.sdk.postinfo.model.KeyInfoResponse;
import quatetix.saas.mobileshield.sdk.postinfo.model.SecretKeyResponse;
import quatetix.saas.mobileshield.sdk.postinfo.model.SignListResponse;
import quatetix.saas.mobileshield.sdk.postinfo.model.request.CertRequest;
import quatetix.saas.mobileshield.sdk.postinfo.model.request.PostData;
import quatetix.saas.mobileshield.sdk.postinfo.listener.AppInfoListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.CertListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.DoneListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.KeyInfoListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.SignListListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.WarningListener;

/**
 * One instance serves one companyId and secretKey pair. The Context is held strongly for the
 * instance's lifetime; only the Handlers reference it weakly. Every operation except getInfo hides
 * checked validation exceptions behind sneakyThrow, so they reach the caller without a throws
 * clause.
 */
public class PostModelimpl implements PostModel {
    /**
     * Used to read resources and the package name, derive the device id, clear cache files, and
     * construct each AsyncJsonThread and Handler.
     */
    private final Context context;
    /**
     * Fixed at construction from CacheUtils.getAppPackageName and sent as appId in every request.
     */
    private final String appId;
    private final String companyId;
    /**
     * Not final, so updateSecretKey can replace it. Each request copies the value current when its
     * JSON is built.
     */
    private String secretKey;
    /**
     * Resolved once in the constructor and reused by every request from this instance.
     */
    private String url;
    /**
     * The constructor always overwrites this initial map, so after the three-argument constructor
     * the field is null until addHeader or setHeaders runs.
     */
    private Map<String, String> headers = new HashMap<>();

    /**
     * Delegates with null headers, which leaves the headers field null.
     */
    public PostModelimpl(@NonNull Context context, @NonNull String companyId, @NonNull String secretKey) {
        this(context, companyId, secretKey, null);
    }

    /**
     * Resolves the endpoint in a fixed order: SdkConfig.postUrl if non-null, otherwise the
     * post_url string resource, otherwise a built-in fallback address.
     */
    public PostModelimpl(@NonNull Context context, @NonNull String companyId, @NonNull String secretKey, Map<String, String> headers) {
        this.context = context;
        this.companyId = companyId;
        this.secretKey = secretKey;
        // Derived once here, so every request from this instance carries the same appId.
        appId = CacheUtils.getAppPackageName(context);
        // Read only at construction; setting SdkConfig.postUrl later does not change the url of an
        // existing instance.
        String configUrl = SdkConfig.postUrl;
        if (configUrl != null) {
            url = configUrl;
        } else {
            // Resources.getString throws Resources.NotFoundException when the resource is absent;
            // any exception here selects the fallback below.
            try {
                url = context.getResources().getString(R.string.post_url);
            } catch (Exception e) {
                url = "http://203.0.113.10:9080/MobileShield/mobileshield.do";
            }
        }
        // Stores the caller's map by reference. Later changes the caller makes to that map, or
        // that addHeader makes, appear in subsequent requests.
        this.headers = headers;
    }

    /**
     * Sends the updateCert command with whichever certificate and private-key strings are
     * non-null. The outcome goes to the listener through a ResultHandler, which calls onDone or
     * onMessage.
     */
    @Override
    public void updateCert(@NonNull final String loginid, final int kLength, @NonNull String algType, int udtType, String encCert, String signCert, String encPr, @NonNull final DoneListener listener) {
        try {
            // listener is checked even though it is marked @NonNull, because that annotation is
            // not enforced at runtime. companyId is rechecked on every call although it is fixed
            // at construction.
            if (CacheUtils.isEmpty(companyId) || CacheUtils.isEmpty(loginid) || CacheUtils.isEmpty(algType) || listener == null) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            // The comparison is exact and case-sensitive, so "rsa" or "sm2" is rejected here.
            if (!"RSA".equals(algType) && !"SM2".equals(algType)) {
                throw new Exception(" algType :" + algType + " does not support.");//内部错误:参数algType不支持此类型证书
            }
            // For RSA, only 1024 or 2048 passes; the empty branch means accept. For SM2, kLength
            // is not checked at all.
            if ("RSA".equals(algType)) {
                if (kLength == 1024 || kLength == 2048) {
                } else {
                    throw new Exception("algorithm length:" + kLength + " and algType:" + algType + " does not match.");//内部错误:参数多项式长度不支持
                }
            }

            // 定义CertRequest请求类型
            final CertRequest certRequest = new CertRequest();
            // 定义参数
            final CertRequest.CertRequestParams param = certRequest.new CertRequestParams();
            // 设置CertRequest最外层包装参数
            param.appId = appId;
            param.secretKey = secretKey;
            param.loginid = loginid;
            param.companyId = companyId;
            // The udid depends on loginid, so two logins on the same device can send different
            // udid values.
            param.udid = SdkStorageUtils.getAndroidId(context, loginid);
            // Builds the key-type string sent to the server. SM2 is sent as "SM2" whatever kLength
            // is, and RSA with 2048 becomes "RSA2048".
            if ("SM2".equals(algType)) {
                param.type = algType;
            } else {
                param.type = algType + kLength;
            }
            // Null arguments leave these fields unset. Gson omits null fields by default, because
            // serializeNulls is not enabled, so absent material is left out of the JSON.
            if (encCert != null) {
                param.encCert = encCert;
            }
            if (encPr != null) {
                param.encPrivate = encPr;
            }
            if (signCert != null) {
                param.signCert = signCert;
            }
            // The numeric update type travels as text; for example, udtType 1 is sent as "1".
            param.operType = String.valueOf(udtType);
            certRequest.command = "updateCert";
            certRequest.data = param;

            String json = new com.google.gson.GsonBuilder().disableHtmlEscaping().create().toJson(certRequest);

            // The ResultHandler is built on the calling thread. Handler's no-argument constructor
            // binds to that thread's Looper and throws if the thread has none, so callers need a
            // Looper thread such as the main thread.
            new AsyncJsonThread(context, "post", EmptyResponse.class)
                    .setUrl(url)
                    .setBody(json)
                    .setHandler(new ResultHandler(context, listener))
                    .setHeaders(headers)
                    .start();
        } catch (Throwable e) {
            // Rethrows the validation Exception, or any failure while building the request, as-is
            // to the caller of updateCert.
            throw sneakyThrow(e);
        }
    }

    /**
     * Same validation and key-type rules as updateCert, but sends the getCert command. A
     * CertResponse is delivered through CertHandler to onCertInfo.
     */
    @Override
    public void getCert(@NonNull final String loginid, final int kLength, @NonNull String algType, @NonNull final CertListener listener) {
        try {
            if (CacheUtils.isEmpty(companyId) || CacheUtils.isEmpty(loginid) || CacheUtils.isEmpty(algType) || listener == null) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            if (!"RSA".equals(algType) && !"SM2".equals(algType)) {
                throw new Exception(" algType :" + algType + " does not support.");//内部错误:参数algType不支持此类型证书
            }
            if ("RSA".equals(algType)) {
                if (kLength == 1024 || kLength == 2048) {
                } else {
                    throw new Exception("algorithm length:" + kLength + " and algType:" + algType + " does not match.");//内部错误:参数多项式长度不支持
                }
            }

            // 定义CertRequest请求类型
            CertRequest certRequest = new CertRequest();
            // 定义参数
            CertRequest.CertRequestParams param = certRequest.new CertRequestParams();
            // 设置CertRequest最外层包装参数
            param.appId = appId;
            param.secretKey = secretKey;
            param.loginid = loginid;
            param.companyId = companyId;
            param.udid = SdkStorageUtils.getAndroidId(context, loginid);
            if ("SM2".equals(algType)) {
                param.type = algType;
            } else {
                param.type = algType + kLength;
            }
            certRequest.command = "getCert";
            certRequest.data = param;

            String json = new com.google.gson.GsonBuilder().disableHtmlEscaping().create().toJson(certRequest);
            // CertResponse.class tells the thread which type to parse, and CertHandler casts
            // msg.obj back to that type.
            new AsyncJsonThread(context, "post", CertResponse.class)
                    .setUrl(url)
                    .setBody(json)
                    .setHandler(new CertHandler(context, listener))
                    .setHeaders(headers)
                    .start();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Sends the lowercase "certinfo" command. A CertInfoResponse goes to AppInfoListener.onAppInfo
     * through CertInfoHandler.
     */
    @Override
    public void getCertInfo(@NonNull final String loginid, final int kLength, @NonNull String algType, @NonNull final AppInfoListener listener) {
        try {
            if (CacheUtils.isEmpty(companyId) || CacheUtils.isEmpty(loginid) || CacheUtils.isEmpty(algType) || listener == null) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            if (!"RSA".equals(algType) && !"SM2".equals(algType)) {
                throw new Exception(" algType :" + algType + " does not support.");//内部错误:参数algType不支持此类型证书
            }
            if ("RSA".equals(algType)) {
                if (kLength == 1024 || kLength == 2048) {
                } else {
                    throw new Exception("algorithm length:" + kLength + " and algType:" + algType + " does not match.");//内部错误:参数多项式长度不支持
                }
            }

            // 定义CertRequest请求类型
            CertRequest certRequest = new CertRequest();
            // 定义参数
            CertRequest.CertRequestParams param = certRequest.new CertRequestParams();
            // 设置CertRequest最外层包装参数
            param.appId = appId;
            param.secretKey = secretKey;
            // The fields are set in a different order than in the other methods. Gson serializes
            // by field declaration, not assignment order, so the JSON is unaffected.
            param.udid = SdkStorageUtils.getAndroidId(context, loginid);
            param.companyId = companyId;
            param.loginid = loginid;
            if ("SM2".equals(algType)) {
                param.type = algType;
            } else {
                param.type = algType + kLength;
            }

            certRequest.command = "certinfo";
            certRequest.data = param;

            String json = new com.google.gson.GsonBuilder().disableHtmlEscaping().create().toJson(certRequest);

            new AsyncJsonThread(context, "post", CertInfoResponse.class)
                    .setUrl(url)
                    .setBody(json)
                    .setHandler(new CertInfoHandler(context, listener))
                    .setHeaders(headers)
                    .start();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }


    /**
     * Unlike its neighbours, this method declares throws Exception and has no try block, so
     * validation failures arrive as checked exceptions the caller must handle. Results go to
     * KeyInfoListener.onKeyInfo through InfoHandler.
     */
    public void getInfo(@NonNull final String loginid, final int kLength, @NonNull String algType, @NonNull final KeyInfoListener listener) throws Exception {
        if (CacheUtils.isEmpty(companyId) || CacheUtils.isEmpty(loginid) || CacheUtils.isEmpty(algType) || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!"RSA".equals(algType) && !"SM2".equals(algType)) {
            throw new Exception(" algType :" + algType + " does not support.");//内部错误:参数algType不支持此类型证书
        }
        if ("RSA".equals(algType)) {
            if (kLength == 1024 || kLength == 2048) {
            } else {
                throw new Exception("algorithm length:" + kLength + " and algType:" + algType + " does not match.");//内部错误:参数多项式长度不支持
            }
        }

        // 定义CertRequest请求类型
        CertRequest certRequest = new CertRequest();
        // 定义参数
        CertRequest.CertRequestParams param = certRequest.new CertRequestParams();
        // 设置CertRequest最外层包装参数
        param.appId = appId;
        param.secretKey = secretKey;
        param.loginid = loginid;
        param.companyId = companyId;
        param.udid = SdkStorageUtils.getAndroidId(context, loginid);
        if ("SM2".equals(algType)) {
            param.type = algType;
        } else {
            param.type = algType + kLength;
        }
        certRequest.command = "getInfo";
        certRequest.data = param;

        String json = new com.google.gson.GsonBuilder().disableHtmlEscaping().create().toJson(certRequest);

        new AsyncJsonThread(context, "post", KeyInfoResponse.class)
                .setUrl(url)
                .setBody(json)
                .setHandler(new InfoHandler(context, listener))
                .setHeaders(headers)
                .start();
    }

    /**
     * Sends the delKey command. Local cache files for the key are cleared only after the server
     * reports completion, through the wrapping listener built below.
     */
    @Override
    public void deleteKey(@NonNull final String loginid, int kLength, @NonNull final String algType, @NonNull final DoneListener listener) {
        try {
            if (CacheUtils.isEmpty(companyId) || CacheUtils.isEmpty(loginid) || CacheUtils.isEmpty(algType) || listener == null) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            if (!"RSA".equals(algType) && !"SM2".equals(algType)) {
                throw new Exception(" algType :" + algType + " does not support.");//内部错误:参数algType不支持此类型证书
            }
            if ("RSA".equals(algType)) {
                if (kLength == 1024 || kLength == 2048) {
                } else {
                    throw new Exception("algorithm length:" + kLength + " and algType:" + algType + " does not match.");//内部错误:参数多项式长度不支持
                }
            }

            // 定义CertRequest请求类型
            CertRequest certRequest = new CertRequest();
            // 定义参数
            CertRequest.CertRequestParams param = certRequest.new CertRequestParams();
            // 设置CertRequest最外层包装参数
            param.appId = appId;
            param.secretKey = secretKey;
            param.loginid = loginid;
            param.companyId = companyId;
            param.udid = SdkStorageUtils.getAndroidId(context, loginid);
            // SM2 keys have no caller-chosen length, so kLength is forced to 256 for the cache
            // lookup only. The type string stays "SM2". For example, an SM2 call with kLength 0
            // clears cache files for length 256.
            if ("SM2".equals(algType)) {
                param.type = algType;
                kLength = 256;// SM2密钥长度
            } else {
                param.type = algType + kLength;
            }
            certRequest.command = "delKey";
            certRequest.data = param;

            String json = new com.google.gson.GsonBuilder().disableHtmlEscaping().create().toJson(certRequest);

            // kLength is reassigned above, so it is not effectively final. Copying it lets the
            // anonymous listener capture the value.
            final int finalKLength = kLength;
            // Wraps the caller's listener. A message is forwarded unchanged and leaves the cache
            // alone, while completion first clears the cache and then notifies.
            DoneListener dl = new DoneListener() {

                @Override
                public void onMessage(String erMessage) {
                    listener.onMessage(erMessage);
                }

                @Override
                public void onDone() {
                    // The cache is cleared before onDone, so the caller's onDone already sees the
                    // cache files for this loginid, algType and length removed.
                    CacheUtils.clearCacheFile(context, loginid, algType, finalKLength);
                    listener.onDone();
                }
            };
            new AsyncJsonThread(context, "post", EmptyResponse.class)
                    .setUrl(url)
                    .setBody(json)
                    .setHandler(new ResultHandler(context, dl))
                    .setHeaders(headers)
                    .start();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * All six string arguments must be non-empty. No algType or key length is involved, and the
     * outcome is reported through ResultHandler as onDone or onMessage.
     */
    @Override
    public void register(@NonNull String loginid, @NonNull String passwd, @NonNull String comname, @NonNull String phone, @NonNull String email, @NonNull final DoneListener listener) {
        try {
            if (CacheUtils.isEmpty(companyId) || CacheUtils.isEmpty(loginid) || CacheUtils.isEmpty(passwd)
                    || CacheUtils.isEmpty(comname) || CacheUtils.isEmpty(phone) || CacheUtils.isEmpty(email) || listener == null) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            // 定义CertRequest请求类型
            CertRequest certRequest = new CertRequest();
            // 定义参数
            CertRequest.CertRequestParams param = certRequest.new CertRequestParams();
            // 设置CertRequest最外层包装参数
            param.appId = appId;
            param.secretKey = secretKey;
            param.udid = SdkStorageUtils.getAndroidId(context, loginid);
            param.companyId = companyId;
            param.comname = comname;
            param.phone = phone;
            param.email = email;
            param.loginid = loginid;
            param.passwd = passwd;
            certRequest.command = "register";
            certRequest.data = param;

            String json = new com.google.gson.GsonBuilder().disableHtmlEscaping().create().toJson(certRequest);

            new AsyncJsonThread(context, "post", EmptyResponse.class)
                    .setUrl(url)
                    .setBody(json)
                    .setHandler(new ResultHandler(context, listener))
                    .setHeaders(headers)
                    .start();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Sends the same registration fields as register under the regSecretKey command. Only
     * secretKey1 from the SecretKeyResponse reaches WarningListener.onWarning. The returned key is
     * not stored in this instance; use updateSecretKey for that.
     */
    @Override
    public void registerSecretKey(@NonNull final String loginid, @NonNull String passwd, @NonNull String comname, @NonNull String phone, @NonNull String email, @NonNull final WarningListener listener) {
        try {
            if (CacheUtils.isEmpty(companyId) || CacheUtils.isEmpty(loginid) || CacheUtils.isEmpty(passwd)
                    || CacheUtils.isEmpty(comname) || CacheUtils.isEmpty(phone) || CacheUtils.isEmpty(email) || listener == null) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            // 定义CertRequest请求类型
            CertRequest certRequest = new CertRequest();
            // 定义参数
            CertRequest.CertRequestParams param = certRequest.new CertRequestParams();
            // 设置CertRequest最外层包装参数
            param.appId = appId;
            param.secretKey = secretKey;
            param.udid = SdkStorageUtils.getAndroidId(context, loginid);
            param.companyId = companyId;
            param.comname = comname;
            param.phone = phone;
            param.email = email;
            param.loginid = loginid;
            param.passwd = passwd;


            certRequest.command = "regSecretKey";
            certRequest.data = param;

            String json = new com.google.gson.GsonBuilder().disableHtmlEscaping().create().toJson(certRequest);

            new AsyncJsonThread(context, "post", SecretKeyResponse.class)
                    .setUrl(url)
                    .setBody(json)
                    .setHandler(new SecretKeyHandler(context, listener))
                    .setHeaders(headers)
                    .start();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Sends changePass and reuses the SecretKeyResponse and SecretKeyHandler path, so success
     * calls onWarning with secretKey1.
     */
    @Override
    public void changePassword(@NonNull String loginid, @NonNull String oldPad, @NonNull String newPad, @NonNull final WarningListener listener) {
        try {
            if (CacheUtils.isEmpty(companyId) || CacheUtils.isEmpty(loginid) || CacheUtils.isEmpty(oldPad) || CacheUtils.isEmpty(newPad) || listener == null) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            // 定义CertRequest请求类型
            CertRequest certRequest = new CertRequest();
            // 定义参数
            CertRequest.CertRequestParams param = certRequest.new CertRequestParams();
            // 设置CertRequest最外层包装参数
            param.appId = appId;
            param.secretKey = secretKey;
            param.udid = SdkStorageUtils.getAndroidId(context, loginid);
            param.companyId = companyId;
            param.loginid = loginid;
            // The old password goes in oldPwd and the new one in passwd, the same field that login
            // and register use for the current password.
            param.oldPwd = oldPad;
            param.passwd = newPad;

            certRequest.command = "changePass";
            certRequest.data = param;

            String json = new com.google.gson.GsonBuilder().disableHtmlEscaping().create().toJson(certRequest);

            new AsyncJsonThread(context, "post", SecretKeyResponse.class)
                    .setUrl(url)
                    .setBody(json)
                    .setHandler(new SecretKeyHandler(context, listener))
                    .setHeaders(headers)
                    .start();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Sends loginid and password under the login command. Success only calls onDone, because
     * ResultHandler never reads a response body.
     */
    @Override
    public void login(@NonNull final String loginid, @NonNull String pwd, @NonNull final DoneListener listener) {
        try {
            if (CacheUtils.isEmpty(companyId) || CacheUtils.isEmpty(loginid) || CacheUtils.isEmpty(pwd) || listener == null) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            // 定义CertRequest请求类型
            CertRequest certRequest = new CertRequest();
            // 定义参数
            CertRequest.CertRequestParams param = certRequest.new CertRequestParams();
            // 设置CertRequest最外层包装参数
            param.appId = appId;
            param.secretKey = secretKey;
            param.loginid = loginid;
            param.passwd = pwd;
            param.companyId = companyId;
            param.udid = SdkStorageUtils.getAndroidId(context, loginid);
            certRequest.command = "login";
            certRequest.data = param;

            String json = new com.google.gson.GsonBuilder().disableHtmlEscaping().create().toJson(certRequest);

            new AsyncJsonThread(context, "post", EmptyResponse.class)
                    .setUrl(url)
                    .setBody(json)
                    .setHandler(new ResultHandler(context, listener))
                    .setHeaders(headers)
                    .start();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Sends getSecretKey with loginid and password. secretKey1 from the reply is passed to
     * onWarning, and this instance's secretKey is left unchanged.
     */
    @Override
    public void getSecretKey(@NonNull String loginid, @NonNull String passwd, @NonNull WarningListener listener) {
        try {
            if (CacheUtils.isEmpty(companyId) || CacheUtils.isEmpty(loginid) || CacheUtils.isEmpty(passwd) || listener == null) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            // 定义CertRequest请求类型
            CertRequest certRequest = new CertRequest();
            // 定义参数
            CertRequest.CertRequestParams param = certRequest.new CertRequestParams();
            // 设置CertRequest最外层包装参数
            param.appId = appId;
            param.secretKey = secretKey;
            param.udid = SdkStorageUtils.getAndroidId(context, loginid);
            param.companyId = companyId;
            param.loginid = loginid;
            param.passwd = passwd;
            certRequest.command = "getSecretKey";
            certRequest.data = param;

            String json = new com.google.gson.GsonBuilder().disableHtmlEscaping().create().toJson(certRequest);

            new AsyncJsonThread(context, "post", SecretKeyResponse.class)
                    .setUrl(url)
                    .setBody(json)
                    .setHandler(new SecretKeyHandler(context, listener))
                    .setHeaders(headers)
                    .start();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

    }

    /**
     * Requires only loginid. verifyUser sends no password, and the outcome is onDone or onMessage.
     */
    @Override
    public void verifyUser(@NonNull final String loginid, @NonNull final DoneListener listener) {
        try {
            if (CacheUtils.isEmpty(companyId) || CacheUtils.isEmpty(loginid) || listener == null) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            // 定义CertRequest请求类型
            CertRequest certRequest = new CertRequest();
            // 定义参数
            CertRequest.CertRequestParams param = certRequest.new CertRequestParams();
            // 设置CertRequest最外层包装参数
            param.appId = appId;
            param.secretKey = secretKey;
            param.loginid = loginid;
            param.companyId = companyId;
            param.udid = SdkStorageUtils.getAndroidId(context, loginid);
            certRequest.command = "verifyUser";
            certRequest.data = param;

            String json = new com.google.gson.GsonBuilder().disableHtmlEscaping().create().toJson(certRequest);

            new AsyncJsonThread(context, "post", EmptyResponse.class)
                    .setUrl(url)
                    .setBody(json)
                    .setHandler(new ResultHandler(context, listener))
                    .setHeaders(headers)
                    .start();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Sends the lowercase "signinfo" command. A SignListResponse is delivered to
     * SignListListener.onSignList through SignInfoHandler.
     */
    @Override
    public void getSignInfo(@NonNull final String loginid, @NonNull final SignListListener listener) {
        try {
            if (CacheUtils.isEmpty(companyId) || CacheUtils.isEmpty(loginid) || listener == null) {
                throw new Exception("parameterIsEmptyOrNull");
            }

            // 定义CertRequest请求类型
            CertRequest certRequest = new CertRequest();
            // 定义参数
            CertRequest.CertRequestParams param = certRequest.new CertRequestParams();
            // 设置CertRequest最外层包装参数
            param.appId = appId;
            param.secretKey = secretKey;
            param.loginid = loginid;
            param.udid = SdkStorageUtils.getAndroidId(context, loginid);
            param.companyId = companyId;

            certRequest.command = "signinfo";
            certRequest.data = param;

            String json = new com.google.gson.GsonBuilder().disableHtmlEscaping().create().toJson(certRequest);

            new AsyncJsonThread(context, "post", SignListResponse.class)
                    .setUrl(url)
                    .setBody(json)
                    .setHandler(new SignInfoHandler(context, listener))
                    .setHeaders(headers)
                    .start();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Sends the caller-built PostData under the same "register" command that register uses. Only
     * companyId is validated here; data, its loginid and listener are not checked before use.
     */
    @Override
    public void registerData(@NonNull PostData data, @NonNull final DoneListener listener) {
        try {
            if (CacheUtils.isEmpty(companyId)) {
                throw new Exception("parameterIsEmptyOrNull");
            }
            // 定义CertRequest请求类型
            CertRequest certRequest = new CertRequest();
            // 定义参数
            data.appId = appId;
            data.secretKey = secretKey;
            // The udid is derived from the loginid that the caller already placed in data.
            data.udid = SdkStorageUtils.getAndroidId(context, data.getLoginid());
            data.companyId = companyId;
            // 设置CertRequest最外层包装参数
            certRequest.data = data;
            certRequest.command = "register";

            String json = new com.google.gson.GsonBuilder().disableHtmlEscaping().create().toJson(certRequest);

            new AsyncJsonThread(context, "post", EmptyResponse.class)
                    .setUrl(url)
                    .setBody(json)
                    .setHandler(new ResultHandler(context, listener))
                    .setHeaders(headers)
                    .start();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Creates the map on first use when headers is null. HashMap.put replaces any earlier value
     * for the same key. If the map came from a caller and cannot be modified, put throws
     * UnsupportedOperationException.
     */
    @Keep
    public void addHeader(String key, String header) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(key, header);
    }

    /**
     * Replaces the whole map by reference; null is accepted. Requests already started keep the map
     * they were given.
     */
    @Keep
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Affects only requests built after this call, because each request copies secretKey into its
     * JSON when it is built.
     */
    @Keep
    public void updateSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    // Rethrows the caught exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Callers write "throw sneakyThrow(e)" so the compiler sees a throw statement. T is
        // inferred as RuntimeException at those call sites, and because the cast is erased, the
        // original Throwable propagates unchanged.
        throw (T) thrown;
    }

    /**
     * Runs on the Looper of the thread that created it. The Context is weak, so messages arriving
     * after it has been garbage-collected are dropped without calling the listener. The listener
     * is held strongly until the Handler itself is released.
     */
    static class CertInfoHandler extends Handler {
        private final WeakReference<Context> contextRef;
        private final AppInfoListener listener;

        CertInfoHandler(Context context, AppInfoListener listener) {
            this.contextRef = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // A null Context silently skips both the result and the message callbacks.
            Context context = this.contextRef.get();
            if (context != null) {
                // Only what values 100 and 102 are handled; any other value is ignored.
                switch (msg.what) {
                    case 100:
                        CertInfoResponse response = null;
                        try {
                            // A msg.obj of another type throws ClassCastException, which is
                            // swallowed and leaves response null. That case and a null obj both
                            // fall to the onMessage branch below.
                            response = (CertInfoResponse) msg.obj;
                        } catch (Exception ignore) {
                        }
                        if (response != null) {
                            listener.onAppInfo(response);
                        } else {
                            listener.onMessage("0X00520000");//response为null
                        }
                        break;
                    case 102:
                        // msg.obj is cast outside any try, so it must be a String or null.
                        listener.onMessage((String) msg.obj);
                        break;
                }
            }
        }
    }

    /**
     * Same dispatch as CertInfoHandler, typed for SignListResponse and
     * SignListListener.onSignList.
     */
    private static class SignInfoHandler extends Handler {
        private final WeakReference<Context> contextRef;
        private final SignListListener listener;

        SignInfoHandler(Context context, SignListListener listener) {
            this.contextRef = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            Context context = this.contextRef.get();
            if (context != null) {
                switch (msg.what) {
                    case 100:
                        SignListResponse response = null;
                        try {
                            response = (SignListResponse) msg.obj;
                        } catch (Exception ignore) {
                        }
                        if (response != null) {
                            listener.onSignList(response);
                        } else {
                            listener.onMessage("0X00520000");//response为null
                        }
                        break;
                    case 102:
                        listener.onMessage((String) msg.obj);
                        break;
                }
            }
        }
    }

    /**
     * Same dispatch as CertInfoHandler, typed for CertResponse and CertListener.onCertInfo.
     */
    private static class CertHandler extends Handler {
        private final WeakReference<Context> contextRef;
        private final CertListener listener;

        CertHandler(Context context, CertListener listener) {
            this.contextRef = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            Context context = this.contextRef.get();
            if (context != null) {
                switch (msg.what) {
                    case 100:
                        CertResponse response = null;
                        try {
                            response = (CertResponse) msg.obj;
                        } catch (Exception ignore) {
                        }
                        if (response != null) {
                            listener.onCertInfo(response);
                        } else {
                            listener.onMessage("0X00520000");//response为null
                        }
                        break;
                    case 102:
                        listener.onMessage((String) msg.obj);
                        break;
                }
            }
        }
    }

    /**
     * Used for every command whose reply is EmptyResponse. Success calls onDone and never reads
     * msg.obj.
     */
    private static class ResultHandler extends Handler {
        private final WeakReference<Context> contextRef;
        private final DoneListener listener;

        ResultHandler(Context context, DoneListener listener) {
            this.contextRef = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            Context context = this.contextRef.get();
            if (context != null) {
                switch (msg.what) {
                    case 100:
                        listener.onDone();
                        break;
                    case 102:
                        listener.onMessage((String) msg.obj);
                        break;
                }
            }
        }
    }

    /**
     * Shared by registerSecretKey, changePassword and getSecretKey. Only the secretKey1 field of
     * the response is passed on.
     */
    private static class SecretKeyHandler extends Handler {
        private final WeakReference<Context> contextRef;
        private final WarningListener listener;

        SecretKeyHandler(Context context, WarningListener listener) {
            this.contextRef = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            Context context = this.contextRef.get();
            if (context != null) {
                switch (msg.what) {
                    case 100:
                        SecretKeyResponse response = null;
                        try {
                            response = (SecretKeyResponse) msg.obj;
                        } catch (Exception ignore) {
                        }
                        if (response != null) {
                            // secretKey1 is forwarded as-is; if it is null, the listener receives
                            // null rather than the fixed message code.
                            listener.onWarning(response.secretKey1);
                        } else {
                            listener.onMessage("0X00520000");//secretKeyInfo为null
                        }
                        break;
                    case 102:
                        listener.onMessage((String) msg.obj);
                        break;
                }
            }
        }
    }

    /**
     * Same dispatch as CertInfoHandler, typed for the KeyInfoResponse that getInfo requests.
     */
    private static class InfoHandler extends Handler {
        private final WeakReference<Context> contextRef;
        private final KeyInfoListener listener;

        InfoHandler(Context context, KeyInfoListener listener) {
            this.contextRef = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            Context context = this.contextRef.get();
            if (context != null) {
                switch (msg.what) {
                    case 100:
                        KeyInfoResponse response = null;
                        try {
                            response = (KeyInfoResponse) msg.obj;
                        } catch (Exception ignore) {
                        }
                        if (response != null) {
                            listener.onKeyInfo(response);
                        } else {
                            listener.onMessage("0X00520000");//response为null
                        }
                        break;
                    case 102:
                        listener.onMessage((String) msg.obj);
                        break;
                }
            }
        }
    }
}
