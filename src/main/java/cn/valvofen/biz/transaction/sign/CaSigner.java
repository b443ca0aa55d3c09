/*
 * Signs a server-supplied file digest on the device through CaCertManager, posts the signature to
 * /trade/uploadSignResult, and reports back through the SignContext it was given. startSign maps
 * the server's algorithm to an algorithm and certificate type. The security callback then hands
 * the signature, or the error, to uploadResult. A successful upload is read by its data.status,
 * which either asks the context for the next sign info round or finishes the flow. A failed
 * signature is only reported to the server, while the context is told of the failure directly.
 */
package cn.valvofen.biz.transaction.sign;

import android.support.annotation.NonNull;

import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.network.net.http.RetryCondition;
import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.utils.UserSession;
import cn.valvofen.biz.transaction.model.BSSignInfo;
import cn.valvofen.biz.transaction.model.SignInfoResponse;
import cn.valvofen.biz.transaction.model.SignResultParameter;
import cn.valvofen.lib.security.CaCertManager;
import cn.valvofen.lib.security.core.SecurityResultHandlerAdapter;
import cn.valvofen.lib.security.model.EnumAlgorithm;
import cn.valvofen.lib.security.model.EnumCertType;
import cn.valvofen.lib.security.model.SecurityUser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * CA签名策略实现
 * <p>
 * 端侧通过安全组件完成签名后，将签名结果上报服务器
 */
public class CaSigner implements SignStrategy {
    /**
     * Gets the final result through onSignFinished and the next round through requestSignInfo; its
     * canContinue gates each upload.
     */
    private final SignContext context;
    /**
     * Passed unchanged to CaCertManager.signature for each digest this signer signs.
     */
    private final boolean signAttached;
    /**
     * Holds the most recent upload request; each uploadResult call replaces it.
     */
    private HttpRequest uploadRequest;

    public CaSigner(SignContext context, boolean signAttached) {
        this.context = context;
        this.signAttached = signAttached;
    }

    /**
     * Runs once per digest round: SignFlow reuses one cached signer and calls this again for each
     * new SignInfoResponse, so nothing from an earlier round is kept here.
     */
    @Override
    public void startSign(String pin, final String uuid, final SignInfoResponse response) {
        BSSignInfo bsSignInfo = response.getBsSignInfo();
        SecurityUser securityUser = new SecurityUser(bsSignInfo.getCaId());
        securityUser.setCaUserId(bsSignInfo.getCaUserId());
        securityUser.setPin(pin);
        securityUser.setPublicKey(bsSignInfo.getPubKey());
        // RSA_1024 and RSA_2048 keep their key size and use the RSA signature certificate; any
        // other non-null algorithm value is signed as SM2.
        EnumAlgorithm enumAlgorithm;
        switch (bsSignInfo.getAlgorithm()) {
            case RSA_1024:
                enumAlgorithm = EnumAlgorithm.RSA_1024;
                securityUser.setCertType(EnumCertType.RSA_SIGNATURE);
                break;
            case RSA_2048:
                enumAlgorithm = EnumAlgorithm.RSA_2048;
                securityUser.setCertType(EnumCertType.RSA_SIGNATURE);
                break;
            default:
                enumAlgorithm = EnumAlgorithm.SM2;
                securityUser.setCertType(EnumCertType.SM2_SIGNATURE);
                break;
        }
        // The same digest that is signed here is later sent as messageContent alongside the
        // signature.
        CaCertManager.getInstance().signature(enumAlgorithm, securityUser, response.getFileDigest(), signAttached,
                new SecurityResultHandlerAdapter() {
                    @Override
                    public void onSignatureComplete(boolean success, String errorMsg, String messageSignature) {
                        super.onSignatureComplete(success, errorMsg, messageSignature);
                        // On success reportOnly is false, so the upload response decides whether
                        // the flow goes on or ends.
                        if (success) {
                            uploadResult(uuid, response.getFileDigest(), messageSignature, errorMsg, false);
                        } else {
                            // The failure is posted with a null signature before onSignFinished
                            // runs: with SignFlow as the context, onSignFinished marks the result
                            // as delivered, after which canContinue returns false and this report
                            // would not be sent.
                            uploadResult(uuid, response.getFileDigest(), null, errorMsg, true);
                            context.onSignFinished(false, errorMsg);
                        }
                    }
                });
    }

