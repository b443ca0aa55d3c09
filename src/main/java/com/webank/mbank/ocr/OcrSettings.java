/*
 * Singleton holding the OCR SDK's settings, thresholds, preview geometry and the results of the
 * current scan. init checks the input Bundle, stores values in OcrConfig and the title bar fields,
 * points the shared HttpClient at the API, loads the recognition config and then logs in,
 * reporting through OcrLoginListener. startScan resets the per-scan state and opens
 * CaptureActivity. CaptureActivity reads the thresholds and writes errors back here before calling
 * the result listener. The fields are plain and unsynchronized, shared by the caller and
 * CaptureActivity.
 */
package com.webank.mbank.ocr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.webank.common.log.Logger;
import com.webank.mbank.http.HttpCall;
import com.webank.mbank.http.HttpRequests;
import com.webank.mbank.ocr.net.DriverLicenseInfo;
import com.webank.mbank.ocr.net.EXBankCardResult;
import com.webank.mbank.ocr.net.EXIDCardResult;
import com.webank.mbank.ocr.net.OcrConfig;
import com.webank.mbank.ocr.net.ProtocolApi;
import com.webank.mbank.ocr.net.VehicleLicenseFrontInfo;
import com.webank.mbank.ocr.net.VehicleLicenseTranscript;
import com.webank.mbank.ocr.tools.OcrConfigLoader;
import com.webank.mbank.ocr.ui.CaptureActivity;

import java.io.IOException;
import java.io.Serializable;

/**
 * OCR SDK 入口与设置: init 读入参数、拉取识别配置并登录, startScan 打开扫描页, 结果与阈值都放在这里.
 */
public class OcrSettings {

    private static final String API_URL = "https://api.faceverify.example/";

    public enum SdkType {
        WBOCRSDKTypeNormal, WBOCRSDKTypeFrontSide, WBOCRSDKTypeBackSide, WBOCRSDKTypeBankSide,
        WBOCRSDKTypeDriverLicenseSide, WBOCRSDKTypeVehicleLicenseNormal
    }

    /**
     * init 的参数, 放在 Bundle 的 "inputData" 下.
     */
    public static class InputData implements Serializable {
        public final String orderNo;
        public final String appId;
        public final String version;
        public final String nonce;
        public final String userId;
        public final String sign;

        public InputData(String orderNo, String appId, String version, String nonce, String userId, String sign) {
            this.orderNo = orderNo;
            this.appId = appId;
            this.version = version;
            this.nonce = nonce;
            this.userId = userId;
            this.sign = sign;
        }
    }

    public interface OcrLoginListener {
        void onLoginSuccess();

        void onLoginFailed(String errorCode, String errorMsg);
    }

    /**
     * 识别结束: resultMsg 为服务端的 msg, 失败时为失败原因.
     */
    public interface IDCardScanResultListener {
        void onFinish(String resultCode, String resultMsg);
    }

    public interface OcrResultCallback {
        void onSuccess();

        void onFailed();
    }

    private static final OcrSettings INSTANCE = new OcrSettings();

    private SdkType sdkType = SdkType.WBOCRSDKTypeNormal;
    private IDCardScanResultListener resultListener;
    private String errorCode;
    private String errorMsg;
    private boolean detectSuccess;
    private String titleBarColor;
    private String titleBarContent;

    /**
     * Only the ID card and bank card results are replaced by startScan; the other result fields
     * keep their objects across scans.
     */
    private EXIDCardResult idCardResult = new EXIDCardResult();
    private EXBankCardResult bankCardResult = new EXBankCardResult();
    private DriverLicenseInfo driverLicenseInfo;
    private VehicleLicenseFrontInfo vehicleFrontResult = new VehicleLicenseFrontInfo();
    private VehicleLicenseTranscript vehicleBackResult = new VehicleLicenseTranscript();

