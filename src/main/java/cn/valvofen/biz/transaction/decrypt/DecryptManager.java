/*
 * Runs one decryption session against the trade server: it obtains a channel uuid if none is
 * given, polls /trade/getEncryptInfo, decrypts the returned entries in batches through
 * CaCertManager, and uploads the clear texts to /trade/uploadDecryptInfo. Fetching and uploading
 * repeat until the server reports status 1. In get-content mode the fetched entries go back to the
 * caller instead, and the caller starts decryption later with the list-taking decryptData. The
 * uuid, pin, mode flag, failure count and delivered flag are shared by all asynchronous steps, and
 * canContinue guards each step. The callbackExecuted flag ensures that each instance delivers at
 * most one result, whether success, failure or cancellation.
 */
package cn.valvofen.biz.transaction.decrypt;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.network.net.http.RetryCondition;
import cn.talrolor.lib.network.net.request.HttpCallback;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.util.annotation.Monitored;
import cn.talrolor.lib.util.collection.CollectionUtils;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.utils.UserSession;
import cn.valvofen.biz.transaction.channel.ChannelListener;
import cn.valvofen.biz.transaction.channel.ChannelManager;
import cn.valvofen.biz.transaction.defaults.DefaultValues;
import cn.valvofen.biz.transaction.model.DecryptInfo;
import cn.valvofen.biz.transaction.model.EncryptInfo;
import cn.valvofen.biz.transaction.model.EncryptInfoResponse;
import cn.valvofen.biz.transaction.model.GetEncryptInfoParameter;
import cn.valvofen.biz.transaction.model.UploadDecryptInfoParameter;
import cn.valvofen.lib.security.CaCertManager;
import cn.valvofen.lib.security.core.SecurityResultHandlerAdapter;
import cn.valvofen.lib.security.model.DecryptResult;
import cn.valvofen.lib.security.model.EnumAlgorithm;
import cn.valvofen.lib.security.model.EnumCertType;
import cn.valvofen.lib.security.model.SecurityUser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 解密管理类<br>分发解密数据任务入口
 *
 */
@Keep
public class DecryptManager implements ChannelListener {

    /**
     * 二维码内容
     */
    private final String qrCode;

    /**
     * 招标单位ID
     */
    private final String companyId;
    /**
     * 解密回调
     */
    private final WeakReference<DecryptCallback> weakCallback;

    /**
     * 是否是获取解密内容，如果为true，则只获取加密信息回传业务线，不解密也不上传，由业务线触发上传动作
     */
    private boolean isGetDecryptContent = false;

    /**
     * 调用回调标记
     */
    private boolean callbackExecuted = false;

    /**
     * 管道标记
     */
    private volatile boolean channelClosed = false;

    /**
     * 管道管理类
     */
    private final ChannelManager channelManager = new ChannelManager(this);

    /**
     * 请求全局id
     */
    private String uuid;

    /**
     * 获取加密信息请求实体
     */
    private HttpRequest getEncryptInfoApi;

    /**
     * 上传解密信息请求实体
     */
    private HttpRequest uploadDecryptInfoApi;

    /**
     * 解密失败计数
     */
    private int decryptFailCount = 0;

    /**
     * Set by decryptData and copied into every SecurityUser built in decryptEncryptContent; it
     * stays null when only getDecryptContent was called, because that path never reaches
     * decryption.
     */
    private String pin;