    /**
     * 上报签名结果
     *
     * @param uuid           通道uuid
     * @param messageContent 原文（文件摘要）
     * @param signature      签名之后的内容
     * @param signMsg        签名出现异常时的错误信息
     * @param reportOnly     true 仅通知服务器，不处理上报结果；false 处理上报结果
     */
    private void uploadResult(String uuid, String messageContent, String signature, String signMsg, boolean reportOnly) {
        String userId = UserSession.getUserId();
        // Nothing is sent if the flow was canceled, closed or already called back, or if there is
        // no user id. canContinue may itself deliver the cancel result; a missing user id fails
        // the flow unless the outcome was already reported.
        if (!context.canContinue()) {
            return;
        }
        if (StringUtils2.isEmpty(userId)) {
            if (!reportOnly) {
                context.onSignFinished(false, "上传签名结果失败 [用户ID为空]");
            }
            return;
        }
        // The body carries the user id, uuid, digest, signature (null on failure) and the security
        // error text; logs read the last two back through getFileDigest and
        // getEncryptedFileDigest.
        SignResultParameter parameter = new SignResultParameter(userId, uuid, messageContent, signature, signMsg);
        final String jsonParam = JsonUtils.toJsonString(parameter);
        Logger.info(LogModule.TRANSACTION,
                "Start upload sign result, uuid: [%s], fileDigest: [%s], signData: [%s], allJson: [%s]",
                uuid, messageContent, signature, jsonParam);
        // Any response that fails or carries a nonzero code is retried up to the count set here,
        // so handleUploadResult sees only the last response.
        uploadRequest = new HttpRequest.HttpRequestBuilder().url(DomainManager.getApiUrl("/trade/uploadSignResult"))
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, jsonParam))
                .apiName("uploadSignResultApi")
                .retryCount(3)
                .retryCondition(new RetryCondition() {
                    @Override
                    public boolean shouldRetry(HttpResponse httpResponse) {
                        // 请求失败或返回码不为0时重试
                        return !httpResponse.isSuccess() || httpResponse.getCode() != 0;
                    }
                })
                .callbackOnMainThread(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onComplete(@NonNull HttpRequest httpRequest, @NonNull HttpResponse httpResponse) {
                        super.onComplete(httpRequest, httpResponse);
                        // In report-only mode the response is logged and dropped, since the
                        // signature callback reports the failure to the context itself.
                        if (!reportOnly) {
                            handleUploadResult(httpResponse, parameter);
                        } else {
                            Logger.info(LogModule.TRANSACTION, "通知模式，不管上报结果，只告知服务器, uuid: [%s]", uuid);
                        }
                    }
                })
                .build();
        uploadRequest.execute();
    }

    /**
     * 处理上报结果：status 为 0 时继续获取签名信息，为 1 时签名完成，其余视为失败
     */
    private void handleUploadResult(HttpResponse httpResponse, SignResultParameter parameter) {
        // Only transport success is checked here, not the response code; data.status alone picks
        // the next step.
        if (httpResponse.isSuccess()) {
            int postStatus = this.parseUploadStatus(httpResponse);
            // Status 0 sends another sign info request for the same uuid, which can lead back to
            // startSign with a new digest.
            if (postStatus == 0) {
                Logger.info(LogModule.TRANSACTION, "Upload sign result success, start the next signature, "
                                + "uuid: [%s], fileDigest: [%s], signData: [%s]",
                        parameter.getUuid(), parameter.getFileDigest(), parameter.getEncryptedFileDigest());
                // 继续获取签名信息
                context.requestSignInfo(parameter.getUuid());

            } else if (postStatus == 1) {
                Logger.info(LogModule.TRANSACTION, "Upload sign result success, stop polling, "
                                + "uuid: [%s], fileDigest: [%s], signData: [%s]",
                        parameter.getUuid(), parameter.getFileDigest(), parameter.getEncryptedFileDigest());
                context.onSignFinished(true, null);

            } else {
                // Any other status fails, including -1; for example a body whose data object lacks
                // status gives -1 and ends here.
                reportUploadFailure(httpResponse, parameter);
            }
        } else {
            reportUploadFailure(httpResponse, parameter);
        }
    }

    // 上报结果失败处理
    private void reportUploadFailure(HttpResponse httpResponse, SignResultParameter parameter) {
        // The server's error text goes into the fixed upload failure prefix, with the
        // unknown-error text used when it is empty.
        String errorMsg = httpResponse.getErrorMsg();
        String msg = String.format("上传签名结果失败 [%s]",
                StringUtils.isEmpty(errorMsg) ? "未知错误" : errorMsg);
        Logger.warn(LogModule.TRANSACTION, "Start upload sign result, uuid: [%s], fileDigest: [%s],"
                        + " signData: [%s], errorMsg: [%s]",
                parameter.getUuid(), parameter.getFileDigest(), parameter.getEncryptedFileDigest(), msg);
        // This ends the flow; SignFlow drops any result after the first.
        context.onSignFinished(false, msg);
    }

    // 解析返回的 data.status，无法解析时返回 -1
    private int parseUploadStatus(HttpResponse httpResponse) {
        Integer postStatus = null;
        try {
            // The raw body is parsed; any exception, such as from a malformed body, is caught and
            // leaves the status null.
            JSONObject jsonObject = JSON.parseObject(httpResponse.rawBody);
            if (jsonObject != null) {
                JSONObject dataObject = jsonObject.getJSONObject("data");
                if (dataObject != null) {
                    postStatus = dataObject.getInteger("status");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing body, data object or status all map to -1.
        return postStatus == null ? -1 : postStatus;
    }

    /**
     * SignFlow.finishSign reaches this when the caller signals the end; the CA flow advances
     * through upload responses instead.
     */
    @Override
    public void finishSign() {
        // CA签名无需额外处理
    }

}
