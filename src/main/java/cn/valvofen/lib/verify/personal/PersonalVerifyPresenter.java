/*
 * Runs one personal or face verification flow for a host screen held by a weak reference, and
 * reports the result back through that host. Each flow first posts a request for a business serial
 * number, then asks for camera permission, then hands the business id to the shared verifier's ID
 * or face SDK call. It then polls a result endpoint until the server gives a final answer. All
 * three HTTP requests use this presenter as their listener, and onResponse tells them apart by
 * matching against the request fields, so each field must be set before its request executes. If
 * the host has been collected or reports cancel, the flow stops and reports failure.
 */
package cn.valvofen.lib.verify.personal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.network.net.request.RequestListener;
import cn.talrolor.lib.network.net.http.ContentType;
import cn.talrolor.lib.network.net.http.HttpMethod;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.RequestBody;
import cn.talrolor.lib.network.net.http.ResponseStatus;
import cn.talrolor.lib.network.net.http.RetryCondition;
import cn.talrolor.lib.permission.PermissionCallbackAdapter;
import cn.talrolor.lib.permission.PermissionRequester;
import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.utils.EnvConfigLoader;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.text.StringUtils;
import cn.valvofen.lib.verify.personal.api.IdVerifyCallback;
import cn.valvofen.lib.verify.personal.api.VerifierHolder;
import cn.valvofen.lib.verify.personal.api.VerifyCallback;
import cn.valvofen.lib.verify.personal.api.VerifyHost;
import cn.valvofen.lib.verify.personal.input.InputIdCardActivity;
import cn.valvofen.lib.verify.personal.model.VerifyType;
import cn.valvofen.lib.verify.personal.model.net.BusinessType;
import cn.valvofen.lib.verify.personal.model.net.BusinessUser;
import cn.valvofen.lib.verify.personal.model.net.CheckUserAuthenticationStatusResponse;
import cn.valvofen.lib.verify.personal.model.net.FaceVerifyStatus;
import cn.valvofen.lib.verify.personal.model.net.PersonalAuthStatus;
import cn.valvofen.lib.verify.personal.model.net.YesNo;
import cn.valvofen.lib.verify.personal.util.RetryInterval;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 个人认证预处理器
 */
public class PersonalVerifyPresenter implements RequestListener {
    /**
     * 认证类型
     */
    private final VerifyType verifyType;
    /**
     * 界面约定
     */
    private final WeakReference<VerifyHost> viewRef;
    /**
     * 获取业务流水号请求
     */
    private HttpRequest businessIdRequest;
    /**
     * 查询人脸认证结果请求
     */
    private HttpRequest queryFaceRequest;
    /**
     * 查询个人认证结果请求
     */
    private HttpRequest queryPersonalRequest;
    /**
     * Name and ID number saved by startFaceVerify. In INPUT_FACE mode they replace the user
     * returned by the business-id response.
     */
    private String userName;
    private String idCardNum;

    public PersonalVerifyPresenter(VerifyType verifyType, VerifyHost view) {
        this.verifyType = verifyType;
        this.viewRef = new WeakReference<>(view);
    }

    /**
     * A collected host counts as canceled, so pending responses stop the flow instead of driving a
     * screen that no longer exists.
     */
    private boolean isCanceled() {
        VerifyHost host = viewRef.get();
        if (host != null) {
            return host.isVerifyCanceled();
        }
        return true;
    }

    private FragmentActivity getHostActivity() {

        VerifyHost host = viewRef.get();
        if (host != null) {
            return host.getActivity();
        }

        return null;
    }