    /**
     * 延时获取加密信息
     */
    @SuppressLint("HandlerLeak")
    private Handler getEncryptInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Fired by the delayed messages from polling and from non-final uploads; it reads the
            // uuid field rather than message.obj, so the fetch uses whatever uuid the manager
            // holds when the delay ends.
            getEncryptInfo(uuid, companyId);
        }
    };


    /**
     * Only a weak reference to the callback is kept, so once the caller drops its callback,
     * canContinue returns false and no result is delivered.
     */
    public DecryptManager(String qrCode, String companyId, DecryptCallback callback) {
        this.qrCode = qrCode;
        this.companyId = companyId;
        weakCallback = new WeakReference<>(callback);
    }

    /**
     * 解密数据
     */
    public void decryptData(String uuid, String pin) {
        // Both fields are stored before dispatch because later asynchronous steps read them; an
        // empty uuid makes dispatchGetDecryptContent request a channel uuid first.
        this.uuid = uuid;
        this.pin = pin;
        dispatchGetDecryptContent(uuid);
    }

    /**
     * 解密数据
     */
    public void decryptData(String uuid, String pin, List<EncryptInfo> encryptInfos) {
        this.uuid = uuid;
        this.pin = pin;
        // Skips fetching and decrypts the given entries directly with isLastRequest true, so a
        // successful upload completes the operation instead of scheduling another poll.
        decryptEncryptContent(encryptInfos, true);
    }

    /**
     * 获取解密内容
     */
    public void getDecryptContent(String uuid) {
        // The flag must be set before dispatch, because decryptEncryptInfo and
        // onOperationCompleted read it to choose between returning entries and decrypting them; it
        // is never reset, so this instance stays in this mode.
        isGetDecryptContent = true;
        dispatchGetDecryptContent(uuid);
    }

    /**
     * 分发获取解密内容
     */
    private void dispatchGetDecryptContent(String uuid) {
        // A non-empty uuid goes straight to fetching; otherwise the channel manager is asked for
        // one, and since this instance is its listener the flow resumes in
        // onGetChannelUuidCompleted.
        if (StringUtils.isNotEmpty(uuid)) {
            this.uuid = uuid;
            getEncryptInfo(uuid, companyId);
        } else {
            channelManager.requestChannelUuid(companyId, qrCode, Integer.valueOf(4));
        }
    }

    /**
     * 校验能否继续处理，已取消、管道已关闭或回调已执行时返回false
     */
    @Monitored
    @Override
    public boolean canContinue() {
        // Part of the ChannelListener contract and also checked before each fetch, decrypt and
        // upload step; a collected callback stops the flow silently.
        DecryptCallback callback = weakCallback.get();
        if (callback == null) {
            Logger.warn(LogModule.TRANSACTION, "callback is null");
            return false;
        }

        if (callback.isCanceled() || channelClosed || callbackExecuted) {
            Logger.warn(LogModule.TRANSACTION, "User cancel or callback has been executed");

            // A cancellation or closed channel reports one failure the first time it is detected;
            // an already delivered result only logs. For example, after closeChannel the next poll
            // arrives here, delivers 解密失败 [用户取消] once, and later checks find callbackExecuted set
            // and return false quietly.
            if (!callbackExecuted && (callback.isCanceled() || channelClosed)) {
                onOperationCompleted(false, "解密失败 [用户取消]", 0, 0);
            }

            return false;
        }
        return true;
    }

    /**
     * 判断是否取消
     */
    private boolean isCanceled() {
        // Unlike canContinue, this never triggers a callback, so the security layer can poll it
        // during batch decryption; a collected callback counts as cancelled.
        DecryptCallback callback = weakCallback.get();
        if (callback == null) {
            return true;
        }
        return callback.isCanceled() || channelClosed;
    }

    /**
     * 操作完成
     */
    private void onOperationCompleted(boolean succeeded, String errorMsg, int successCount,
                                      int failCount) {
        // In get-content mode, failures still go to onGetDecryptContentCompleted with an empty
        // list and empty response, so the caller gets the kind of result it asked for; the counts
        // are dropped in that case.
        if (isGetDecryptContent) {
            onGetDecryptContentCompleted(succeeded, errorMsg, new ArrayList<EncryptInfo>(), "");
        } else {
            onDecryptDataCompleted(succeeded, errorMsg, successCount, failCount);
        }
    }

    /**
     * 解密操作完成
     */
    private void onDecryptDataCompleted(boolean succeeded, String errorMsg, int successCount,
                                        int failCount) {
        DecryptCallback callback = getCallbackWithExecutedStatus(succeeded, errorMsg);
        if (callback != null) {
            callback.onDecryptDataCompleted(succeeded, errorMsg, successCount, failCount);
        }
    }

    /**
     * 操作完成
     */
    private void onGetDecryptContentCompleted(boolean succeeded, String errorMsg,
                                              List<EncryptInfo> encryptInfos,
                                              String encryptResponse) {
        DecryptCallback callback = getCallbackWithExecutedStatus(succeeded, errorMsg);
        if (callback != null) {
            callback.onGetDecryptContentCompleted(succeeded, errorMsg, qrCode, uuid, encryptInfos, encryptResponse);
        }
    }

    /**
     * 获取回调
     */
    private DecryptCallback getCallbackWithExecutedStatus(boolean succeeded, String errorMsg) {
        // Marks the result as delivered before reading the weak reference, so even when the
        // callback has been collected the flag is set and every later completion is only logged;
        // this is what limits each instance to one report.
        if (callbackExecuted) {
            Logger.warn(LogModule.TRANSACTION,
                    "Repeated callback, success: [%s], errorMsg: [%s]", succeeded, errorMsg);
            return null;
        }
        callbackExecuted = true;
        return weakCallback.get();
    }

    /**
     * 关闭管道
     */
    public void closeChannel() {
        // Second and later calls only log. Setting channelClosed stops the flow at the next
        // canContinue check and makes isCanceled return true for running batch decryptions; the
        // channel manager is only told when a uuid is known.
        if (channelClosed) {
            Logger.warn(LogModule.TRANSACTION, "Channel has been closed, uuid: [%s]", uuid);
            return;
        }

        Logger.info(LogModule.TRANSACTION, "Close channel, uuid: [%s]", uuid);

        // 关闭管道状态
        channelClosed = true;

        // 关闭管道通知
        if (StringUtils.isNotEmpty(uuid)) {
            channelManager.closeChannel(uuid);
        }
    }

    @Override
    public void onGetChannelUuidCompleted(String channelUuid, boolean success, String errorMsg) {
        // The field is overwritten even on failure, so later logs and the failure callback carry
        // whatever the channel manager returned; success is judged by a non-empty uuid, not by the
        // success flag.
        uuid = channelUuid;

        // 结果回调
        if (StringUtils.isNotEmpty(channelUuid)) {
            getEncryptInfo(channelUuid, companyId);
        } else {
            onOperationCompleted(false, errorMsg, 0, 0);
        }
    }

    /**
     * 获取加密信息
     */
    private void getEncryptInfo(final String uuid, String bidOrgId) {
        final String userId = UserSession.getUserId();
        if (!canContinue()) {
            return;
        }

        // 获取加密信息
        String contentJson = JsonUtils.toJsonString(new GetEncryptInfoParameter(uuid, userId));
        Logger.info(LogModule.TRANSACTION, "Start get encrypt info, parameter: [%s]",
                contentJson);
        // Builds an asynchronous POST that pairs the uuid with the current user id; the request
        // object is kept in getEncryptInfoApi and replaced on each poll.
        getEncryptInfoApi = new HttpRequest.HttpRequestBuilder()
                .url(DomainManager.getApiUrl("/trade/getEncryptInfo"))
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, contentJson))
                .tag("getEncryptInfoApi")
                .retryCount(3)
                .retryCondition(new RetryCondition() {
                    @Override
                    public boolean shouldRetry(HttpResponse response) {
                        // Any response that is not an HTTP success with error code 0 is retried,
                        // up to the retry count of three, after sleeping defaultRatio seconds on
                        // the thread that evaluates the condition; with a ratio of 1.5 each wait
                        // is 1500 ms.
                        if (response.isSuccess() && response.getErrorCode() == 0L) {
                            return false;
                        }
                        float defaultRatio = DefaultValues.getDefaultRatio();
                        try {
                            TimeUnit.MILLISECONDS.sleep((long) (defaultRatio * 1000));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                })
                .async(true)
                .callback(new HttpCallback() {

                    @Override
                    public void onComplete(@NonNull HttpRequest api, @NonNull HttpResponse response) {
                        super.onComplete(api, response);
                        // Passes the uuid captured for this request rather than the field, so the
                        // logs name the uuid that was actually asked about.
                        dispatchGetEncryptInfoAction(response, uuid);
                    }
                }).build();
        getEncryptInfoApi.execute();
    }

    /**
     * 处理获取加密信息结果
     */
    private void dispatchGetEncryptInfoAction(HttpResponse response, final String uuid) {
        // The status in the response data drives polling: 0 means more entries may come, 1 means
        // this is the final round, and any other value is reported as a user cancellation. An HTTP
        // failure takes the error branch instead.
        EncryptInfoResponse parseData = parseEncryptInfoResponse(response);
        if (response.isSuccess()) {
            //成功获取加密信息
            if (parseData.getStatus() == 0) {
                //成功并且有加密数据继续解密
                if (parseData.getDecryptInfos().size() > 0) {
                    Logger.info(LogModule.TRANSACTION,
                            "Get encrypt info success, uuid: [%s], infoCount: [%s]", uuid,
                            response.getBody());
                    // false keeps polling: after a successful upload, the next fetch is scheduled
                    // instead of completing.
                    decryptEncryptInfo(parseData.getDecryptInfos(), response.getBody(), false);
                } else {
                    //成功暂无数据继续轮询
                    float defaultRatio = DefaultValues.getDefaultRatio();
                    Logger.warn(LogModule.TRANSACTION,
                            "Get encrypt info fail, continue to poll after %s seconds, uuid: [%s]",
                            defaultRatio, uuid);
                    // Delays the next fetch by defaultRatio seconds; for example, a ratio of 2.0
                    // gives 2000 ms. The handler reads the uuid field, not this message's obj.
                    Message message = new Message();
                    message.obj = uuid;
                    getEncryptInfoHandler.sendMessageDelayed(message,
                            (long) (defaultRatio * 1000));
                }
            } else if (parseData.getStatus() == 1) {
                //成功并且有加密数据，这次继续解密后不再请求加密数据，轮询结束
                if (parseData.getDecryptInfos().size() > 0) {
                    Logger.info(LogModule.TRANSACTION,
                            "Get encrypt info success, stop polling, uuid: [%s], infoCount: [%s]",
                            uuid, response.getBody());
                    // true marks the final round, so a successful upload completes the operation
                    // rather than scheduling another fetch.
                    decryptEncryptInfo(parseData.getDecryptInfos(), response.getBody(), true);
                } else {
                    //成功,轮询结束
                    Logger.info(LogModule.TRANSACTION,
                            "Get encrypt info success, end, uuid: [%s], infoCount: [%s]", uuid,
                            parseData);
                    // Reported as a failure, with decryptFailCount carried over from earlier
                    // rounds, because the final round brought no entries.
                    onOperationCompleted(false, "没有需要解密的文件，请确认当前手机是否对该项目文件做过加密操作",
                            0, decryptFailCount);
                }
            } else {
                //用户取消，停止轮询
                onOperationCompleted(false, "用户取消", 0, 0);
            }
        } else {
            // 解析错误信息
            String errorMsg = response.getErrorMsg();
            // Two specific server error codes get fixed messages; any other failure keeps the
            // server's message, and an empty one becomes 未知错误 before the 获取加密信息失败 prefix is added.
            if (response.getErrorCode() == 4329327035380L) {
                errorMsg = "没有找到加密信息";
            }

            if (response.getErrorCode() == 4329327035394L) {
                errorMsg = "调用交易中心失败";
            }
            String message = errorMsg;
            errorMsg = String.format("获取加密信息失败 [%s]",
                    StringUtils.isEmpty(message) ? "未知错误" : message);
            Logger.warn(LogModule.TRANSACTION, "Get encrypt info failed, uuid: [%s], errorMsg: " +
                    "[%s]", uuid, errorMsg);

            // 失败
            onOperationCompleted(false, errorMsg, 0, 0);
        }
    }


    /**
     * 解析获取加密信息.
     */
    private EncryptInfoResponse parseEncryptInfoResponse(HttpResponse response) {
        // Returns the default EncryptInfoResponse when the response failed, the body is empty,
        // data is missing or parsing throws. The status is read from data first, and the whole
        // object replaces it only when a decryptInfos array is present.
        EncryptInfoResponse parseData = new EncryptInfoResponse();
        try {
            if (response.isSuccess() && StringUtils.isNotEmpty(response.getBody())) {
                JSONObject parseObject = JSON.parseObject(response.getBody());
                if (parseObject != null) {
                    JSONObject data = parseObject.getJSONObject("data");
                    if (data != null) {
                        JSONArray decryptInfos = data.getJSONArray("decryptInfos");
                        parseData.setStatus(data.getInteger("status"));
                        if (decryptInfos != null) {
                            parseData = JsonUtils.parseObject(data.toString(),
                                    EncryptInfoResponse.class);
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parseData;
    }


    /**
     * 解密信息.
     */
    private void decryptEncryptInfo(List<EncryptInfo> encryptInfos, String encryptResponse,
                                    boolean isLastRequest) {
        // Checked again because the fetch response arrives asynchronously, and the user may have
        // cancelled while the request was in flight.
        if (!canContinue()) {
            return;
        }
        //业务线只需要获取解密内容，加密信息回传业务线,由业务线自己触发上传解密信息
        if (isGetDecryptContent) {
            onGetDecryptContentCompleted(true, "", encryptInfos, encryptResponse);
        } else {
            decryptEncryptContent(encryptInfos, isLastRequest);
        }
    }


    /**
     * 解密加密信息.
     */
    private void decryptEncryptContent(List<EncryptInfo> encryptInfos, final boolean isLastRequest) {
        // Entries are grouped by caUserId, each group is handed to CollectionUtils.split with
        // defaultPiece, and every returned list becomes one batchDecryptData call. Results are
        // uploaded as each call finishes.
        Logger.info(LogModule.TRANSACTION,
                "Start decrypt encrypt info, uuid: [%s], infoCount: [%s], isLast: [%s]", uuid,
                encryptInfos.size(), isLastRequest);
        final List<DecryptInfo> allDecryptInfos = new ArrayList<>();
        Map<String, List<EncryptInfo>> encryptInfoGroups = new HashMap<>();
        // A HashMap keyed by caUserId, so batches follow the map's iteration order rather than the
        // input order, and entries for one user never share a batch with another user's entries.
        for (EncryptInfo encryptInfo : encryptInfos) {
            List<EncryptInfo> encryptInfoList = encryptInfoGroups.get(encryptInfo.getCaUserId());
            if (encryptInfoList == null) {
                encryptInfoList = new ArrayList<>();
                encryptInfoGroups.put(encryptInfo.getCaUserId(), encryptInfoList);
            }
            encryptInfoList.add(encryptInfo);
        }

        // 按用户分组
        Logger.info(LogModule.TRANSACTION,
                "Grouped by caUserId, uuid: [%s], caUserId: [%s], groupCount: [%s]", uuid,
                encryptInfoGroups.keySet(), encryptInfoGroups.size());

        // Passed as the paging size to CollectionUtils.split, so one user's entries may span
        // several decrypt batches.
        int defaultPiece = DefaultValues.getDefaultTimeout();

        // 按分页大小分组
        List<List<EncryptInfo>> encryptInfoPagingGroups = new ArrayList<>();
        for (List<EncryptInfo> encryptInfoList : encryptInfoGroups.values()) {
            encryptInfoPagingGroups.addAll(CollectionUtils.split(encryptInfoList, defaultPiece));
        }

        Logger.info(LogModule.TRANSACTION, "Grouped by data, uuid: [%s], groupCount: [%s]", uuid,
                encryptInfoPagingGroups.size());

        // 批量解密
        final BatchState state = new BatchState();
        // Fixed before any batch starts; the handler whose completion brings completedGroupNum up
        // to this value performs the final upload. With an empty input list no batch starts, and
        // nothing is uploaded or reported from here.
        final int pagingGroupNum = encryptInfoPagingGroups.size();

        // A one-element array lets the anonymous handlers increment a shared counter. For example,
        // with three paging groups the first two finished batches upload their own results in
        // notify mode, and the third uploads everything collected with isNotify false.
        final int[] completedGroupNum = {0};
        // 按用户分批解密
        for (final List<EncryptInfo> encryptInfoList : encryptInfoPagingGroups) {
            // 加密密文
            List<String> ciphertexts = new ArrayList<>();

            // Decryption parameters come from the first entry of the group only; the other entries
            // share its caUserId, but their caId, algorithm and public key are not consulted.
            String caId = encryptInfoList.get(0).getCaId();

            // 根据分组首条加密信息设置解密参数
            EnumAlgorithm enumAlgorithm = getEnumAlgorithm(encryptInfoList.get(0));
            // 安全用户
            final SecurityUser securityUser = new SecurityUser(caId);
            securityUser.setCaUserId(encryptInfoList.get(0).getCaUserId());
            securityUser.setPin(pin);
            // Only SM2 sets an explicit certificate type; the RSA algorithms leave the
            // SecurityUser's default.
            if (enumAlgorithm == EnumAlgorithm.SM2) {
                securityUser.setCertType(EnumCertType.SM2_ENCRYPTION);
            }

            securityUser.setPublicKey(encryptInfoList.get(0).getPubKey());

            for (EncryptInfo encryptInfo : encryptInfoList) {
                // Ciphertexts keep the group order; each result is turned back into a DecryptInfo
                // from its own ciphertext, not by position.
                ciphertexts.add(encryptInfo.getEncryptedSecret());
            }


            // 返回的解密数据结果
            CaCertManager.getInstance().batchDecryptData(caId, enumAlgorithm, securityUser,
                    ciphertexts, new SecurityResultHandlerAdapter() {
                        @Override
                        public boolean isCanceled() {
                            // Lets the security layer stop a batch when the user cancels or the
                            // channel closes, without triggering a completion callback.
                            return DecryptManager.this.isCanceled();
                        }

                        @Override
                        public void onBatchDecryptDatasComplete(boolean succeeded,
                                                                String errorMsg,
                                                                List<DecryptResult> results) {
                            super.onBatchDecryptDatasComplete(succeeded, errorMsg, results);
                            // Counted before anything else, so a failed batch still moves the flow
                            // toward the final upload.
                            completedGroupNum[0]++;

                            // One failed batch marks the whole run as failed and records its
                            // message in state; the final branch uploads in both cases and differs
                            // only in what it logs.
                            if (!succeeded) {
                                state.succeeded = false;
                                state.errorMsg = errorMsg;
                            }

                            // 解密失败计数增加
                            for (DecryptResult result : results) {
                                // An empty clear text counts as a failure; decryptFailCount is
                                // never reset, so it accumulates across polling rounds and is
                                // reported in the final callback.
                                if (StringUtils.isEmpty(result.getClearText())) {
                                    decryptFailCount++;
                                }
                            }

                            List<DecryptInfo> decryptInfos = new ArrayList<>();
                            for (DecryptResult result : results) {
                                decryptInfos.add(new DecryptInfo(result.getCiphertext(),
                                        result.getClearText(), result.getErrorMsg()));
                            }

                            // Gathers every batch's results, so the final upload sends all of
                            // them, including those already sent by earlier notify uploads.
                            allDecryptInfos.addAll(decryptInfos);

                            if (completedGroupNum[0] >= pagingGroupNum) {
                                // 所有批次都完成
                                if (state.succeeded) {
                                    // 操作完成
                                    Logger.info(LogModule.TRANSACTION,
                                            "Decrypt encrypt info success, uuid: [%s], " +
                                                    "totalDecryptInfoCount: [%s]",
                                            uuid, allDecryptInfos.size());
                                    // 上传解密数据
                                    uploadDecryptInfo(uuid, allDecryptInfos, false,
                                            isLastRequest);
                                } else {
                                    Logger.warn(LogModule.TRANSACTION,
                                            "Decrypt encrypt info fail, uuid: [%s], " +
                                                    "totalDecryptInfoCount: [%s], errorMsg: [%s]",
                                            uuid, allDecryptInfos.size(), errorMsg);
                                    uploadDecryptInfo(uuid, allDecryptInfos, false,
                                            isLastRequest);
                                }
                            } else {
                                // 还有剩余分组，只进行上传操作
                                Logger.info(LogModule.TRANSACTION,
                                        "Upload decrypt info by group, uuid: [%s], " +
                                                "singleDecryptInfoCount: [%s]",
                                        uuid, decryptInfos.size());
                                // 上传解密数据
                                uploadDecryptInfo(uuid, decryptInfos, true,
                                        isLastRequest);
                            }
                        }
                    });
        }
    }

    /**
     * EncryptInfo 获取算法实体
     *
     * @return EnumAlgorithm 算法实体
     */
    private EnumAlgorithm getEnumAlgorithm(EncryptInfo encryptInfo) {
        // Only the two RSA sizes map explicitly; every other algorithm value falls back to SM2.
        EnumAlgorithm enumAlgorithm;
        switch (encryptInfo.getAlgorithm()) {
            // RSA 1024算法
            case RSA_1024:
                enumAlgorithm = EnumAlgorithm.RSA_1024;
                break;
            // RSA 2048算法
            case RSA_2048:
                enumAlgorithm = EnumAlgorithm.RSA_2048;
                break;
            // 其他按 SM2 国密算法处理
            default:
                enumAlgorithm = EnumAlgorithm.SM2;
        }
        return enumAlgorithm;
    }

    /**
     * 上传解密信息
     */
    private void uploadDecryptInfo(final String uuid, List<DecryptInfo> decryptInfos,
                                   final boolean isNotify, final boolean isLast) {
        final String userId = UserSession.getUserId();
        // Without a user id a final upload fails the operation; the cancel path reports through
        // canContinue instead.
        if (!canContinue()) {
            return;
        }
        if (StringUtils2.isEmpty(userId)) {
            if (!isNotify) {
                onOperationCompleted(false, "上传解密信息失败 [用户ID为空]", 0, 0);
            }
            return;
        }

        // 上传解密信息
        String contentJson = JsonUtils.toJsonString(new UploadDecryptInfoParameter(uuid,
                decryptInfos, userId));
        Logger.info(LogModule.TRANSACTION,
                "Start upload encrypt info, uuid: [%s], infoCount: [%s], isNotify: [%s]",
                uuid, decryptInfos.size(), isNotify);
        uploadDecryptInfoApi = new HttpRequest.HttpRequestBuilder()
                .url(DomainManager.getApiUrl("/trade/uploadDecryptInfo"))
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, contentJson))
                .tag("uploadDecryptInfoApi")
                .retryCount(3)
                .retryCondition(new RetryCondition() {
                    @Override
                    public boolean shouldRetry(HttpResponse response) {
                        // Unlike fetching, retries here happen without any delay, up to three
                        // times, for any non-success response or non-zero error code.
                        if (response.isSuccess() && response.getErrorCode() == 0L) {
                            return false;
                        }
                        return true;
                    }
                })
                .async(true)
                .callback(new HttpCallback() {
                    @Override
                    public void onComplete(@NonNull HttpRequest api, @NonNull HttpResponse response) {
                        super.onComplete(api, response);
                        // Notify uploads ignore the response; only a non-notify upload decides
                        // whether to finish, poll again or fail.
                        if (!isNotify) {
                            // 结果回调
                            if (response.isSuccess() && response.getErrorCode() == 0L) {
                                //成功,轮询结束
                                Logger.info(LogModule.TRANSACTION,
                                        "Upload encrypt info success, stop polling, response: " +
                                                "[%s]",
                                        response.getBody());

                                if (isLast) {
                                    // On the final round, success reports a success count of 0
                                    // together with the failure count accumulated across all
                                    // rounds.
                                    onOperationCompleted(true, "", 0, decryptFailCount);
                                } else {
                                    //成功,延时获取下一批加密信息
                                    float defaultRatio = DefaultValues.getDefaultRatio();
                                    Logger.info(LogModule.TRANSACTION,
                                            "Upload encrypt info success, start the next " +
                                                    "encrypt, uuid: [%s]",
                                            uuid);
                                    // After a non-final round, the next fetch goes through the
                                    // handler, which restarts the cycle with the uuid field; with
                                    // a ratio of 0.5 the wait is 500 ms.
                                    Message message = new Message();
                                    message.obj = uuid;
                                    getEncryptInfoHandler.sendMessageDelayed(message,
                                            (long) (defaultRatio * 1000));
                                }
                            } else {
                                // 解析错误信息
                                String errorMsg = response.getErrorMsg();
                                // Only one of the two codes mapped during fetching is mapped here;
                                // any other message is wrapped with the 上传解密信息失败 prefix, and an
                                // empty one becomes 未知错误.
                                if (response.getErrorCode() == 4329327035394L) {
                                    errorMsg = "调用交易中心失败";
                                }
                                String message = errorMsg;
                                errorMsg = String.format("上传解密信息失败 [%s]",
                                        StringUtils.isEmpty(message) ? "未知错误" : message);
                                Logger.warn(LogModule.TRANSACTION,
                                        "Upload encrypt info fail, uuid: [%s]",
                                        uuid);
                                // 失败
                                onOperationCompleted(false, errorMsg, 0, 0);
                            }
                        } else {
                            // 通知模式忽略上报结果
                            Logger.info(LogModule.TRANSACTION, "通知模式，不管上报结果，只告知服务器, " +
                                    "uuid: [%s]", uuid);
                        }
                    }
                })
                .build();
        uploadDecryptInfoApi.execute();
    }

    /**
     * 批量解密状态.
     *
     */
    private static class BatchState {
        /**
         * 是否成功.
         */
        private boolean succeeded = true;

        /**
         * 错误信息.
         */
        private String errorMsg;
    }
}
