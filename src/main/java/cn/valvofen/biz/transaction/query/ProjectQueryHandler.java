/*
 * Looks up the on-chain bid records for one file hash with an HTTP POST, decrypts each record and
 * passes the listener a list of ProjectResult objects. startQuery stores the hash and pin in
 * fields. Later asynchronous callbacks read those fields for logging and to unlock the CA key, so
 * calling startQuery again while a query is in flight changes what the first query uses. The
 * response is parsed into ChainEntry objects and only the first one is processed. Each of its bid
 * infos that has encrypted CA info is decrypted in two stages: the CA key decrypts the symmetric
 * secret, then AES decrypts the payload JSON. Results are gathered into one list, and the listener
 * is called after every decryptable bid info has reported, or at once when none can be decrypted.
 * encryptProjectData is a separate path that encrypts a given ProjectData and logs the output.
 */
package cn.valvofen.biz.transaction.query;

import android.support.annotation.NonNull;

import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.util.codec.CodecUtils;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.text.StringUtils;
import cn.valvofen.biz.transaction.model.BSBidInfo;
import cn.valvofen.biz.transaction.model.CAInfo;
import cn.valvofen.biz.transaction.model.ChainEntry;
import cn.valvofen.biz.transaction.model.CiphertextBody;
import cn.valvofen.biz.transaction.model.EnumAppChainStatus;
import cn.valvofen.biz.transaction.model.ProjectData;
import cn.valvofen.biz.transaction.model.ProjectResult;
import cn.valvofen.lib.security.CaCertManager;
import cn.valvofen.lib.security.core.SecurityResultHandlerAdapter;
import cn.valvofen.lib.security.model.EnumAESModel;
import cn.valvofen.lib.security.model.EnumAlgorithm;
import cn.valvofen.lib.security.model.EnumSymmetryEncryptionType;
import cn.valvofen.lib.security.model.SecurityUser;
import cn.valvofen.lib.security.model.net.EnumCertAlgorithm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 根据文件Hash查询链上项目数据
 */
public class ProjectQueryHandler {

    private ProjectQueryListener listener;
    /**
     * Holds the in-flight request; the completion callback clears it after the response has been
     * handled.
     */
    private HttpRequest request;
    /**
     * Set by startQuery and read later from asynchronous callbacks, both for log lines and as the
     * hash passed to decryptProject.
     */
    private String hash;
    /**
     * PIN placed on the SecurityUser that unlocks the CA key when the symmetric secret is
     * decrypted.
     */
    private String pin;

    public ProjectQueryHandler(ProjectQueryListener listener) {
        this.listener = listener;
    }

    /**
     * The hash and pin must be stored before the request is sent, because the response and decrypt
     * callbacks read the fields rather than these parameters.
     */
    public void startQuery(String hash, String pin) {
        this.hash = hash;
        this.pin = pin;
        requestProjectByHash(hash);
    }

    /**
     * Every result list leaves through here, and it is handed over as is.
     */
    private void notifyListener(List<ProjectResult> results) {
        listener.onQueryProjectByHashCompleted(results);
    }

    /**
     * 根据文件Hash查询项目信息
     */
    private void requestProjectByHash(String hash) {
        Logger.info(LogModule.TRANSACTION, "Start query project, hash: [%s]", hash);
        // 参数
        Map<String, Object> params = new HashMap<>();
        // The API takes an array of hashes; a one-element array is sent, and only the first
        // returned entry is used later.
        params.put("filehashes", new String[]{hash});
        // 请求
        request = new HttpRequest.HttpRequestBuilder()
                .setUrl(DomainManager.getApiUrl("/appchain/getBidInfoByHash"))
                // POST
                .setMethod(HttpMethod.HttpPost)
                // body
                .setBody(RequestBody.create(ContentType.JSON, JsonUtils.toJsonString(params)))
                // 标识
                .setApiName("queryProjectApi")
                .setAsync(true)
                .setCallback(new HttpCallback() {
                    @Override
                    public void onComplete(@NonNull HttpRequest request, @NonNull HttpResponse response) {
                        super.onComplete(request, response);
                        handleQueryResponse(response);
                        // Clearing the field after handling leaves request non-null only while a
                        // query is outstanding.
                        ProjectQueryHandler.this.request = null;
                    }
                })
                .build();
        // 发起请求
        request.send();
    }

