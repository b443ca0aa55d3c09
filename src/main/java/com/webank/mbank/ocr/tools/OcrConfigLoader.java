/*
 * Fetches a JSON configuration over HTTP when constructed and copies tuning values from it into
 * the shared OcrSettings. The response can list problem device models. The first entry matching
 * this device supplies the values, and the general block is then skipped. Otherwise the general
 * other_phones block is applied, and it can also turn auto focus on for models it names.
 */
package com.webank.mbank.ocr.tools;

import android.text.TextUtils;

import com.webank.common.log.Logger;
import com.webank.mbank.http.HttpCall;
import com.webank.mbank.http.HttpClient;
import com.webank.mbank.ocr.OcrSettings;
import com.webank.mbank.ocr.OcrSettings.OcrResultCallback;
import com.webank.mbank.ocr.net.OcrConfigBlock;
import com.webank.mbank.ocr.net.OcrConfigResponse;
import com.webank.mbank.ocr.net.PhoneModelInfo;

import java.io.IOException;

/**
 * The type Ocr config loader.
 */
public class OcrConfigLoader {

    /**
     * Fetches the remote config at construction and writes it into OcrSettings. The callback gets onSuccess after applying, or onFailed on an HTTP failure
     * or null body.
     */
    private OcrSettings ocrConfig;
    private OcrResultCallback callback;
    /**
     * Model and SDK strings of this device, compared against the entries of the response.
     */
    private DeviceInfo deviceInfo;

    /**
     * trigger get config json
     *
     * @param model    the model of mobile type
     * @param sdk      the sdk of mobile
     * @param callback the callback of listener
     */
    public OcrConfigLoader(String model, String sdk, OcrResultCallback callback) {
        // deviceInfo and callback are set before fetchConfig runs, because the HTTP callbacks read
        // both.
        deviceInfo = new DeviceInfo(model, sdk);
        this.callback = callback;
        ocrConfig = OcrSettings.getInstance();
        fetchConfig();
    }

    /**
     * The url for pro is the production environment; the url for sit is the test environment.
     */
    private void fetchConfig() {
        String url = null;
        if ("pro".equals("pro")) {
            url = "https://config.example/kyc/OcrConfig.json";
        } else if ("pro".equals("sit")) {
            url = "https://config-test.example/kyc/OcrConfig.json";
        }

        HttpClient httpClient = new HttpClient();
        httpClient.get(url).execute(new HttpCall.HttpCallback<OcrConfigResponse>() {
            @Override
            public void onSuccess(HttpCall call, OcrConfigResponse response) {
                if (response != null) {
                    PhoneModelInfo[] special_phones = response.special_phones;
                    OcrConfigBlock other_phones = response.other_phones;
                    if (special_phones != null) {
                        // Entries are checked in order and the first match wins; the general
                        // other_phones block is then not applied at all.
                        for (int i = 0; i < special_phones.length; i++) {
                            String phoneModel = special_phones[i].phoneModel;
                            String phoneSDK = special_phones[i].phoneSDK;
                            // A phoneSDK of "0" matches the model on any SDK, while a value such
                            // as "23" matches only when deviceInfo.sdk is "23". deviceInfo.model
                            // must not be null, or equals throws a NullPointerException.
                            if (deviceInfo.model.equals(phoneModel) && "0".equals(
                                    phoneSDK)) { // 同型号且 SDK 标记为 0 的问题机型
                                Logger.i("CheckPhoneList", "bingo!此手机在问题手机列表中! ");
                                applySpecialPhoneConfig(special_phones[i]);
                                return;
                            } else if (deviceInfo.model.equals(phoneModel) && deviceInfo.sdk.equals(
                                    phoneSDK)) {
                                // 型号和sdk都一样的问题手机
                                Logger.i("CheckPhoneList", "bingo!此手机在问题手机列表中! ");
                                applySpecialPhoneConfig(special_phones[i]);
                                return;
                            }
                        }
                    }
                    Logger.i("CheckPhoneList", "本机检测结束，不在问题机型中!");
                    // Reached when no entry matched or special_phones is null.
                    applyConfig(other_phones);
                } else {
                    callback.onFailed();
                }
            }

            @Override
            public void onFinish(HttpCall call) {

            }

            @Override
            public void onFailed(HttpCall call, HttpCall.HttpErrorInfo errorType, int httpCode,
                          String msg,
                          IOException e) {
                callback.onFailed();
            }

            @Override
            public void onStart() {

            }

        });
    }

    /**
     * config 应用配置
     *
     * @param config 其他机型的配置
     */
    private void applyConfig(OcrConfigBlock config) {
        // Fields are strings, and a null or empty one leaves the current setting.
        if (config != null) {
            // A non-numeric string makes parseFloat or parseInt throw NumberFormatException.
            // Fields applied before it stay applied, and neither callback method runs.
            if (!TextUtils.isEmpty(config.idCardBlur)) {
                ocrConfig.setIdCardBlur(Float.parseFloat(config.idCardBlur));
            }
            if (!TextUtils.isEmpty(config.bankCardBlur)) {
                ocrConfig.setBankCardBlur(Float.parseFloat(config.bankCardBlur));
            }
            if (!TextUtils.isEmpty(config.sizePercent)) {
                ocrConfig.setSizePercent(Float.parseFloat(config.sizePercent));
            }
            if (!TextUtils.isEmpty(config.frameCount)) {
                ocrConfig.setFrameCount(Integer.parseInt(config.frameCount));
            }
            if (!TextUtils.isEmpty(config.timeLimit)) {
                ocrConfig.setTimeLimit(Integer.parseInt(config.timeLimit));
            }

            // 如果这些机子在自动对焦名单里，说明这些机子支持自动聚焦才开启自动
            if (!TextUtils.isEmpty(config.autofocus)) {
                // String.contains matches substrings, so a value such as "A1,B2" turns auto focus
                // on for model "A1". Nothing here ever turns it off.
                if (config.autofocus.contains(deviceInfo.model)) {
                    ocrConfig.setAutoFocus(true);
                }
            }
        }
        // Also called when config is null, so onSuccess means a response arrived, not that any
        // setting changed.
        callback.onSuccess();
    }

    /**
     * 问题机型配置
     *
     * @param config 问题机型的配置
     */
    private void applySpecialPhoneConfig(PhoneModelInfo config) {
        // Follows the same parsing rules as applyConfig but never reads an autofocus value, so the
        // auto-focus setting stays as it was.
        if (config != null) {
            if (!TextUtils.isEmpty(config.idCardBlur)) {
                ocrConfig.setIdCardBlur(Float.parseFloat(config.idCardBlur));
            }
            if (!TextUtils.isEmpty(config.bankCardBlur)) {
                ocrConfig.setBankCardBlur(Float.parseFloat(config.bankCardBlur));
            }
            if (!TextUtils.isEmpty(config.sizePercent)) {
                ocrConfig.setSizePercent(Float.parseFloat(config.sizePercent));
            }
            if (!TextUtils.isEmpty(config.frameCount)) {
                ocrConfig.setFrameCount(Integer.parseInt(config.frameCount));
            }
            if (!TextUtils.isEmpty(config.timeLimit)) {
                ocrConfig.setTimeLimit(Integer.parseInt(config.timeLimit));
            }
        }
        callback.onSuccess();
    }

}