    /**
     * Default thresholds: blur 0.3 for ID cards and 0.55 for bank cards, half the frame area, 3
     * frames and 20000 ms; init may override the time limit from scan_time.
     */
    private float idCardBlur = 0.3f;
    private float bankCardBlur = 0.55f;
    private float sizePercent = 0.5f;
    private int frameCount = 3;
    private int timeLimit = 20000;
    private boolean autoFocus;

    private int previewWidth;
    private int previewHeight;
    private int displayOrientation;
    private Rect previewRectOnScreen = new Rect();

    public static OcrSettings getInstance() {
        return INSTANCE;
    }

    /**
     * 读入参数并登录; 结果经 listener 交回(主线程).
     */
    public void init(Context context, Bundle data, final OcrLoginListener listener) {
        final InputData input = data == null ? null : (InputData) data.getSerializable("inputData");
        // version is not checked. A null Bundle, a missing inputData or any of the other five
        // fields empty fails at once, on the calling thread, with -20000.
        if (input == null || TextUtils.isEmpty(input.orderNo) || TextUtils.isEmpty(input.appId)
                || TextUtils.isEmpty(input.nonce) || TextUtils.isEmpty(input.userId) || TextUtils.isEmpty(input.sign)) {
            listener.onLoginFailed("-20000", "传入参数为空");
            return;
        }
        titleBarColor = data.getString("title_bar_color");
        titleBarContent = data.getString("title_bar_content");
        // scan_time is read as a long and cast to int; when it is absent, the current limit stays,
        // 20000 ms by default.
        timeLimit = (int) data.getLong("scan_time", timeLimit);
        OcrConfig.setAppId(input.appId);
        OcrConfig.setOrderNo(input.orderNo);
        OcrConfig.setUserId(input.userId);
        OcrConfig.setApiVersion(input.version);
        OcrConfig.setSignature(input.sign);
        OcrConfig.setOcrId(null);
        OcrConfig.setDeviceInfo("dt=Android;dv=" + Build.VERSION.SDK_INT + ";dm=" + Build.MODEL);
        // Set before login so the relative login path below resolves against it.
        HttpRequests.client().config().baseUrl(API_URL);
        // Login follows either outcome of the config load.
        new OcrConfigLoader(Build.MODEL, String.valueOf(Build.VERSION.SDK_INT), new OcrResultCallback() {
            @Override
            public void onSuccess() {
                login(input, listener);
            }

            @Override
            public void onFailed() {
                // 配置拉取失败时沿用默认阈值
                login(input, listener);
            }
        });
    }

    private void login(InputData input, final OcrLoginListener listener) {
        String url = "api/idap/v2/ssoLogin?app_id=" + input.appId + "&version=" + input.version + "&nonce=" + input.nonce
                + "&user_id=" + input.userId + "&sign=" + input.sign + "&Tag_orderNo=" + input.appId + input.orderNo;
        ProtocolApi.fetchProtocol(url, new HttpCall.HttpCallback<ProtocolApi.ProtocolResponse>() {
            @Override
            public void onSuccess(HttpCall call, ProtocolApi.ProtocolResponse response) {
                // Success needs code "0" and a non-empty csrfToken. A non-empty code other than
                // "0" is passed on with the server msg. A null response, an empty code, or "0"
                // without a token all report -30000.
                if (response != null && "0".equals(response.code) && response.result != null
                        && !TextUtils.isEmpty(response.result.csrfToken)) {
                    // Added to the shared client's default headers, so every later call sends it;
                    // logging in again replaces the value.
                    HttpRequests.client().config().header("csrfToken", response.result.csrfToken);
                    listener.onLoginSuccess();
                } else if (response != null && !TextUtils.isEmpty(response.code) && !"0".equals(response.code)) {
                    listener.onLoginFailed(response.code, response.msg);
                } else {
                    listener.onLoginFailed("-30000", "内部服务异常");
                }
            }

            @Override
            public void onFailed(HttpCall call, HttpCall.HttpErrorInfo errorInfo, int code, String msg, IOException e) {
                Logger.w("OcrSettings", "login failed: " + errorInfo + "," + code + "," + msg);
                // Network, HTTP and parse failures all map to 100101; the details go only to the
                // log.
                listener.onLoginFailed("100101", "网络出小差啦");
            }
        });
    }