    /**
     * 处理网络返回
     */
    private void handleQueryResponse(HttpResponse response) {
        // Stays null on any failure: transport error, nonzero error code, empty body, a missing
        // bidInfoEntrys field or a parse exception. All of these end in the failure branch below.
        List<ChainEntry> chainEntryList = null;
        String errorMsg = response.getErrorMsg();
        if (response.isSuccess() && response.getErrorCode() == 0 && StringUtils.isNotEmpty(response.getBody())) {
            try {
                JSONObject jsonObject = JSON.parseObject(response.getBody());
                if (jsonObject != null) {
                    String bidInfoEntrys = jsonObject.getString("bidInfoEntrys");
                    if (StringUtils.isNotEmpty(bidInfoEntrys)) {
                        chainEntryList = JSON.parseArray(bidInfoEntrys, ChainEntry.class);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = ""; // 异常后，错误提示不显示
            }
        }
        // Only the first ChainEntry is processed; any further entries are ignored.
        if (chainEntryList != null && chainEntryList.size() > 0) {
            ChainEntry chainEntry = chainEntryList.get(0);
            Logger.info(LogModule.TRANSACTION, "Query project success, hash: [%s], chainEntry: [%s]", hash, chainEntry);
            // 项目数据解密
            processChainEntry(chainEntry);
        } else {
            String errorMsgTmp = String.format("", StringUtils.isEmpty(errorMsg) ? "" : errorMsg);
            Logger.warn(LogModule.TRANSACTION, "Query project failed, hash: [%s], errorMsg: [%s]", hash, errorMsgTmp);
            // A failure is reported as a one-element list with a null ProjectData and success
            // false, so on this path the listener gets a non-empty list.
            List<ProjectResult> projectResultList = new ArrayList<>();
            projectResultList.add(new ProjectResult(null, false, errorMsgTmp));
            notifyListener(projectResultList);
        }
    }

    /**
     * 逐个解密链上的项目信息，全部完成后回调结果
     */
    private void processChainEntry(ChainEntry chainEntry) {
        // bidInfoList holds the entries that can be decrypted. projectResultList starts with a
        // failure result for each entry that cannot, and it later collects the decrypt results as
        // well.
        List<BSBidInfo> bidInfoList = new ArrayList<>();
        List<ProjectResult> projectResultList = new ArrayList<>();
        if (chainEntry.getBidInfos() != null && chainEntry.getBidInfos().size() > 0) {
            for (BSBidInfo bidInfo : chainEntry.getBidInfos()) {
                // An entry needs both public info and its encrypted CA info, because
                // decryptProject reads the CA id, user id and algorithm from them.
                if (bidInfo.getPublicInfo() != null && bidInfo.getPublicInfo().getEnctyptCAInfo() != null) {
                    bidInfoList.add(bidInfo);
                } else {
                    // A fixed failure message for an entry without CA info.
                    projectResultList.add(new ProjectResult(null, false,
                            "\u67e5\u8be2\u9879\u76ee\u4fe1\u606f\u5931\u8d25 [\u8bc1\u4e66\u4e0d\u5b58\u5728]"));
                }
            }
        } else {
            // An entry with no bid infos at all gets a different fixed failure message.
            projectResultList.add(new ProjectResult(null, false,
                    "\u67e5\u8be2\u9879\u76ee\u4fe1\u606f\u5931\u8d25 [Hash\u4e0d\u5b58\u5728]"));
        }
        if (bidInfoList.size() > 0) {
            // Worked case: three bid infos, one of them lacking CA info, give one failure result
            // up front and a bidSize of 2. The listener fires when the second decrypt reports,
            // with three results in the list.
            final int bidSize = bidInfoList.size();
            // A one-element array lets the anonymous callback increment a counter captured from an
            // effectively final local.
            final int[] decryptProjectCount = {0};
            for (BSBidInfo bidInfo : bidInfoList) {
                decryptProject(hash, bidInfo, new ProjectResultCallback() {
                    @Override
                    public void onResult(ProjectResult projectResult) {
                        decryptProjectCount[0]++;
                        projectResultList.add(projectResult);
                        // The listener is notified only when every decryptable entry has reported.
                        // Results are appended in callback order, not entry order.
                        if (decryptProjectCount[0] >= bidSize) {
                            notifyListener(projectResultList);
                        }
                    }
                });
            }
        } else {
            if (projectResultList.size() == 0) { // 因为上面已经有失败时每个失败项的结果，所以这里是没有成功才处理的
                projectResultList.add(new ProjectResult(null, false,
                        "\u67e5\u8be2\u9879\u76ee\u4fe1\u606f\u5931\u8d25 [Hash\u6570\u636e\u4e0d\u5b58\u5728]"));
            }
            // There is nothing to decrypt, so the listener is called immediately with the
            // collected failures.
            notifyListener(projectResultList);
        }
    }

    /**
     * 项目数据解密
     * 1、调用安全SDK解密对称密钥
     * 2、用对称密钥解密BidInfo数据
     * 3、解析密文json数据
     * 4、CA证书用户签名数据解析
     */
    private void decryptProject(String hash, final BSBidInfo bidInfo, final ProjectResultCallback callback) {
        Logger.info(LogModule.TRANSACTION, "Start decrypt project data, hash: [%s]", hash);
        // processChainEntry has already checked that publicInfo and its encrypted CA info are
        // non-null.
        CAInfo caInfo = bidInfo.getPublicInfo().getEnctyptCAInfo();
        final String symmetryKey = bidInfo.getPublicInfo().getEncryptedScret();
        final EnumSymmetryEncryptionType encType = bidInfo.getPublicInfo().getEncryptionType();
        // The CA id, the CA user id and the stored pin together select the key used to decrypt the
        // symmetric secret.
        SecurityUser user = new SecurityUser(caInfo.getCaId());
        user.setCaUserId(caInfo.getCaUserId());
        user.setPin(pin);
        // An unmapped certificate algorithm yields null, and a null one throws in the switch
        // inside toSecurityAlgorithm.
        final EnumAlgorithm algorithm = toSecurityAlgorithm(caInfo.getAlgorithm());
        // The public, unencrypted fields are filled first, so even a failed result carries the
        // platform name, record timestamp and status.
        final ProjectData projectData = new ProjectData();
        // 交易中心
        projectData.setTradingCenterName(bidInfo.getPublicInfo().getPlatformName());
        // 平台记录时间（时间戳）
        projectData.setRecordTimestamp(bidInfo.getTimestamp());
        // 冗余的文件状态字段
        projectData.setFileStatus(bidInfo.getStatus());
        /**
         * 对称密钥解密
         */
        CaCertManager.getInstance().decryptData(caInfo.getCaId(),
                algorithm, user, symmetryKey, new SecurityResultHandlerAdapter() {
            @Override
            public void onDecryptDataComplete( boolean success, String errorMsg, String plaintext) {
                super.onDecryptDataComplete(success, errorMsg, plaintext);
                boolean decryptSuccess = false;
                if (success) { // 对称密钥解密成功
                    // encType selects ECB or CBC. The secret decrypted in the first stage is the
                    // AES key input for encryptedInfo.
                    EnumAESModel model = toAesModel(encType);
                    byte[] plainBytes = CaCertManager.getInstance().
                            decryptDataWithAES(model, plaintext, bidInfo.getEncryptedInfo());
                    // A null or empty AES output counts as a failure, as does a payload that
                    // parseCiphertextBody cannot turn into an object.
                    if (plainBytes != null && plainBytes.length > 0) {
                        /**
                         * 用对称密钥解密1.项目加密信息（密文）
                         */
                        CiphertextBody ciphertextBody = parseCiphertextBody(plainBytes, bidInfo);//密文Json解析
                        if (ciphertextBody != null) {
                            // The flag records that the callback has already run, so the shared
                            // failure branch below does not report this entry a second time.
                            decryptSuccess = true;
                            fillProjectData(projectData, ciphertextBody); // 封装解密后的数据
                            ProjectResult pr = new ProjectResult(projectData, true, "");
                            Logger.info(LogModule.TRANSACTION, "Decrypt project data success, hash: [%s], projectResult: [%s]", hash, pr);
                            callback.onResult(pr);
                        } else {
                            errorMsg = "";
                        }
                    } else {
                        errorMsg = "";
                    }
                }
                // Every failure route ends here with one failure result, including a failed first
                // stage, where errorMsg is the one given by the decryptData callback.
                if (!decryptSuccess) {
                    Logger.warn(LogModule.TRANSACTION, "Decrypt project data failed, hash: [%s], errorMsg: [%s]", hash, errorMsg);
                    callback.onResult(new ProjectResult(projectData, false, errorMsg));
                }
            }
        });
    }

    /**
     * 1.项目密文对象封装
     * 2.项目加密信息（密文）解析
     * 3.项目CA证书用户签名信息（明文）解析
     */
    private void fillProjectData(ProjectData projectData, CiphertextBody ciphertextBody) {
        // 1.项目密文对象封装
        // 项目CA证书用户签名(原始)
        projectData.setUserSignatureString(ciphertextBody.getUserSignatureString());
        // 项目CA证书用户签名值
        projectData.setUserSignatureValue(ciphertextBody.getUserSignatureValue());
        // 用户签名证书身份信息
        projectData.setUserSignatureCert(ciphertextBody.getUserSignatureCert());
        // 链上时间
        projectData.setChainTimestamp(ciphertextBody.getChainTimestamp());
        // 项目名称
        projectData.setProjectName(ciphertextBody.getProjectName());
        // 2.项目加密信息（密文）解析
        projectData.setFileHash(ciphertextBody.getFileHash());
        // 用户签名理由
        projectData.setReason(ciphertextBody.getReason());
        // 3.项目CA证书用户签名信息（明文）解析
        // 用户签名时间戳
        projectData.setUserSignatureTimestamp(ciphertextBody.getUserSignatureTimestamp());
        // The user name, like the hash, signature timestamp and reason above, may come from the
        // decoded signature string rather than from the outer payload JSON.
        projectData.setUserName(ciphertextBody.getUserName());
    }

    /**
     * Decodes the AES output as UTF-8 JSON, then for known statuses overlays fields taken from the
     * decoded signature string. It returns null only when the text cannot be built, is empty or
     * does not parse; every later problem returns the body without the overlay.
     */
    private CiphertextBody parseCiphertextBody(byte[] plainBytes, BSBidInfo bidInfo) {
        // 1.项目密文对象封装
        String ciphertext = null;
        try {
            ciphertext = new String(plainBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (StringUtils.isEmpty(ciphertext)) {
            return null;
        }
        CiphertextBody ciphertextBody = JsonUtils.parseObject(ciphertext, CiphertextBody.class);
        if (ciphertextBody == null) {
            return null;
        }
        // 根据此字段确定返回值为 CancelChainRecordUserSignatureString 或 AddChainRecordUserSignatureString
        EnumAppChainStatus appChainStatus = EnumAppChainStatus.fromValue(bidInfo.getStatus());
        if (appChainStatus == null) {
            return ciphertextBody;
        }
        String userSignatureString = ciphertextBody.getUserSignatureString();
        if (!StringUtils.isNotEmpty(userSignatureString)) { // 取出的为 Base64(CancelChainRecordUserSignatureString) 或 Base64(AddChainRecordUserSignatureString)
            return ciphertextBody;
        }
        // If decoding yields nothing, the body is returned as parsed.
        byte[] signatureStringBytes = CodecUtils.decode(userSignatureString);
        if (signatureStringBytes == null || signatureStringBytes.length == 0) {
            return ciphertextBody;
        }

        try {
            String signatureString = new String(signatureStringBytes, "UTF-8");
            // 2.项目加密信息（密文）解析
            // 3.项目CA证书用户签名信息（明文）解析
            switch (appChainStatus) {
                // Replaces the hash, user name and signature timestamp with the values from the
                // signature string; the reason stays as it was in the outer JSON.
                case UPLOADED: { // 待开标
                    CiphertextBody.AddChainRecordUserSignatureString signature =
                            JsonUtils.parseObject(signatureString, CiphertextBody.AddChainRecordUserSignatureString.class);
                    if (signature != null) {
                        ciphertextBody.setFileHash(signature.getHash());
                        ciphertextBody.setUserName(signature.getUserName());
                        ciphertextBody.setUserSignatureTimestamp(signature.getUserSignitureTimestamp());
                    }
                    break;
                }
                // A revocation also carries a reason, and it replaces the outer one.
                case REVOKE: { // 撤销
                    CiphertextBody.CancelChainRecordUserSignatureString signature =
                            JsonUtils.parseObject(signatureString, CiphertextBody.CancelChainRecordUserSignatureString.class);
                    if (signature != null) {
                        ciphertextBody.setFileHash(signature.getHash());
                        ciphertextBody.setUserName(signature.getUserName());
                        ciphertextBody.setUserSignatureTimestamp(signature.getUserSignitureTimestamp());
                        ciphertextBody.setReason(signature.getReason());
                    }
                    break;
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ciphertextBody;
    }

    /**
     * ECB and CBC map directly. Any other type returns null, and a null encType throws
     * NullPointerException in the switch.
     */
    private EnumAESModel toAesModel(EnumSymmetryEncryptionType encType) {
        EnumAESModel model = null;
        switch (encType) {
            case AES_ECB:
                model = EnumAESModel.ECB;
                break;
            case AES_CBC:
                model = EnumAESModel.CBC;
                break;
        }
        return model;
    }

    /**
     * The RSA sizes map one to one and SM2_256 maps to SM2. Other values give null, and a null
     * input throws NullPointerException.
     */
    private EnumAlgorithm toSecurityAlgorithm(EnumCertAlgorithm algorithm) {
        EnumAlgorithm alg = null;
        switch (algorithm) {
            case RSA_1024:
                alg = EnumAlgorithm.RSA_1024;
                break;
            case RSA_2048:
                alg = EnumAlgorithm.RSA_2048;
                break;
            case SM2_256:
                alg = EnumAlgorithm.SM2;
                break;
        }
        return alg;
    }

    /**
     * AES密钥加密，输出base64(密文)
     * 项目数据加密
     *
     * @param caUserId    用户ID
     */
    public void encryptProjectData(String caUserId, final String pin, final ProjectData projectData) {
        // The user has no CA id, only the CA user id, and this call uses SM2.
        SecurityUser user = new SecurityUser(null);
        user.setCaUserId(caUserId);
        CaCertManager.getInstance().encData(EnumAlgorithm.SM2, user, pin, new SecurityResultHandlerAdapter() {
            @Override
            public void onEncDataComplete(boolean success, String errorMsg, String ciphertextKey) {
                super.onEncDataComplete(success, errorMsg, ciphertextKey);
                if (success) {
                    // This runs only after encData reports success. The project is serialized to
                    // JSON, encoded, AES-encrypted in ECB mode, and encoded again for the log
                    // line.
                    String planText = JsonUtils.toJsonString(projectData);
                    planText = CodecUtils.encode(planText.getBytes()); // base64原文
                    byte[] ciphertext = CaCertManager.getInstance().encDataWithAES(EnumAESModel.ECB, pin, planText);
                    String ciphertextBody = CodecUtils.encode(ciphertext);
                    Logger.info(LogModule.TRANSACTION, "Enc data success, ciphertextKey: [%s], ciphertextBody: [%s]", ciphertextKey, ciphertextBody);
                } else {
                    Logger.warn(LogModule.TRANSACTION, "Enc data failed");
                }
            }
        });
    }

}