    /**
     * Single exit point for every outcome. It does nothing when the host is gone, because then
     * there is nobody to notify. withInput=true opens the manual ID entry screen instead of
     * reporting, and otherwise the verify type picks which host callback receives the result.
     */
    private void finishVerify(boolean withInput, boolean success, String errorMsg) {
        VerifyHost host = viewRef.get();
        if (host != null) {
            if (withInput) {
                // 如果[需要用户输入身份证号]，则跳转到InputIdCardActivity
                Context context = ActivityStack.getInstance().bottomActivity();
                if (context == null) {
                    context = AppContextHolder.getContext();
                }
                Intent intent = new Intent(context, InputIdCardActivity.class);
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // context that is not an Activity, such as the application-context fallback.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // The callback is handed over before startActivity, so the host can be reached as
                // soon as the input screen starts.
                InputIdCardActivity.setCallback(host);
                context.startActivity(intent);
            } else {
                switch (verifyType) {
                    case ID:
                        host.onPersonalVerifyComplete(withInput, success, errorMsg);
                        break;
                    case FACE:
                    case INPUT_FACE:
                        // 这里不区分成功还是失败，直接透传给H5
                        host.onFaceVerifyComplete(verifyType, success, errorMsg);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 申请businessId
     *
     * @param businessType 业务类型
     */
    private void requestBusinessId(BusinessType businessType, YesNo manual) {
        Logger.info(LogModule.VERIFY_PERSONAL, "Start get businessId");
        Map<String, Object> map = new HashMap<>();
        map.put("type", manual.getValue());
        map.put("businessType", businessType.getValue());
        String toJson = JsonUtils.toJsonString(map);
        businessIdRequest = new HttpRequest.HttpRequestBuilder()
                .url(VerifierHolder.getVerifier().getConfiguration().getGetBusinessIdUrl())
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, toJson))
                .name("getBusinessIdApi").listener(this).build();
        businessIdRequest.execute();
    }

    /**
     * 处理获取businessId的返回结果
     *
     * @param request  请求
     * @param response 响应
     */
    private void handleBusinessIdResponse(HttpRequest request, HttpResponse response) {
        if (isCanceled()) {
            Logger.warn(LogModule.VERIFY_PERSONAL, "Cancel get businessId");
            finishVerify(false, false, "认证失败 [用户取消]");
            return;
        }
        String businessId = null;
        BusinessUser businessUser = null;
        if (response.status == ResponseStatus.Success &&
                StringUtils.isNotEmpty(response.body)) {
            try {
                JSONObject jsonBody = JSON.parseObject(response.body);
                if (jsonBody != null) {
                    businessId = jsonBody.getString("businessId");
                    businessUser = jsonBody.getObject("user", BusinessUser.class);
                }
            } catch (Exception e) {
                Logger.error(LogModule.VERIFY_PERSONAL, e, "Get businessId, parse json failed");
            }
        }

        if (StringUtils.isNotEmpty(businessId)) {
            Logger.info(LogModule.VERIFY_PERSONAL, "Get businessId success businessId: [%s]",
                    businessId);
            BusinessUser confirmedBusinessUser = businessUser;
            // INPUT_FACE ignores the server's user and builds one from the stored input. FACE uses
            // the server's "user" object, which may be null; startVerify rejects a null or invalid
            // user later.
            if (verifyType == VerifyType.INPUT_FACE) {
                // 这里用用户输入的姓名和身份证号码替换接口返回
                confirmedBusinessUser = new BusinessUser(userName, idCardNum);
            }
            startVerify(businessId, confirmedBusinessUser);
        } else {
            // The failure reason falls back to "未知错误" when the response carries no message, giving
            // for example "认证失败，获取业务流水号失败 [未知错误]".
            String reason = StringUtils.isNotEmpty(response.getErrorMsg()) ?
                    response.getErrorMsg() : "未知错误";
            String errorMsg = String.format("认证失败，获取业务流水号失败 [%s]", reason);
            Logger.warn(LogModule.VERIFY_PERSONAL, "Get businessId failed, errorMsg: [%s]",
                    errorMsg);
            finishVerify(false, false, errorMsg);
        }
    }

    /**
     * 开始认证
     */
    private void startVerify(String businessId, BusinessUser businessUser) {
        requestCameraPermission(businessId, new VerifyCallback() {
            @Override
            public void onResult(boolean granted, String errorMsg) {
                if (granted) {
                    FragmentActivity activity = getHostActivity();
                    // The host activity is fetched again here because the host may have been
                    // collected while the permission dialog was showing.
                    if (activity != null) {
                        switch (verifyType) {
                            case ID:
                                runIdVerify(activity, businessId);
                                break;
                            case FACE:
                            case INPUT_FACE:
                                if (businessUser != null && businessUser.isValid()) {
                                    runFaceVerify(activity, businessId,
                                            businessUser.getName(), businessUser.getIdCardNum());
                                } else {
                                    finishVerify(false, false, "认证失败 [用户信息为空]");
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        finishVerify(false, false, String.format("认证失败 [Activity为空]", errorMsg));
                    }
                } else {
                    finishVerify(false, false, String.format("认证失败 [%s]", errorMsg));
                }
            }
        });
    }

    /**
     * 申请相机权限
     */
    private void requestCameraPermission(final String businessId, final VerifyCallback callback) {
        Logger.info(LogModule.VERIFY_PERSONAL,
                "Start request camera permission, businessId: [%s]", businessId);
        FragmentActivity activity = getHostActivity();
        if (activity != null) {
            PermissionRequester.requestCamera(activity, new PermissionCallbackAdapter() {
                @Override
                public void onResult(boolean granted) {
                    super.onResult(granted);
                    if (granted) {
                        Logger.info(LogModule.VERIFY_PERSONAL,
                                "Request camera permission success, businessId: [%s]", businessId);
                        callback.onResult(true, "");
                    } else {
                        Logger.warn(LogModule.VERIFY_PERSONAL,
                                "Request camera permission failed, businessId: [%s]", businessId);
                        callback.onResult(false, "没有相机权限");
                    }
                }
            });
        } else {
            Logger.warn(LogModule.VERIFY_PERSONAL,
                    "Request camera permission failed, activity is null, businessId: [%s]",
                    businessId);
            callback.onResult(false, "Activity为空");
        }
    }

    /**
     * 开始人脸认证
     */
    public void startFaceVerify(String userName, String idCardNum) {
        this.userName = userName;
        this.idCardNum = idCardNum;
        switch (verifyType) {
            case FACE:
                requestBusinessId(BusinessType.PORTRAIT_IDENTITY, YesNo.YES);
                break;
            case INPUT_FACE:
                requestBusinessId(BusinessType.PERSONAL_AUTHENTICATION_MENUAL, YesNo.NO);
                break;
            default:
                break;
        }
    }

    /**
     * 真正开始人脸认证
     */
    private void runFaceVerify(Activity activity, final String businessId,
                               String userName, String idCardNum) {
        Logger.info(LogModule.VERIFY_PERSONAL, "Start FaceVerify, businessId: [%s]", businessId);
        // Only the token-carrying overload of IdVerifyCallback does work here; the three-argument
        // boolean overload is left empty for face verification.
        VerifierHolder.getVerifier().startFaceVerify(
                activity, businessId, userName, idCardNum, new IdVerifyCallback() {
                    @Override
                    public void onIdVerifyResult(String token, boolean success, String errorMsg) {
                        Logger.info(LogModule.VERIFY_PERSONAL,
                                "FaceVerify complete, success: [%s], errorMsg: [%s], businessId: [%s]",
                                success, errorMsg, businessId);
                        if (success) {
                            switch (verifyType) {
                                case FACE:
                                    // The token from the face SDK is passed as the businessId
                                    // argument, so the token is what the result query posts and
                                    // tags.
                                    queryFaceVerifyResult(token);
                                    break;
                                case INPUT_FACE:
                                    queryPersonalVerifyResult();
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            finishVerify(false, false, errorMsg);
                        }
                    }

                    @Override
                    public void onIdVerifyResult(boolean needInput, boolean success,
                                                 String errorMsg) {

                    }
                }
        );
    }

    /**
     * 查询人脸认证结果
     */
    private void queryFaceVerifyResult(final String businessId) {
        if (isCanceled()) {
            Logger.warn(LogModule.VERIFY_PERSONAL,
                    "Cancel query face verify result, businessId: [%s]", businessId);
            finishVerify(false, false, "认证失败 [用户取消]");
            return;
        }
        Logger.info(LogModule.VERIFY_PERSONAL,
                "Start query face verify result, businessId: [%s]", businessId);
        Map<String, Object> map = new HashMap<>();
        map.put("businessId", businessId);
        String toJson = JsonUtils.toJsonString(map);
        queryFaceRequest = new HttpRequest.HttpRequestBuilder()
                .url(VerifierHolder.getVerifier().getConfiguration().getQueryFaceVerifyResultUrl())
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, toJson))
                .name("queryFaceVerifyResultApi")
                .tag(businessId)
                .retry(3)
                .retryCondition(new RetryCondition() {
                    private int RETRY_TIMES = 0;

                    @Override
                    public boolean shouldRetry(HttpResponse response) {
                        // The counter lives in this anonymous instance, so it counts attempts of
                        // this one request and is used only in the log.
                        RETRY_TIMES++;
                        if (response.getCode() != 0L) {
                            // 非業務成功的業務錯誤碼，無需重試
                            return false;
                        }
                        FaceVerifyStatus faceVerifyStatus =
                                parseFaceVerifyStatus(response);
                        if (faceVerifyStatus == FaceVerifyStatus.FAIL ||
                                faceVerifyStatus == FaceVerifyStatus.SUCCESS) {
                            // 说明认证结果已经出来了，无需再轮询
                            return false;
                        } else {
                            Logger.warn(LogModule.VERIFY_PERSONAL,
                                    "Query face verify result, retry [%s] time, " +
                                            "businessId: [%s], errorMsg: [%s]",
                                    RETRY_TIMES, businessId, response.getErrorMsg());
                            // The interval is in seconds and is turned into milliseconds here, for
                            // example 1.5 becomes 1500 ms. The sleep blocks whichever thread calls
                            // shouldRetry.
                            float interval = RetryInterval.getInterval();
                            try {
                                TimeUnit.MILLISECONDS.sleep((long) (interval * 1000));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    }
                }).listener(this).build();
        queryFaceRequest.execute();
    }

    /**
     * 查询到了人脸认证结果
     *
     * @param request  请求
     * @param response 响应
     */
    private void onFaceResultQueried(HttpRequest request, HttpResponse response) {
        String businessId = (String) request.getTag();
        FaceVerifyStatus verifyStatus = parseFaceVerifyStatus(response);
        if (verifyStatus != null && verifyStatus == FaceVerifyStatus.SUCCESS) {
            Logger.info(LogModule.VERIFY_PERSONAL,
                    "Query face verify result success, businessId: [%s]", businessId);
            finishVerify(false, true, "");
        } else {
            String errorMsg = response.getErrorMsg();
            if (StringUtils.isEmpty(errorMsg)) {
                errorMsg = "未知错误";
            }
            errorMsg = String.format("认证失败 [%s]", errorMsg);
            Logger.warn(LogModule.VERIFY_PERSONAL,
                    "Query face verify result failed, businessId: [%s], errorMsg: [%s]",
                    businessId, errorMsg);
            finishVerify(false, false, errorMsg);
        }
    }

    /**
     * @return 如果请求成功，返回认证状态；否则返回null
     */
    private FaceVerifyStatus parseFaceVerifyStatus(HttpResponse response) {
        FaceVerifyStatus verifyStatus = null;
        // 只有业务成功，才取status信息，不然都是错的数据
        if (response.status == ResponseStatus.Success &&
                response.getCode() == 0L &&
                StringUtils.isNotEmpty(response.body)) {
            try {
                JSONObject jsonObject = JSON.parseObject(response.getBody());
                if (jsonObject != null) {
                    verifyStatus =
                            FaceVerifyStatus.fromValue(jsonObject.getIntValue("status"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return verifyStatus;
    }

    /**
     * 开始个人认证
     */
    public void startPersonalAuthentication() {
        requestBusinessId(BusinessType.PERSONAL_AUTHENTICATION, YesNo.NO);
    }

    /**
     * 执行个人认证
     */
    private void runIdVerify(Activity activity, final String businessId) {
        Logger.info(LogModule.VERIFY_PERSONAL, "Start IdVerify, businessId: [%s]", businessId);
        // Only the three-argument boolean overload of IdVerifyCallback does work here; the token
        // overload is left empty for ID verification.
        VerifierHolder.getVerifier().startIdVerify(activity, businessId, new IdVerifyCallback() {
            @Override
            public void onIdVerifyResult(boolean needUserInput, boolean success, String errorMsg) {
                Logger.info(LogModule.VERIFY_PERSONAL,
                        "IdVerify complete, success: [%s], errorMsg: [%s], businessId: [%s]",
                        success, errorMsg, businessId);
                // needUserInput routes to the manual input screen through finishVerify(true, ...),
                // and the success flag is ignored in that case.
                if (needUserInput) {
                    finishVerify(true, false, "认证终止 [用户输入]");
                } else {
                    // The flow ends at once only on failure with an empty message or one
                    // containing "取消". Success, and any failure with another message, still
                    // queries the server, for example success=false with errorMsg "超时" goes on to
                    // queryPersonalVerifyResult.
                    if (!success && (!StringUtils.isNotEmpty(errorMsg) || errorMsg.contains("取消"))) {
                        // 认证失败且没有错误信息或用户取消时直接结束，否则查询认证结果
                        finishVerify(false, false, errorMsg);
                    } else {
                        queryPersonalVerifyResult();
                    }
                }
            }

            @Override
            public void onIdVerifyResult(String token, boolean success, String errorMsg) {

            }
        });
    }

    /**
     * 查询个人认证结果
     */
    private void queryPersonalVerifyResult() {
        if (isCanceled()) {
            Logger.warn(LogModule.VERIFY_PERSONAL, "Cancel query personal verify result");
            finishVerify(false, false, "认证失败 [用户取消]");
            return;
        }
        Logger.info(LogModule.VERIFY_PERSONAL, "Start query personal verify result");
        queryPersonalRequest = new HttpRequest.HttpRequestBuilder()
                .url(VerifierHolder.getVerifier().getConfiguration().getQueryIdVerifyResultUrl())
                .method(HttpMethod.HttpPost)
                .body(RequestBody.create(ContentType.JSON, ""))
                .name("queryPersonalVerifyResultApi")
                .retry(3)
                .retryCondition(new RetryCondition() {
                    private int RETRY_TIMES = 0;

                    @Override
                    public boolean shouldRetry(HttpResponse response) {
                        // Retries, after the same seconds-to-milliseconds sleep, until the
                        // business code becomes non-zero or isPersonalAuthSuccess reports success.
                        // A failed or pending status both count as not yet final.
                        RETRY_TIMES++;
                        if (response.getCode() != 0L) {
                            // 非業務成功的業務錯誤碼，無需重試
                            return false;
                        }
                        boolean personalAuthSuccess = isPersonalAuthSuccess(response);
                        if (personalAuthSuccess) {
                            return false;
                        } else {
                            Logger.warn(LogModule.VERIFY_PERSONAL,
                                    "Query personal verify result, retry [%s] time, errorMsg: [%s]",
                                    RETRY_TIMES, response.getErrorMsg());
                            float interval = RetryInterval.getInterval();
                            try {
                                TimeUnit.MILLISECONDS.sleep((long) (interval * 1000));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    }
                }).listener(this).build();
        queryPersonalRequest.execute();
    }

    /**
     * 判断个人认证是否成功
     *
     * @param response 响应
     * @return true--认证成功; false--认证失败
     */
    private boolean isPersonalAuthSuccess(HttpResponse response) {
        boolean success = false;
        if (response.status == ResponseStatus.Success &&
                response.getCode() == 0L &&
                StringUtils.isNotEmpty(response.body)) {
            CheckUserAuthenticationStatusResponse bankAuthStatusResponse =
                    JsonUtils.parseObject(response.body,
                            CheckUserAuthenticationStatusResponse.class);
            if (bankAuthStatusResponse != null &&
                    bankAuthStatusResponse.getStatus() ==
                            PersonalAuthStatus.PERSONAL_AUTHENTICATION_SUCCESS) {
                success = true;
            }
        }
        return success;
    }

    /**
     * 查询到了个人认证结果
     *
     * @param request  请求
     * @param response 响应
     */
    private void onPersonalResultQueried(HttpRequest request, HttpResponse response) {
        if (isCanceled()) {
            Logger.warn(LogModule.VERIFY_PERSONAL, "Cancel query personal verify result");
            finishVerify(false, false, "认证失败 [用户取消]");
            return;
        }
        boolean success = false;
        String errorMsg = null;
        if (response.status == ResponseStatus.Success &&
                StringUtils.isNotEmpty(response.body)) {
            CheckUserAuthenticationStatusResponse bankAuthStatusResponse =
                    JsonUtils.parseObject(response.body,
                            CheckUserAuthenticationStatusResponse.class);
            if (bankAuthStatusResponse != null) {
                if (bankAuthStatusResponse.getStatus() ==
                        PersonalAuthStatus.PERSONAL_AUTHENTICATION_SUCCESS) {
                    success = true;
                } else {
                    errorMsg = bankAuthStatusResponse.getErrorMsg();
                }
            }
        }
        if (success) {
            Logger.info(LogModule.VERIFY_PERSONAL,
                    "Query personal verify result success");
            finishVerify(false, true, "");
        } else {
            // For this one business code the message is chosen by the environment's isBeifa flag:
            // a fixed sentence when true, otherwise the response message. This replaces any
            // message taken from the status body.
            if (response.getCode() == 4299262264305L) {
                if (EnvConfigLoader.loadEnvConfig().isBeifa()) {
                    errorMsg = "您的身份证号在系统中已存在";
                } else {
                    errorMsg = response.getErrorMsg();
                }
            }
            // Fallback order is the status body's message, then the response message, then "未通过".
            // For example, a non-success status with no messages anywhere reports "认证失败 [未通过]".
            if (StringUtils.isEmpty(errorMsg)) {
                errorMsg = response.getErrorMsg();
            }
            if (StringUtils.isEmpty(errorMsg)) {
                errorMsg = "未通过";
            }
            errorMsg = String.format("认证失败 [%s]", errorMsg);
            Logger.warn(LogModule.VERIFY_PERSONAL,
                    "Query personal verify result failed, errorMsg: [%s]", errorMsg);
            finishVerify(false, false, errorMsg);
        }
    }

    @Override
    public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
        // Routes by matching the incoming request against the three stored request fields in turn.
        // A response that matches none of them is ignored.
        if (request.matchesTag(businessIdRequest)) {
            // 业务认证流水号
            handleBusinessIdResponse(request, response);
        } else if (request.matchesTag(queryPersonalRequest)) {
            // 查询个人认证结果请求
            onPersonalResultQueried(request, response);
        } else if (request.matchesTag(queryFaceRequest)) {
            // 查询人脸认证结果请求
            onFaceResultQueried(request, response);
        }
    }

    @Override
    public void onStart(@NonNull HttpRequest request) {

    }

    @Override
    public boolean onIntercept(@NonNull HttpRequest request, @NonNull Map<String, Object> headers) {
        return true;
    }
}