    /**
     * 打开扫描页识别 type 指定的证件; 上次的结果清空.
     */
    public void startScan(Context context, IDCardScanResultListener listener, SdkType type) {
        resultListener = listener;
        sdkType = type;
        // Clears the outcome of an earlier scan, so the listener does not get an old code or
        // message.
        errorCode = null;
        errorMsg = null;
        detectSuccess = false;
        idCardResult = new EXIDCardResult();
        bankCardResult = new EXBankCardResult();
        Intent intent = new Intent(context, CaptureActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an Activity, such as the application.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public IDCardScanResultListener getResultListener() {
        return resultListener;
    }

    public SdkType getSdkType() {
        return sdkType;
    }

    /**
     * 身份证(任一面)模式.
     */
    public boolean isFrontSideSelected() {
        return sdkType == SdkType.WBOCRSDKTypeNormal || sdkType == SdkType.WBOCRSDKTypeFrontSide
                || sdkType == SdkType.WBOCRSDKTypeBackSide;
    }

    /**
     * 行驶证模式.
     */
    public boolean isBackSideSelected() {
        return sdkType == SdkType.WBOCRSDKTypeVehicleLicenseNormal;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * 界面上的提示: 最近一次的错误信息.
     */
    public String getTip() {
        // Never null: an unset message gives an empty string.
        return errorMsg == null ? "" : errorMsg;
    }

    public void setDetectSuccess(boolean detectSuccess) {
        this.detectSuccess = detectSuccess;
    }

    public String getTitleBarColor() {
        return titleBarColor;
    }

    public String getTitleBarContent() {
        return titleBarContent;
    }

    public EXIDCardResult getIdCardResult() {
        return idCardResult;
    }

    public EXBankCardResult getBankCardResult() {
        return bankCardResult;
    }

    public void setDriverLicenseInfo(DriverLicenseInfo driverLicenseInfo) {
        this.driverLicenseInfo = driverLicenseInfo;
    }

    public VehicleLicenseFrontInfo getVehicleFrontResult() {
        return vehicleFrontResult;
    }

    public VehicleLicenseTranscript getVehicleBackResult() {
        return vehicleBackResult;
    }

    public float getBlurThreshold() {
        return idCardBlur;
    }

    public void setIdCardBlur(float idCardBlur) {
        this.idCardBlur = idCardBlur;
    }

    public float getBankBlurThreshold() {
        return bankCardBlur;
    }

    public void setBankCardBlur(float bankCardBlur) {
        this.bankCardBlur = bankCardBlur;
    }

    /**
     * 卡面占取景框面积的最小比例.
     */
    public float getRatioThreshold() {
        return sizePercent;
    }

    public void setSizePercent(float sizePercent) {
        this.sizePercent = sizePercent;
    }

    /**
     * 同一种问题连续出现这么多帧后提示.
     */
    public int getTipCountThreshold() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    /**
     * 两次提示之间的最短间隔, 毫秒.
     */
    public int getTipDelay() {
        // Fixed at 2000 ms, with no setter.
        return 2000;
    }

    /**
     * 扫描时限, 毫秒.
     */
    public int getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public void setPreviewHeight(int previewHeight) {
        this.previewHeight = previewHeight;
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }

    public void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
    }

    public Rect getPreviewRectOnScreen() {
        return previewRectOnScreen;
    }

    public void setPreviewRectOnScreen(Rect rect) {
        // The Rect is stored as passed, by reference.
        previewRectOnScreen = rect;
    }
}
