/*
 * Runs one face-verification session from a single process-wide instance. initSdk reads the
 * caller's Bundle and checks the identity and option values. It copies them into the BaseRequest
 * statics and into this object's fields, then starts two network calls side by side: a
 * liveness-config fetch chosen by verify mode, and a login request. Each callback sets its own
 * ready flag and calls tryStartVerify, which sends onLoginSuccess only once both flags are set.
 * Parameter, login and network failures all reach the same start listener through onLoginFailed.
 * After success, startVerifyActivity opens the guide or verify screen, and those screens read
 * thresholds, switches and the result listener back through the getters and setters here.
 */
package com.webank.facelight.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.tencent.bugly.webank.crashreport.CrashReport;
import com.tencent.turingcam.TuringFaceDefender;
import com.tencent.ytcommon.util.YTCommonInterface;
import com.webank.analytics.core.Analytics;
import com.webank.analytics.core.AnalyticsConfig;
import com.webank.analytics.core.InitConfig;
import com.webank.common.log.Logger;
import com.webank.facelight.config.FaceConfig;
import com.webank.facelight.listeners.FaceResultListener;
import com.webank.facelight.listeners.FaceSdkStartListener;
import com.webank.facelight.result.FaceError;
import com.webank.facelight.request.BaseRequest;
import com.webank.facelight.request.CompareRequests;
import com.webank.facelight.request.LightScoreRequest;
import com.webank.facelight.ui.FaceGuideActivity;
import com.webank.facelight.ui.FaceVerifyActivity;
import com.webank.facelight.ui.FaceVerifyTypes.FaceActType;
import com.webank.mbank.http.HttpCall;
import com.webank.mbank.http.HttpClient;
import com.webank.mbank.http.LoggingInterceptor;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 封装SDK 交互以及参数收集，方便接入快速调用，SDK使用的核心类 放在回调中处理后续步骤
 */
public class FaceVerifySdk {

    /**
     * Declared volatile so the double-checked locking in getInstance never hands another thread a
     * reference whose fields are not yet visible.
     */
    private static volatile FaceVerifySdk instance;
    private static final String TAG = "WbCloudFaceVerifySdk";
    /**
     * Stored by parseInputParams from the Bundle key "inputData". buildLoginUrl and getOrderNo
     * read it again later, so they need a parse that got at least that far, or they dereference
     * null.
     */
    private InputData inputData;
    /**
     * The start listener. Every failure path checks it for null first, so a failure reported while
     * it is unset, or after release, is dropped without notice.
     */
    private FaceSdkStartListener errorCallback;
    private boolean logEnabled;
    private HttpClient httpClient;

    private boolean testEnv;
    /**
     * Set true as soon as validateAppPermission begins, before any login reply. It therefore means
     * a login was attempted, not that it succeeded.
     */
    private boolean permissionValidated;
    private boolean desensitizationMode;

    /**
     * Assigned only on the sourceImage path of parseInputParams and never reset. Other compare
     * types leave whatever value an earlier session on this singleton stored.
     */
    private boolean hasSensitiveInfo;
    private boolean ipv6;
    /**
     * One of the two readiness flags read by tryStartVerify. It is set when a login reply carries
     * code "0" and a csrfToken, and cleared again once onLoginSuccess has been sent.
     */
    private boolean loginSucceeded;
    /**
     * The other readiness flag. Both the success and failure callbacks of either config fetch set
     * it, so a failed fetch still lets verification start with the defaults.
     */
    private boolean configReady;

    public boolean isTestEnv() {
        return testEnv;
    }

    private boolean showSuccessPage;
    private boolean showFailPage;
    private boolean videoCheck;
    /**
     * Starts true and is only ever set false, by either config callback when the device model is
     * in the record list. Nothing shown sets it back, so one match lasts for the life of the
     * process.
     */
    private boolean deviceCanRecord = true;
    private boolean videoUpload;
    private boolean playVoice;
    private boolean enableCloseEyes;
    private boolean cameraSwitch;
    private boolean forceVerify;
    /**
     * Set true only by the reflection config callback when the model is in the control list. It is
     * never cleared, and buildLightConfigProperties reports it only in REFLECTION mode.
     */
    private boolean inGreyList;
    private boolean customFlow;

    private int uiType;
    /**
     * Cleared by resetConfig at each init and raised only through incrementControlCount.
     */
    private int controlCount;
    private int retryCount;
    /**
     * Defaults to 1. parseInputParams overwrites it from the Bundle key "blinkSafety", and
     * buildReportProperties reports it only in ACT mode.
     */
    private int blinkSafety = 1;
    /**
     * An Android API level that the config callbacks compare with Build.VERSION.SDK_INT when the
     * config asks for high pixel mode. It stays at 21 unless the config or a matching special-app
     * entry supplies a value above 13.
     */
    private int thresgold = 21;

    /**
     * The face thresholds are kept as the exact strings the config delivers and are handed out
     * unparsed by the getters. The literals here apply only until a fetch replaces them, and
     * resetConfig does not restore them.
     */
    private String faceAreaMin = "0.2";
    private String faceAreaMax = "0.5";
    private String faceYawMin = "-15";
    private String faceYawMax = "15";
    private String facePitchMin = "-15";
    private String facePitchMax = "15";
    private String faceRollMin = "-10";
    private String faceRollMax = "10";
    private String pointsPercent = "0.5";
    private String pointsVis = "0.5";
    /**
     * resetConfig sets this back to "150" at every init. The config callbacks may then overwrite
     * it with the delivered light score.
     */
    private String lightDiffScore = "150";
    private String colorMode;
    private String compareType;
    private String encryptedName = "";
    /**
     * Both timing values are kept as strings. They are replaced by the config's outOfTime and
     * turingTime fields, or by a matching special-app entry, whenever those are non-empty.
     */
    private String outOfTime = "30000";
    private String turingTime = "5000";
    /**
     * Empty until setFaceIdTicket is called; nothing else shown writes it.
     */
    private String faceIdTicket="";
    private String activeType;
    private String protocolCorpName="";
    private String authProtocolVersion="";
    /**
     * Filled from the login result's testMsg when that is non-null. It decides whether
     * getTrackingPayload returns anything.
     */
    private String testMsg = "";
    private String sourcePhotoType = "";
    private String sourcePhotoStr = "";
    /**
     * Starts as REFLECTION so the report builders have a mode to test before parseInputParams
     * copies the caller's mode in.
     */
    private FaceActType verifyMode = FaceActType.REFLECTION;

    public String getProtocolCorpName() {
        return protocolCorpName;
    }

    public String getAuthProtocolVersion() {
        return authProtocolVersion;
    }

    /**
     * Returns an empty string until a login reply has supplied testMsg. Otherwise it returns the
     * fixed prefix "androidiosappIdh5faceId" followed directly by testMsg, so testMsg "T" gives
     * "androidiosappIdh5faceIdT".
     */
    public String getTrackingPayload() {
        if(TextUtils.isEmpty(testMsg)){
            return "";
        }

        return "android"+"ios"+"appId"+"h5"+"faceId"+testMsg;
    }
    private String customerTipsInLive;
    private String customerTipsInUpload;
    private String customerLongTip;
    /**
     * Set from the login result. startVerifyActivity compares it with "1" to choose the guide
     * screen instead of going straight to verification.
     */
    private String needAuth= "0";
    private String needLogReport = "0"; // 是否开启统计上报
    /**
     * Overwritten by parseInputParams with the Bundle's "ytModelLoc" string. When that key is
     * absent the value becomes null rather than this empty default.
     */
    private String ytModelLoc = "";

    /**
     * The result listener. startVerifyActivity stores it, getResultListener hands it to the
     * launched screens, and release clears it.
     */
    private FaceResultListener listener;
    private boolean cancelled;
    private String bestPicPath;
    private String videoPath;
    private boolean hasLightSensor;
    /**
     * startVerifyActivity clears this at each launch. Afterwards only setVerifyFinished changes
     * it.
     */
    private boolean verifyFinished;
    private boolean skipFaceLive;

    /**
     * 返回SDK核心类
     */
    public static FaceVerifySdk getInstance() {
        // 单例模式，双重检测加锁
        if (instance == null) {
            // Locking on the class object means two threads racing on first use create exactly one
            // instance. The inner null check stops the losing thread from building a second one.
            synchronized (FaceVerifySdk.class) {
                if (instance == null) {
                    instance = new FaceVerifySdk();
                }
            }
        }
        return instance;
    }

    static {
        // Runs once when the class is first loaded, before getInstance can return. If any of these
        // native libraries cannot be found, the class fails to initialize with an
        // UnsatisfiedLinkError.
        System.loadLibrary("YTCommon");
        System.loadLibrary("YTNextCV");
        System.loadLibrary("YTFaceReflect");
    }

    /**
     * Carries the caller's credentials and identity inside the init Bundle under the key
     * "inputData". It is Serializable so that Bundle.putSerializable and getSerializable can carry
     * it.
     */
    public static class InputData implements Serializable {
        // 申请的appId
        public final String openApiAppId;
        // 申请的版本号
        public final String openApiAppVersion;
        /**
         * Read only by buildLoginUrl. There, an empty value aborts the login with error 11000.
         */
        public final String openApiNonce;
        // 业务方自己账号体系的userId
        public final String openApiUserId;
        // 业务方自己服务端算出来的sign
        public final String openApiSign;
        // 光线/眨眼/数字
        public final FaceActType verifyMode;
        // SDK授权licence，校验不通过则无法使用
        public final String keyLicence;

        // 使用脱敏模式后废弃的字段
        public String userName = null;
        /**
         * These stay mutable and default to null. The deprecated constructor fills them, the
         * current one leaves them null and fills faceId, and parseInputParams decides which group
         * is required from desensitizationMode and compareType.
         */
        public String idType = null;
        public String idNo = null;
        public String faceId = null;
        // 用户唯一协议号
        public final String agreementNo;

        /**
         * @deprecated 使用脱敏模式后废弃，使用{@link FaceVerifySdk.InputData#InputData(String, String, String, String, String, String, String, FaceActType, String)}
         */
        @Deprecated
        public InputData(String userName,
                         String idType, String idNo,
                         String agreementNo,
                         String openApiAppId, String openApiAppVersion,
                         String openApiNonce, String openApiUserId, String openApiSign,
                         FaceActType verifyMode,
                         String keyLicence) {
            // Fills name, id type and id number; faceId stays null. This matches initSdkLegacy,
            // where the idCard compare type requires all three.
            this.userName = userName;
            this.idType = idType;
            this.idNo = idNo;
            this.agreementNo = agreementNo;
            this.openApiAppId = openApiAppId;
            this.openApiAppVersion = openApiAppVersion;
            this.openApiNonce = openApiNonce;
            this.openApiUserId = openApiUserId;
            this.openApiSign = openApiSign;
            this.verifyMode = verifyMode;
            this.keyLicence = keyLicence;
        }

        /**
         * Fills faceId and leaves name, id type and id number null. This matches initSdk, whose
         * desensitized path requires only faceId for any compare type other than "none".
         */
        public InputData(String faceId,
                         String agreementNo,
                         String openApiAppId, String openApiAppVersion,
                         String openApiNonce, String openApiUserId, String openApiSign,
                         FaceActType verifyMode,
                         String keyLicence) {
            this.faceId = faceId;
            this.agreementNo = agreementNo;
            this.openApiAppId = openApiAppId;
            this.openApiAppVersion = openApiAppVersion;
            this.openApiNonce = openApiNonce;
            this.openApiUserId = openApiUserId;
            this.openApiSign = openApiSign;
            this.verifyMode = verifyMode;
            this.keyLicence = keyLicence;
        }

        @Override
        public String toString() {
            // Concatenates every field, including nulls as the text "null". It is used only where
            // the object is turned into a string.
            return "InputData{" +
                    "userName='" + userName + '\'' +
                    ", idType='" + idType + '\'' +
                    ", idNo='" + idNo + '\'' +
                    ", faceId='" + faceId + '\'' +
                    ", agreementNo='" + agreementNo + '\'' +
                    ", openApiAppId='" + openApiAppId + '\'' +
                    ", openApiAppVersion='" + openApiAppVersion + '\'' +
                    ", openApiNonce='" + openApiNonce + '\'' +
                    ", openApiUserId='" + openApiUserId + '\'' +
                    ", openApiSign='" + openApiSign + '\'' +
                    ", verifyMode=" + verifyMode +
                    ", keyLicence='" + keyLicence + '\'' +
                    '}';
        }
    }

    /**
     * Fetches the liveness config for REFLECTION mode. On success it overwrites the timing and
     * face-angle values, reads the grey and record lists, and applies special-app overrides and
     * the high-pixel decision. Success and failure both end by setting configReady and calling
     * tryStartVerify. It is called from parseInputParams after BaseRequest's app id is set,
     * because the special-app matching reads that id.
     */
    private void fetchLightScoreConfig(final Context context) {
        String liveConfigURL = null;
        Logger.info(TAG,"getConfigLightScoreInfo");
        // Both literals are the same, so the first URL is the one used.
        if ("pro".equals("pro")) {
            liveConfigURL = "https://cdn.faceverify.example/kyc/LightScore.json";
        } else if ("pro".equals("sit")) {
            liveConfigURL = "https://cdn.test.faceverify.example/kyc/LightScore.json";
        }

        Logger.info(TAG, "start getConfigLightScoreInfo request");
        Analytics.report(context, "faceservice_cdn_request", null,null);
        // The request runs asynchronously. parseInputParams carries on with its remaining checks
        // and the login, and this config's values land only when a callback runs.
        LightScoreRequest.fetchLightScore(liveConfigURL,
                new HttpCall.HttpCallback<LightScoreRequest.FaceDetectConfig>() {
                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onStart(HttpCall call) {
                    }

                    @Override
                    public void onSuccess(HttpCall call, LightScoreRequest.FaceDetectConfig result) {
                        Logger.error(TAG,"cdn拉取设置信息 onSuccess");
                        // A null body skips every override below but still falls through to set
                        // configReady, so verification goes ahead on defaults.
                        if (result!=null){
                            // Each delivered string replaces its field only when non-empty. For
                            // example, an empty outOfTime keeps "30000", while "20000" replaces
                            // it.
                            String time = result.outOfTime;
                            String turingSdkTime = result.turingTime;

                            String androidLightScore = result.androidLightScore;
                            // REFLECTION mode reads the NewTypeface-area fields
                            // (androidFaceAreaMaxNew and MinNew); fetchActConfig reads the Act
                            // variants instead.
                            String androidFaceAreaMax = result.androidFaceAreaMaxNew;
                            String androidFaceAreaMin = result.androidFaceAreaMinNew;
                            String androidFaceYawMax = result.androidFaceYawMax;
                            String androidFaceYawMin = result.androidFaceYawMin;
                            String androidFacePitchMax = result.androidFacePitchMax;
                            String androidFacePitchMin = result.androidFacePitchMin;
                            String androidFaceRollMax = result.androidFaceRollMax;
                            String androidFaceRollMin = result.androidFaceRollMin;
                            String facePointsVis = result.androidFacePointsVis;
                            String facePointsPercent = result.androidFacePointsPercent;


                            // 超时时间
                            if (TextUtils.isEmpty(time)){
                                Logger.error(TAG,"cdn拉取的time为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的time="+time);
                                outOfTime = time;
                            }

                            // The same non-empty rule applies to every value below. An empty field
                            // is logged as an error and the current field value stays.
                            if (TextUtils.isEmpty(turingSdkTime)){
                                Logger.error(TAG,"cdn拉取的turingSdkTime为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的turingSdkTime="+turingSdkTime);
                                turingTime = turingSdkTime;
                            }

                            //此处取最新cdn里的android用得光线
                            if (TextUtils.isEmpty(androidLightScore)){
                                Logger.error(TAG,"cdn拉取的lightScore为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的lightScore="+androidLightScore);
                                lightDiffScore = androidLightScore;
                            }

                            if (TextUtils.isEmpty(androidFaceAreaMax)){
                                Logger.error(TAG,"cdn拉取的faceAreaMax为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的faceAreaMax="+androidFaceAreaMax);
                                faceAreaMax = androidFaceAreaMax;
                            }
                            if (TextUtils.isEmpty(androidFaceAreaMin)){
                                Logger.error(TAG,"cdn拉取的faceAreaMin为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的faceAreaMin="+androidFaceAreaMin);
                                faceAreaMin = androidFaceAreaMin;
                            }

                            if (TextUtils.isEmpty(androidFaceYawMax)){
                                Logger.error(TAG,"cdn拉取的faceYawMax为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的faceYawMax="+androidFaceYawMax);
                                faceYawMax = androidFaceYawMax;
                            }

                            if (TextUtils.isEmpty(androidFaceYawMin)){
                                Logger.error(TAG,"cdn拉取的faceYawMin为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的faceYawMin="+androidFaceYawMin);
                                faceYawMin = androidFaceYawMin;
                            }

                            if (TextUtils.isEmpty(androidFacePitchMax)){
                                Logger.error(TAG,"cdn拉取的facePitchMax为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的facePitchMax="+androidFacePitchMax);
                                facePitchMax = androidFacePitchMax;
                            }

                            if (TextUtils.isEmpty(androidFacePitchMin)){
                                Logger.error(TAG,"cdn拉取的facePitchMin为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的facePitchMin="+androidFacePitchMin);
                                facePitchMin = androidFacePitchMin;
                            }

                            if (TextUtils.isEmpty(androidFaceRollMax)){
                                Logger.error(TAG,"cdn拉取的faceRollMax为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的faceRollMax="+androidFaceRollMax);
                                faceRollMax = androidFaceRollMax;
                            }

                            if (TextUtils.isEmpty(androidFaceRollMin)){
                                Logger.error(TAG,"cdn拉取的faceRollMin为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的faceRollMin="+androidFaceRollMin);
                                faceRollMin = androidFaceRollMin;
                            }

                            if (TextUtils.isEmpty(facePointsVis)){
                                Logger.error(TAG,"cdn拉取的facePointsVis为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的facePointsVis="+facePointsVis);
                                pointsVis = facePointsVis;
                            }

                            if (TextUtils.isEmpty(facePointsPercent)){
                                Logger.error(TAG,"cdn拉取的facePointsPercent为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的facePointsPercent="+facePointsPercent);
                                pointsPercent = facePointsPercent;
                            }

                            // Only values above 13 are taken, so 0 or 10 keep the current
                            // thresgold while 28 replaces it. The extra check against 0 is already
                            // covered by the check against 13.
                            if (result.highPixelAndroidVersionThresgold != 0 && result.highPixelAndroidVersionThresgold>13){// 是安卓的版本号，不可能小于14的
                                Logger.info(TAG,"cdn拉取到的highPixelAndroidVersionThresgold="+result.highPixelAndroidVersionThresgold);
                                thresgold = result.highPixelAndroidVersionThresgold;
                            }else{
                                Logger.error(TAG,"cdn拉取到的阈值异常:"+ result.highPixelAndroidVersionThresgold+"使用默认值thresgold="+thresgold);
                            }

		                    // The grey and record lists are applied only when both are present. If
		                    // either is missing, neither inGreyList nor deviceCanRecord changes
		                    // here.
		                    if (result.androidLightControlList!=null&&result.androidLightRecordList!=null){
                                List<String> controlList = result.androidLightControlList;
                                List<String> recordList = result.androidLightRecordList;
                                // Turns each list into JSON-like text so a model can be matched as
                                // a whole entry. For example, [A B, C] becomes [AB,C] with spaces
                                // removed and then ["AB","C"].
                                String all = controlList.toString().trim();
                                String all1 = recordList.toString().trim();
                                String all2 = all.replace(" ", "");
                                String all3 = all2.replace("[", "[\"");
                                String all4 = all3.replace(",", "\",\"");
                                String all5 = all4.replace("]", "\"]");
                                String all6 = all1.replace(" ", "");
                                String all7 = all6.replace("[", "[\"");
                                String all8 = all7.replace(",", "\",\"");
                                String all9 = all8.replace("]", "\"]");
                                String model = Build.MODEL;
                                Logger.info(TAG,"model="+model);
                                // The model is stripped of spaces and wrapped in quotes the same
                                // way, so model "A B" looks for "AB" with its quotes. That matches
                                // the entry AB but not ABX.
                                String modelJson = "\""+model.replace(" ","")+"\"";
                                Logger.info(TAG,"after model="+modelJson);
                                // A match in the control list marks the device as grey-listed.
                                if (all5.contains(modelJson)) {
                                    inGreyList=true;
                                    Logger.info(TAG,"isInGreyList ="+inGreyList);
                                }
                                // A match in the record list clears deviceCanRecord.
                                // parseInputParams later reads that flag to turn off video upload.
                                if (all9.contains(modelJson)) {
                                    deviceCanRecord=false;
                                    Logger.info(TAG,"isDeviceCanRecord = "+deviceCanRecord);
                                }
                            } else {
                                Logger.error(TAG,"cdn cant get greyList");
                            }

		                    // Special-app entries are optional. When the array is null or empty,
		                    // no override happens and the values applied above stand.
		                    if (result.specialAppIdSet==null||result.specialAppIdSet.length==0){
                                // null or is empty
		                    }else{
                                Logger.info(TAG,"need special appId set!");
                                LightScoreRequest.SpecialAppEntry[] appEntries = result.specialAppIdSet;
                                // Entries are visited in array order. Every entry whose
                                // lightControlList contains the current app id applies its
                                // non-empty values, so a later matching entry overwrites an
                                // earlier one.
                                for(int i=0;i<appEntries.length;i++){
                                    List<String> specialList = appEntries[i].lightControlList;
                                    if (specialList!=null&&specialList.size()>0){
                                        for(int j=0;j<specialList.size();j++){
                                            String s = specialList.get(j);
                                            // Compares with the app id that parseInputParams
                                            // stored before starting this fetch. Empty list items
                                            // never match.
                                            if (!TextUtils.isEmpty(s)&&s.equals(BaseRequest.getAppId())){

                                                Logger.info(TAG,"appId matched!");
                                                if (!TextUtils.isEmpty(appEntries[i].appId)){
                                                    outOfTime = appEntries[i].appId;
                                                    Logger.info(TAG,"update outOfTime："+outOfTime);
                                                }
                                                if (!TextUtils.isEmpty(appEntries[i].appVersion)){
                                                    turingTime = appEntries[i].appVersion;
                                                    Logger.info(TAG,"update outOfTime："+turingTime);
                                                }
                                                if (!TextUtils.isEmpty(appEntries[i].osVersion)){
                                                    faceAreaMax = appEntries[i].osVersion;
                                                    Logger.info(TAG,"update androidFaceAreaMax："+faceAreaMax);
                                                }
                                                if (!TextUtils.isEmpty(appEntries[i].deviceModel)){
                                                    faceAreaMin = appEntries[i].deviceModel;
                                                    Logger.info(TAG,"update androidFaceAreaMin："+faceAreaMin);
                                                }
                                                if (!TextUtils.isEmpty(appEntries[i].brand)){
                                                    faceYawMax = appEntries[i].brand;
                                                    Logger.info(TAG,"update androidFaceYawMax："+faceYawMax);
                                                }
                                                if (!TextUtils.isEmpty(appEntries[i].cpuModel)){
                                                    faceYawMin = appEntries[i].cpuModel;
                                                    Logger.info(TAG,"update androidFaceYawMin："+faceYawMin);
                                                }
                                                if (!TextUtils.isEmpty(appEntries[i].sdkVersion)){
                                                    facePitchMax = appEntries[i].sdkVersion;
                                                    Logger.info(TAG,"update androidFacePitchMax："+facePitchMax);
                                                }
                                                if (!TextUtils.isEmpty(appEntries[i].model)){
                                                    facePitchMin = appEntries[i].model;
                                                    Logger.info(TAG,"update androidFacePitchMin："+facePitchMin);
                                                }
                                                if (!TextUtils.isEmpty(appEntries[i].channel)){
                                                    faceRollMax = appEntries[i].channel;
                                                    Logger.info(TAG,"update androidFaceRollMax:"+faceRollMax);
                                                }
                                                if (!TextUtils.isEmpty(appEntries[i].packageName)){
                                                    faceRollMin = appEntries[i].packageName;
                                                    Logger.info(TAG,"update androidFaceRollMin："+faceRollMin);
                                                }
                                                // Uses the same rule as the top-level threshold: a
                                                // priority of 13 or less is ignored and the current
                                                // thresgold is kept.
                                                if (appEntries[i].priority != 0 && appEntries[i].priority>13){
                                                    thresgold = appEntries[i].priority;
                                                    Logger.info(TAG,"update thresgold："+thresgold);
                                                }else{
                                                    Logger.error(TAG,"cdn拉取到的specialSet阈值异常:"+ appEntries[i].priority+"使用thresgold="+thresgold);
                                                }
                                            }
                                        }
                                    }else{
                                        Logger.error(TAG,"no appId SET!");
                                    }
                                }
		                    }

		                    // 由开关控制，系统版本不高于阈值时使用720p
                            Boolean need720 = Boolean.valueOf(result.androidUseHighPixel);
                            // When the config asks for it, high pixel mode is used unless the
                            // device API level is strictly above thresgold. With thresgold 21, API
                            // 21 and below use it and API 22 does not.
                            if (need720){
                                Logger.info(TAG,"需要判断是否使用720P");
                                int androidVer = Build.VERSION.SDK_INT;
                                Logger.info(TAG,"本机androidVer ="+androidVer+";阈值thresgold ="+thresgold);
                                // The two conditions together amount to androidVer greater than
                                // thresgold.
                                if (androidVer >= thresgold && androidVer != thresgold){
                                    Logger.info(TAG,"this devise dont use 720p");
                                }else {
                                    Logger.info(TAG,"this devise use 720p");
                                    FaceConfig.getInstance().useHighPixel();
                                }
                            }else {
                                Logger.info(TAG,"不需要使用720P");
                            }
                        }
                        // Reached on every success callback, whether or not a body arrived, so the
                        // login side alone decides whether verification starts.
                        configReady = true;
                        Logger.info(TAG,"isGetConfig true");
                        // The report carries the thresholds as they stand after all overrides, as
                        // built by buildLightConfigProperties.
                        Analytics.report(context, "faceservice_cdn_response",
                                "onSuccess", buildLightConfigProperties());
                        tryStartVerify(context);
                    }

                    @Override
                    public void onFailed(HttpCall call, HttpCall.HttpErrorInfo type, int errCode, String errorMessage, IOException exception) {
                        Logger.error(TAG,"cdn拉取设置信息失败，code="+errCode+"; msg="+errorMessage);
                        // A failed fetch still counts as ready. The defaults and any values kept
                        // from earlier sessions become the thresholds for this run.
                        configReady = true;
                        Analytics.report(context, "faceservice_cdn_response",
                                "onFailed:type="+ type +"code="+ errCode + ",msg="+ errorMessage, null);
                        tryStartVerify(context);
                    }

                });
    }

    /**
     * Checks the init Bundle step by step and stops at the first problem, reporting it through
     * notifyError. Along the way it fills BaseRequest and this object's fields. Verify mode is
     * checked before the app version and licence, and the config fetch starts as soon as the mode
     * is known. A later parameter failure therefore leaves that fetch running while the login is
     * never sent. Only a fully valid Bundle reaches initDeviceInfo and validateAppPermission.
     */
    private void parseInputParams(Context context,Bundle params) {
        Logger.info(TAG, "checkParams");
        // A null Bundle and a Bundle without "inputData" produce the same 11000 error.
        if (params!=null){
            Logger.info(TAG, "start read setting");
            // The value under "inputData" must be an InputData, or this cast throws.
            inputData = (InputData) params.getSerializable("inputData");
            if (inputData != null) {
                Logger.info(TAG, "start read param");
                if (!TextUtils.isEmpty(inputData.openApiAppId)) {
                    // Stored before anything else because the analytics unit id below and the
                    // special-app matching in the config callbacks both read it from BaseRequest.
                    BaseRequest.setAppId(inputData.openApiAppId);
                    Logger.info(TAG, "Param.setAppId");
                    // Unlike the other checks this one tests null and length directly, but it
                    // treats empty the same way TextUtils.isEmpty would.
                    if (inputData.openApiUserId == null || inputData.openApiUserId.length() == 0) {
                        Logger.error(TAG, "openApiUserId is null!");
                        Analytics.report(context, "faceservice_params_invalid", "openApiUserId", null);
                        notifyError("11000", "传入参数为空", "传入openApiUserId为空");
                        return;
                    }
                    BaseRequest.setUserId(inputData.openApiUserId);
                    Logger.error(TAG, "Param.setUserId");
                    if (TextUtils.isEmpty(inputData.agreementNo)) {
                        Logger.error(TAG, "agreementNo is null!");
                        Analytics.report(context, "faceservice_params_invalid", "agreementNo", null);
                        notifyError("11000", "传入参数为空", "传入agreementNo为空");
                        return;
                    }
                    // The order number must be set before analytics starts, because it forms the
                    // second half of the unit id.
                    BaseRequest.setOrderNo(inputData.agreementNo);
                    Logger.info(TAG, " Param.setOrderNo");
                    // testEnv picks the report endpoint for the analytics setup that follows.
                    String reportUrl = testEnv ? "https://report.test.faceverify.example/rcrm-codcs/mob-data-collect"
                            : "https://tracev6.faceverify.example/rcrm-codcs/mob-data-collect";
                    // The unit id is the app id followed directly by the order number, so app id
                    // "A1" and order "N9" give "A1N9".
                    String unitId = BaseRequest.getAppId() + BaseRequest.getOrderNo();
                    // Reports sent earlier in this method, such as a missing user id, happen
                    // before analytics is initialized for this session.
                    Analytics.initialize(context,
                            new InitConfig.InitConfigBuilder("YOUR_ANALYTICS_APP_KEY", unitId, reportUrl)
                                    .setChannel("standard")
                                    .setUserId(inputData.openApiUserId)
                                    .setEnabled(true)
                                    .setDebug(logEnabled)
                                    .build());
                    Analytics.report(context, "faceservice_sdk_init", null, null);
                    // The mode must be known before any config fetch, since it decides which
                    // config URL is requested.
                    if (inputData.verifyMode == null) {
                        Logger.error(TAG, "mInputData.verifyMode is null!");
                        Analytics.report(context, "faceservice_params_invalid", "mInputData.verifyMode", null);
                        notifyError("11000", "传入参数为空", "传入verifyMode为空,需要指定光线/动作/数字模式");
                        return;
                    }
                    verifyMode = inputData.verifyMode;
                    Logger.info(TAG, "Param.setCompareMode");
                    String liveMode;
                    // REFLECTION fetches the light config and sends live mode "lightDiff". ACT
                    // fetches the action config and sends "middle". Any other mode is rejected
                    // with 11005 before any fetch starts.
                    if (verifyMode.equals(FaceActType.REFLECTION)) {
                        fetchLightScoreConfig(context);
                        liveMode = "lightDiff";
                    } else {
                        if (!verifyMode.equals(FaceActType.ACT)) {
                            Analytics.report(context, "faceservice_params_invalid",
                                    "传入mode=" + verifyMode + ",有误，请再次确认", null);
                            notifyError("11005", "传入参数有误", "传入verifyMode有误，请再次确认");
                            return;
                        }
                        fetchActConfig(context);
                        liveMode = "middle";
                    }
                    // Set only once the mode has been accepted. A rejected mode leaves
                    // BaseRequest's live mode as it was.
                    BaseRequest.setLiveMode(liveMode);
                    if (TextUtils.isEmpty(inputData.openApiAppVersion)) {
                        Logger.error(TAG, "openApiAppVersion is null!");
                        Analytics.report(context, "faceservice_params_invalid", "openApiAppVersion", null);
                        notifyError("11000", "传入参数为空", "传入openApiAppVersion为空");
                        return;
                    }
                    BaseRequest.setVersion(inputData.openApiAppVersion);
                    Logger.info(TAG, " Param.setVersion");
                    if (TextUtils.isEmpty(inputData.keyLicence)) {
                        Logger.error(TAG, "keyLicence is null!");
                        Analytics.report(context, "faceservice_params_invalid", "keyLicence", null);
                        notifyError("11000", "传入参数为空", "传入keyLicence为空");
                        return;
                    }
                    // The licence is checked locally. Any result other than 0 stops initialization
                    // with 11001, and that nonzero result is appended in parentheses to the reason
                    // text.
                    int keyValid = YTCommonInterface.initAuth(context, inputData.keyLicence, 1);
                    if (keyValid != 0) {
                        Logger.error(TAG, "keyLicence is not valid!keyValid=" + keyValid);
                        Analytics.report(context, "faceservice_keylicence_invalid", "keyValid=" + keyValid, null);
                        notifyError("11001", "传入keyLicence不可用", "传入keyLicence不可用(" + keyValid + ")");
                        return;
                    }
                    Logger.info(TAG, " Param valid keyLicence");

                    // The UI and option switches are read only after the licence passes. Their
                    // defaults are: success and fail pages off, color mode "black", video check
                    // off, video upload on, voice on, closed-eyes detection off, camera switch
                    // off, uiType 0.
                    showSuccessPage = params.getBoolean("showSuccessPage", false);
                    showFailPage = params.getBoolean("showFailPage", false);
                    colorMode = params.getString("colorMode", "black");
                    videoCheck = params.getBoolean("videoCheck", false);
                    videoUpload = params.getBoolean("videoUpload", true);
                    playVoice = params.getBoolean("playVoice", true);
                    enableCloseEyes = params.getBoolean("enableCloseEyes", false);
                    ytModelLoc = params.getString("ytModelLoc");
                    cameraSwitch = params.getBoolean("cameraSwitch", false);
                    // Read as given; no range check is applied here.
                    blinkSafety = params.getInt("blinkSafety", 1);
                    uiType = params.getInt("uiType", 0);
                    customerTipsInLive = params.getString("customerTipsInLive");
                    customerTipsInUpload = params.getString("customerTipsInUpload");
                    customerLongTip = params.getString("customerLongTip");
                    // Live and upload tips are cut to their first 17 characters, so a 20-character
                    // tip keeps only characters 0 to 16. Null or empty tips stay as they are.
                    if (!TextUtils.isEmpty(customerTipsInLive)) {
                        customerTipsInLive = customerTipsInLive.length() > 17 ? customerTipsInLive.substring(0, 17)
                                : customerTipsInLive;
                    }
                    if (!TextUtils.isEmpty(customerTipsInUpload)) {
                        customerTipsInUpload = customerTipsInUpload.length() > 17 ? customerTipsInUpload.substring(0, 17)
                                : customerTipsInUpload;
                    }
                    // The long tip is cut to its first 70 characters.
                    if (!TextUtils.isEmpty(customerLongTip)) {
                        customerLongTip = customerLongTip.length() > 70 ? customerLongTip.substring(0, 70)
                                : customerLongTip;
                    }

                    // Six device models listed here always have video upload turned off, whatever
                    // the caller asked for.
                    if (Build.MODEL.equalsIgnoreCase("vivo Y928")
                            || Build.MODEL.equalsIgnoreCase("HUAWEI MT2-C00")
                            || Build.MODEL.equalsIgnoreCase("Coolpad Y70-C")
                            || Build.MODEL.equalsIgnoreCase("Philips I928")
                            || Build.MODEL.equalsIgnoreCase("TCL S720T")
                            || Build.MODEL.equalsIgnoreCase("HUAWEI G750-T01")) {
                        Logger.error(TAG, "not support record video");
                        videoUpload = false;
                    }

                    Logger.info(TAG,"checkParams check isDeviceCanRecord");
                    // Reads deviceCanRecord as it stands right now. It starts true and only the
                    // config callbacks ever clear it.
                    if (!deviceCanRecord){
                        videoUpload = false;
                    }
                    Logger.info(TAG,"checkParams check isUploadVideo");
                    // Turning upload off also turns off the video check. The order matters: the
                    // model list and deviceCanRecord must first settle videoUpload before this
                    // dependent flag is derived from it.
                    if (!videoUpload) {
                        videoCheck = false;
                    }
                    // FaceConfig receives the final upload flag, after the model list and record
                    // list overrides.
                    FaceConfig.getInstance().setVideoUpload(videoUpload);
                    Logger.info(TAG,"finish read setting");
                    // Defaults to "idCard". The accepted values are "none", "idCard" and
                    // "sourceImage"; any other value reaches the 11005 branch unless desensitized
                    // mode is on.
                    compareType = params.getString("compareType", "idCard");
                    BaseRequest.setCompareType(compareType);
                    // "none" requires no identity data at all, so hasSensitiveInfo keeps its
                    // earlier value.
                    if (compareType.equals("none")) {
                        Logger.info(TAG,"NONE");
                    }else{
                        // In desensitized mode only faceId is checked. Any compare type other than
                        // "none", even an unknown one, is accepted here.
                        if (desensitizationMode){
                            Logger.info(TAG,"isDesensitization");
                            if (TextUtils.isEmpty(inputData.faceId)) {
                                Logger.error(TAG, "faceId is null!");
                                Analytics.report(context, "faceservice_params_invalid", "faceId", null);
                                notifyError("11000", "传入参数为空", "传入faceId为空");
                                return;
                            } else {
                                BaseRequest.setFaceId(inputData.faceId);
                                Logger.info(TAG,"Param.setFaceId");
                            }
                        }else{
                            Logger.info(TAG,"no Desensitization");
                            // The legacy idCard path requires name, id type and id number, in that
                            // order, and stops at the first one that is empty.
                            if (compareType.equals("idCard")){
                                Logger.info(TAG,"ID_CARD");
                                if (TextUtils.isEmpty(inputData.userName)) {
                                    Logger.error(TAG, "userName is null!");
                                    Analytics.report(context, "faceservice_params_invalid", "userName", null);
                                    notifyError("11000", "传入参数为空", "传入userName为空");
                                    return;
                                } else {
                                    BaseRequest.setEncryptedName(inputData.userName);
                                    Logger.info(TAG,"Param.setName");
                                }

                                if (TextUtils.isEmpty(inputData.idType)) {
                                    Logger.error(TAG, "idType is null!");
                                    Analytics.report(context, "faceservice_params_invalid", "idType", null);
                                    notifyError("11000", "传入参数为空", "传入idType为空");
                                    return;
                                } else {
                                    BaseRequest.setIdType(inputData.idType);
                                    Logger.info(TAG,"Param.setIdType");
                                }

                                if (TextUtils.isEmpty(inputData.idNo)) {
                                    Logger.error(TAG, "idNo is null!");
                                    Analytics.report(context, "faceservice_params_invalid", "idNo", null);
                                    notifyError("11000", "传入参数为空", "传入idNo为空");
                                    return;
                                } else {
                                    String idNo = inputData.idNo;
                                    // A lowercase x is turned into uppercase X before validation.
                                    // For example, an id ending in "x" is checked and stored
                                    // ending in "X".
                                    if (idNo.contains("x")) {
                                        idNo = idNo.replace('x', 'X');
                                    }

                                    // 身份证验证
                                    String checkOk = IdCardValidator.validate(idNo);
                                    if (!checkOk.equals(idNo)) {
                                        Logger.error(TAG, checkOk);
                                        Analytics.report(context, "faceservice_params_invalid", "身份证格式不正确", null);
                                        notifyError("11002", "身份证格式不正确", checkOk);
                                        return;
                                    } else {
                                        // Despite the setter's name, this stores the plain id
                                        // number. encryptUserInfo, reached through initDeviceInfo,
                                        // replaces it with the encrypted form.
                                        BaseRequest.setEncryptedIdNo(idNo);
                                        Logger.info(TAG,"Param.setIdNo");
                                    }
                                }
                            }else if (compareType.equals("sourceImage")){
                                Logger.info(TAG,"SRC_IMG");
                                // These two values are read only on the sourceImage path; other
                                // paths keep what was stored before.
                                sourcePhotoType = params.getString("sourcePhotoType");
                                sourcePhotoStr = params.getString("sourcePhotoStr");
                                Logger.info(TAG,"start check srcPhotoType");
                                if (TextUtils.isEmpty(sourcePhotoType)) {
                                    Logger.error(TAG, "srcPhotoType is null");
                                    Analytics.report(context, "faceservice_params_invalid", "srcPhotoType", null);
                                    notifyError("11000", "传入参数为空", "传入srcPhotoType为空");
                                    return;
                                }

                                Logger.info(TAG,"start check srcPhotoString");
                                if (TextUtils.isEmpty(sourcePhotoStr)) {
                                    Logger.error(TAG, "srcPhotoString is null");
                                    Analytics.report(context, "faceservice_params_invalid", "srcPhotoString", null);
                                    notifyError("11000", "传入参数为空", "未传入比对源图片，传入srcPhotoString为空");
                                    return;
                                } else {
                                    Logger.info(TAG,"start check srcPhotoString encode & length");
                                    // The photo must pass SdkUtils.isBase64 first. Only then is
                                    // its length compared, so a non-Base64 string always gets
                                    // 11003, even when it is very long.
                                    if (SdkUtils.isBase64(sourcePhotoStr)) {
                                        // The limit counts characters of the Base64 text:
                                        // 3,000,000 characters pass, and 3,000,001 gives 11004.
                                        if (sourcePhotoStr.length() > 3000000) {
                                            Logger.error(TAG, "srcPhotoString is tooLarge，the length is " + sourcePhotoStr.length());
                                            Analytics.report(context, "faceservice_params_invalid", "传入srcPhotoString超过3M，太大！", null);
                                            notifyError("11004", "使用自带对比源，传入参数错误(超过3M)", "传入srcPhotoString超过3M，太大！");
                                            return;
                                        }else {
                                            Logger.info(TAG,"finish check srcPhotoType&srcPhotoString");
                                        }
                                    } else {
                                        Logger.error(TAG, "srcPhotoString is not BASE64 encoded!");
                                        Analytics.report(context, "faceservice_params_invalid", "srcPhotoString is not BASE64 encoded!", null);
                                        notifyError("11003", "使用自带对比源，传入参数错误(非base64)", "传入srcPhotoString不是base64 string");
                                        return;
                                    }
                                }
                                // With a source image, identity data is optional as a whole. If
                                // both name and id number are empty, the stored values are cleared
                                // and hasSensitiveInfo goes false; if either is given, all three
                                // fields become required.
                                if (TextUtils.isEmpty(inputData.userName) && TextUtils.isEmpty(inputData.idNo)) {
                                    BaseRequest.setEncryptedName("");
                                    BaseRequest.setEncryptedIdNo("");
                                    Logger.info(TAG, "no sensitive info");
                                    hasSensitiveInfo = false;
                                }else {
                                    Logger.info(TAG,"check img src info");
                                    if (TextUtils.isEmpty(inputData.userName)) {
                                        Logger.error(TAG, "userName is null!");
                                        Analytics.report(context, "faceservice_params_invalid", "userName", null);
                                        notifyError("11000", "传入参数为空", "传入userName为空");
                                        return;
                                    } else {
                                        BaseRequest.setEncryptedName(inputData.userName);
                                        Logger.info(TAG,"img src setName");
                                    }
                                    if (TextUtils.isEmpty(inputData.idType)) {
                                        Logger.error(TAG, "idType is null!");
                                        Analytics.report(context, "faceservice_params_invalid", "idType", null);
                                        notifyError("11000", "传入参数为空", "传入idType为空");
                                        return;
                                    } else {
                                        BaseRequest.setIdType(inputData.idType);
                                        Logger.info(TAG,"img src setIdType");
                                    }

                                    if (TextUtils.isEmpty(inputData.idNo)) {
                                        Logger.error(TAG, "idNo is null!");
                                        Analytics.report(context, "faceservice_params_invalid", "idNo", null);
                                        notifyError("11000", "传入参数为空", "传入idNo为空");
                                        return;
                                    } else {
                                        String idNo = inputData.idNo;
                                        if (idNo.contains("x")) {
                                            idNo = idNo.replace('x', 'X');
                                        }
                                        // On this path the id number is only uppercased; it is not
                                        // passed through IdCardValidator.
                                        hasSensitiveInfo = true;
                                        BaseRequest.setEncryptedIdNo(idNo);
                                        Logger.info(TAG,"img src setIdNo");
                                    }
                                }
                            } else {
                                Logger.error(TAG, "compareType is not valid!");
                                Analytics.report(context, "faceservice_params_invalid", "compareType=" + compareType, null);
                                notifyError("11005", "传入参数有误", "传入compareType有误，请再次确认");
                                return;
                            }
                        }
                    }

                    // initDeviceInfo must run before the login, because it builds the device
                    // string and encrypts the name and id number that the login then sends.
                    initDeviceInfo(context);
                    validateAppPermission(context);
                } else {
                    // Without an app id nothing else is read, and analytics is not yet initialized
                    // for this session.
                    Logger.error(TAG, "openApiAppId is null!");
                    Analytics.report(context, "faceservice_params_invalid", "openApiAppId", null);
                    notifyError("11000", "传入参数为空", "传入openApiAppId为空");
                }
            } else {
                Logger.error(TAG,"InputData is null!");
                Analytics.report(context, "faceservice_params_invalid", "InputData", null);
                notifyError("11000","传入参数为空","传入InputData对象为空");
            }
        }else{
            Logger.error(TAG,"InputData is null!");
            Analytics.report(context, "faceservice_params_invalid", "InputData", null);
            notifyError("11000","传入参数为空","传入InputData对象为空");
        }
    }

    /**
     * Wraps a parameter problem as a FaceError in the params domain and passes it to
     * onLoginFailed. It does nothing when no start listener is set.
     */
    private void notifyError(String code,String msg,String detail){
        if (errorCallback != null) {
            FaceError error = new FaceError();
            error.setDomain("WBFaceErrorDomainParams");
            error.setCode(code);
            error.setDesc(msg);
            error.setReason(detail);
            errorCallback.onLoginFailed(error);
        }
    }

    /**
     * The logger is configured first so that logEnabled, already read from the Bundle, governs
     * both the file log and the HTTP log level.
     */
    private void initLoggingAndNetwork() {
        initLogger();
        initHttpClient();
    }

    private void initLogger() {
        Logger.setEnabled(logEnabled, "cloud face");
        if (logEnabled) {
            // With logging on, each init opens a log file whose name ends in the current time in
            // milliseconds.
            Logger.setFileName("WeCloudFaceLog_" + System.currentTimeMillis());
        }
    }

    /**
     * Builds a new HttpClient whose base URL depends on ipv6, replacing any earlier client. It
     * returns the same client it stores.
     */
    private HttpClient initHttpClient() {
        String baseUrl = null;
        if (ipv6) {
            if ("pro".equals("pro")) {
                baseUrl = "https://apiv6.faceverify.example/";
            } else if ("pro".equals("sit")) {
                baseUrl = "https://apiv6.test.faceverify.example/";
            }
        } else {
            if ("pro".equals("pro")) {
                baseUrl = "https://api.faceverify.example/";
            } else if ("pro".equals("sit")) {
                baseUrl = "https://api.test.faceverify.example/";
            }
        }

        httpClient = new HttpClient();
        httpClient.config()
                .timeout(14L, 14L, 14L)
                .log(logEnabled ? LoggingInterceptor.Level.BODY : LoggingInterceptor.Level.NONE,
                        new LoggingInterceptor.Logger() {
                            @Override
                            public void log(String message) {
                                Logger.info("WeHttp", message);
                            }
                        })
                .applyDefaults()
                .baseUrl(baseUrl);

        return httpClient;
    }

    /**
     * Called at every init before the Bundle is parsed, so colorMode is reset here and then set
     * again from "colorMode". It does not restore the face thresholds, timings, deviceCanRecord or
     * inGreyList, which carry over on this singleton.
     */
    private void resetConfig() {
        controlCount = 0;
        retryCount = 0;
        Logger.info(TAG,"initConfig retryCount="+retryCount+"; controlCount="+controlCount);
        colorMode = "black";
        lightDiffScore = "150";
    }

    /**
     * Encrypts the name and id number already stored in BaseRequest and writes the results back.
     * It also stores an encrypted copy of the per-session AES key for the server.
     */
    private void encryptUserInfo() {
        Logger.info(TAG, "encryptUserInfo");
        String name = BaseRequest.getEncryptedName();
        String idno = BaseRequest.getEncryptedIdNo();
        // If either value is empty, both stay untouched. For example, a sourceImage call without
        // identity data, where both were cleared, skips encryption.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idno)) {
            Logger.info(TAG, "name and id are null,no need encrypt.");
        } else {
            // A new key is generated on every call, so each init encrypts with a different key.
            String userAESKey = AesUtils.generateKey();
            Logger.info(TAG, "get AESKey");
            String encryptAESKey = null;
            try {
                // If wrapping the key throws, the error is logged, no AES key is stored, and the
                // check below skips encryption, leaving the plain values in BaseRequest.
                encryptAESKey = SdkUtils.encryptAesKey(userAESKey.getBytes("utf8"));
                Logger.info(TAG,"get enAESKey");
                BaseRequest.setEncryptedAesKey(encryptAESKey);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(TAG, "encryptClientRandomKey failed:" + e.getLocalizedMessage());
            }
            if (encryptAESKey != null) {
                Logger.info(TAG, "start encrypt");
                try {
                    // Each value is encoded twice in Base64 around the AES step. The UTF-8 text is
                    // Base64-encoded, that string is AES-encrypted with the session key, and the
                    // ciphertext is Base64-encoded again for BaseRequest.
                    String encryName = Base64.encodeToString(name.getBytes("utf8"), Base64.DEFAULT);
                    String encryIdno = Base64.encodeToString(idno.getBytes("utf8"), Base64.DEFAULT);

                    name = Base64.encodeToString(AesUtils.encrypt(encryName, "utf8", userAESKey.getBytes("utf8")), Base64.DEFAULT);
                    idno = Base64.encodeToString(AesUtils.encrypt(encryIdno, "utf8", userAESKey.getBytes("utf8")), Base64.DEFAULT);
                    Logger.info(TAG, "finish encrypt");
                    BaseRequest.setEncryptedName(name);
                    BaseRequest.setEncryptedIdNo(idno);
                    Logger.info(TAG, "param set encry info");
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error(TAG, "encrypt exception:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Collects the session's switches as strings for the login and start reports. The camera
     * switch and blink safety level are added only in ACT mode.
     */
    private Properties buildReportProperties(){
        Properties extraReportInfo = new Properties();
        extraReportInfo.setProperty("isShowSuccessPage", String.valueOf(showSuccessPage));
        extraReportInfo.setProperty("isShowFailPage", String.valueOf(showFailPage));
        extraReportInfo.setProperty("colorMode", colorMode);
        extraReportInfo.setProperty("isCheckVideo", String.valueOf(videoCheck));
        extraReportInfo.setProperty("isUploadVideo", String.valueOf(videoUpload));
        extraReportInfo.setProperty("isPlayVoice", String.valueOf(playVoice));
        extraReportInfo.setProperty("isEnableCloseEyes", String.valueOf(enableCloseEyes));
        extraReportInfo.setProperty("isIpv6", String.valueOf(ipv6));
        if (verifyMode.equals(FaceActType.ACT)){
            extraReportInfo.setProperty("camSwitch", String.valueOf(cameraSwitch));
            extraReportInfo.setProperty("blinkSafetyLevel", String.valueOf(blinkSafety));
        }

        return extraReportInfo;
    }

    /**
     * Snapshots the thresholds and timings currently in force, after any config overrides, for the
     * config-response report. The grey-list flag is added only in REFLECTION mode.
     */
    private Properties buildLightConfigProperties(){
        Properties lightConfigInfo = new Properties();
        lightConfigInfo.setProperty("lightDiffScore", lightDiffScore);
        lightConfigInfo.setProperty("lightFaceAreaMin ", faceAreaMin);
        lightConfigInfo.setProperty("lightFaceAreaMax", faceAreaMax);
        lightConfigInfo.setProperty("lightFaceYawMin", faceYawMin);
        lightConfigInfo.setProperty("lightFaceYawMax", faceYawMax);

        lightConfigInfo.setProperty("lightFacePitchMin", facePitchMin);
        lightConfigInfo.setProperty("lightFacePitchMax", facePitchMax);
        lightConfigInfo.setProperty("lightFaceRollMin", faceRollMin);
        lightConfigInfo.setProperty("lightFaceRollMax", faceRollMax);
        lightConfigInfo.setProperty("lightPointsPercent", pointsPercent);
        lightConfigInfo.setProperty("lightPointsVis", pointsVis);
        lightConfigInfo.setProperty("outoftime", outOfTime);
        lightConfigInfo.setProperty("turingTime", turingTime);
        lightConfigInfo.setProperty("thresgold", String.valueOf(thresgold));

        lightConfigInfo.setProperty("isDeviceCanRecord", String.valueOf(deviceCanRecord));
        if (verifyMode.equals(FaceActType.REFLECTION)){
            lightConfigInfo.setProperty("isInGreyList", String.valueOf(inGreyList));
        }
        return lightConfigInfo;
    }

    /**
     * Fetches the ACT-mode liveness config, following the same steps as fetchLightScoreConfig with
     * two differences. It reads the Act variants of the face-area and point fields, and it reads
     * only the record list, so inGreyList never changes in this mode. Either callback then marks
     * the config ready and calls tryStartVerify.
     */
    private void fetchActConfig(final Context context) {
        String liveConfigURL = null;
        Logger.info(TAG,"getConfigActScoreInfo");
        // Both literals are the same, so the first URL is the one used.
        if ("pro".equals("pro")) {
            liveConfigURL = "https://cdn.faceverify.example/kyc/FaceActConfig.json";
        } else if ("pro".equals("sit")) {
            liveConfigURL = "https://cdn.test.faceverify.example/kyc/FaceActConfig.json";
        }

        Logger.info(TAG, "start getConfigActScoreInfo request");
        Analytics.report(context, "faceservice_cdn_request", null,null);
        LightScoreRequest.fetchLightScore(liveConfigURL,
                new HttpCall.HttpCallback<LightScoreRequest.FaceDetectConfig>() {
                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onStart(HttpCall call) {
                    }

                    @Override
                    public void onSuccess(HttpCall call, LightScoreRequest.FaceDetectConfig result) {
                        Logger.error(TAG,"cdn拉取设置信息 onSuccess");
                        if (result!=null){
                            String time = result.outOfTime;
                            String turingSdkTime = result.turingTime;

                            String androidLightScore = result.androidLightScore;
                            String androidFaceAreaMax = result.androidFaceAreaMaxAct;
                            String androidFaceAreaMin = result.androidFaceAreaMinAct;
                            String androidFaceYawMax = result.androidFaceYawMax;
                            String androidFaceYawMin = result.androidFaceYawMin;
                            String androidFacePitchMax = result.androidFacePitchMax;
                            String androidFacePitchMin = result.androidFacePitchMin;
                            String androidFaceRollMax = result.androidFaceRollMax;
                            String androidFaceRollMin = result.androidFaceRollMin;
                            String facePointsVis = result.androidFacePointsVisAct;
                            String facePointsPercent = result.androidFacePointsPercentAct;

                            // As in the REFLECTION callback, each value replaces its field only
                            // when the delivered string is non-empty.
                            if (TextUtils.isEmpty(time)){
                                Logger.error(TAG,"cdn拉取的time为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的time="+time);
                                outOfTime = time;
                            }

                            if (TextUtils.isEmpty(turingSdkTime)){
                                Logger.error(TAG,"cdn拉取的turingSdkTime为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的turingSdkTime="+turingSdkTime);
                                turingTime = turingSdkTime;
                            }

                            if (TextUtils.isEmpty(androidLightScore)){
                                Logger.error(TAG,"cdn拉取的lightScore为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的lightScore="+androidLightScore);
                                lightDiffScore = androidLightScore;
                            }

                            if (TextUtils.isEmpty(androidFaceAreaMax)){
                                Logger.error(TAG,"cdn拉取的faceAreaMax为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的faceAreaMax="+androidFaceAreaMax);
                                faceAreaMax = androidFaceAreaMax;
                            }
                            if (TextUtils.isEmpty(androidFaceAreaMin)){
                                Logger.error(TAG,"cdn拉取的faceAreaMin为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的faceAreaMin="+androidFaceAreaMin);
                                faceAreaMin = androidFaceAreaMin;
                            }

                            if (TextUtils.isEmpty(androidFaceYawMax)){
                                Logger.error(TAG,"cdn拉取的faceYawMax为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的faceYawMax="+androidFaceYawMax);
                                faceYawMax = androidFaceYawMax;
                            }

                            if (TextUtils.isEmpty(androidFaceYawMin)){
                                Logger.error(TAG,"cdn拉取的faceYawMin为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的faceYawMin="+androidFaceYawMin);
                                faceYawMin = androidFaceYawMin;
                            }

                            if (TextUtils.isEmpty(androidFacePitchMax)){
                                Logger.error(TAG,"cdn拉取的facePitchMax为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的facePitchMax="+androidFacePitchMax);
                                facePitchMax = androidFacePitchMax;
                            }

                            if (TextUtils.isEmpty(androidFacePitchMin)){
                                Logger.error(TAG,"cdn拉取的facePitchMin为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的facePitchMin="+androidFacePitchMin);
                                facePitchMin = androidFacePitchMin;
                            }

                            if (TextUtils.isEmpty(androidFaceRollMax)){
                                Logger.error(TAG,"cdn拉取的faceRollMax为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的faceRollMax="+androidFaceRollMax);
                                faceRollMax = androidFaceRollMax;
                            }

                            if (TextUtils.isEmpty(androidFaceRollMin)){
                                Logger.error(TAG,"cdn拉取的faceRollMin为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的faceRollMin="+androidFaceRollMin);
                                faceRollMin = androidFaceRollMin;
                            }

                            if (TextUtils.isEmpty(facePointsVis)){
                                Logger.error(TAG,"cdn拉取的facePointsVis为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的facePointsVis="+facePointsVis);
                                pointsVis = facePointsVis;
                            }

                            if (TextUtils.isEmpty(facePointsPercent)){
                                Logger.error(TAG,"cdn拉取的facePointsPercent为空！");
                            } else {
                                Logger.info(TAG,"cdn拉取到的facePointsPercent="+facePointsPercent);
                                pointsPercent = facePointsPercent;
                            }

                            // Only a threshold above 13 is adopted; 0 or 13 keep the current
                            // thresgold.
                            if (result.highPixelAndroidVersionThresgold != 0 && result.highPixelAndroidVersionThresgold>13){// 是安卓的版本号，不可能小于14的
                                Logger.info(TAG,"cdn拉取到的highPixelAndroidVersionThresgold="+result.highPixelAndroidVersionThresgold);
                                thresgold = result.highPixelAndroidVersionThresgold;
                            }else{
                                Logger.error(TAG,"cdn拉取到的阈值异常:"+ result.highPixelAndroidVersionThresgold+"使用默认值thresgold="+thresgold);
                            }

		                    // Only the record list matters here. A device model found in it turns
		                    // off recording, and through parseInputParams video upload, for the
		                    // rest of the process.
		                    if (result.androidLightRecordList!=null){
                                List<String> recordList = result.androidLightRecordList;
                                String all1 = recordList.toString().trim();
                                String all6 = all1.replace(" ", "");
                                String all7 = all6.replace("[", "[\"");
                                String all8 = all7.replace(",", "\",\"");
                                String all9 = all8.replace("]", "\"]");
                                String model = Build.MODEL;
                                Logger.info(TAG,"model="+model);
                                // Spaces are removed and quotes added so the match covers whole
                                // entries only, exactly as in the REFLECTION callback.
                                String modelJson = "\""+model.replace(" ","")+"\"";
                                if (all9.contains(modelJson)) {
                                    deviceCanRecord=false;
                                    Logger.info(TAG,"isDeviceCanRecord = "+deviceCanRecord);
                                }
                            } else {
                                Logger.error(TAG,"cdn cant get greyList");
                            }

		                    if (result.specialAppIdSet==null||result.specialAppIdSet.length==0){
                                // null or is empty
		                    }else{
                                Logger.info(TAG,"need special appId set!");
                                LightScoreRequest.SpecialAppEntry[] appEntries = result.specialAppIdSet;
                                // As in REFLECTION mode, every entry whose list contains the
                                // current app id applies its non-empty values in array order, with
                                // later matches winning.
                                for(int i=0;i<appEntries.length;i++){
                                    List<String> specialList = appEntries[i].lightControlList;
                                    if (specialList!=null&&specialList.size()>0){
                                        for(int j=0;j<specialList.size();j++){
                                            String s = specialList.get(j);
                                            if (!TextUtils.isEmpty(s)&&s.equals(BaseRequest.getAppId())){

                                                Logger.info(TAG,"appId matched!");
                                                if (!TextUtils.isEmpty(appEntries[i].appId)){
                                                    outOfTime = appEntries[i].appId;
                                                    Logger.info(TAG,"update outOfTime："+outOfTime);
                                                }
                                                if (!TextUtils.isEmpty(appEntries[i].appVersion)){
                                                    turingTime = appEntries[i].appVersion;
                                                    Logger.info(TAG,"update outOfTime："+turingTime);
                                                }
                                                if (!TextUtils.isEmpty(appEntries[i].osVersion)){
                                                    faceAreaMax = appEntries[i].osVersion;
                                                    Logger.info(TAG,"update androidFaceAreaMax："+faceAreaMax);
                                                }
                                                if (!TextUtils.isEmpty(appEntries[i].deviceModel)){
                                                    faceAreaMin = appEntries[i].deviceModel;
                                                    Logger.info(TAG,"update androidFaceAreaMin："+faceAreaMin);
                                                }
                                                if (!TextUtils.isEmpty(appEntries[i].brand)){
                                                    faceYawMax = appEntries[i].brand;
                                                    Logger.info(TAG,"update androidFaceYawMax："+faceYawMax);
                                                }
                                                if (!TextUtils.isEmpty(appEntries[i].cpuModel)){
                                                    faceYawMin = appEntries[i].cpuModel;
                                                    Logger.info(TAG,"update androidFaceYawMin："+faceYawMin);
                                                }
                                                if (!TextUtils.isEmpty(appEntries[i].sdkVersion)){
                                                    facePitchMax = appEntries[i].sdkVersion;
                                                    Logger.info(TAG,"update androidFacePitchMax："+facePitchMax);
                                                }
                                                if (!TextUtils.isEmpty(appEntries[i].model)){
                                                    facePitchMin = appEntries[i].model;
                                                    Logger.info(TAG,"update androidFacePitchMin："+facePitchMin);
                                                }
                                                if (!TextUtils.isEmpty(appEntries[i].channel)){
                                                    faceRollMax = appEntries[i].channel;
                                                    Logger.info(TAG,"update androidFaceRollMax:"+faceRollMax);
                                                }
                                                if (!TextUtils.isEmpty(appEntries[i].packageName)){
                                                    faceRollMin = appEntries[i].packageName;
                                                    Logger.info(TAG,"update androidFaceRollMin："+faceRollMin);
                                                }
                                                if (appEntries[i].priority != 0 && appEntries[i].priority>13){
                                                    thresgold = appEntries[i].priority;
                                                    Logger.info(TAG,"update thresgold："+thresgold);
                                                }else{
                                                    Logger.error(TAG,"cdn拉取到的specialSet阈值异常:"+ appEntries[i].priority+"使用thresgold="+thresgold);
                                                }
                                            }
                                        }
                                    }else{
                                        Logger.error(TAG,"no appId SET!");
                                    }
                                }
		                    }
                            // Same decision as in REFLECTION mode: when asked, API levels at or
                            // below thresgold switch FaceConfig to high pixel mode.
                            Boolean need720 = Boolean.valueOf(result.androidUseHighPixel);
                            if (need720){
                                Logger.info(TAG,"需要判断是否使用720P");
                                int androidVer = Build.VERSION.SDK_INT;
                                Logger.info(TAG,"本机androidVer ="+androidVer+";阈值thresgold ="+thresgold);
                                if (androidVer >= thresgold && androidVer != thresgold){
                                    Logger.info(TAG,"this devise dont use 720p");
                                }else {
                                    Logger.info(TAG,"this devise use 720p");
                                    FaceConfig.getInstance().useHighPixel();
                                }
                            }else {
                                Logger.info(TAG,"不需要使用720P");
                            }
                        }
                        // Set on every success callback, even with a null body.
                        configReady = true;
                        Logger.info(TAG,"isGetConfig true");
                        Analytics.report(context, "faceservice_cdn_response",
                                "onSuccess", buildLightConfigProperties());
                        tryStartVerify(context);
                    }

                    @Override
                    public void onFailed(HttpCall call, HttpCall.HttpErrorInfo type,
                                  int errCode, String errorMessage, IOException exception) {
                        Logger.error(TAG,"cdn拉取设置信息失败，code="+errCode+"; msg="+errorMessage);
                        // A failed fetch still marks the config ready, so the login alone decides
                        // whether verification starts.
                        configReady = true;
                        Analytics.report(context, "faceservice_cdn_response",
                                "onFailed:type="+ type +"code="+ errCode + ",msg="+ errorMessage, null);
                        tryStartVerify(context);
                    }

                });
    }

    /**
     * Joins the two parallel results. Whichever of login or config fetch finishes second passes
     * the check and sends onLoginSuccess.
     */
    private void tryStartVerify(Context context) {
        Logger.info(TAG,"canStartFaceVerify");
        // For example, if the config arrives first, this call finds loginSucceeded false and does
        // nothing. The later login callback calls again with both flags true. With no start
        // listener set, nothing is sent and the flags stay set.
        if(loginSucceeded && configReady && errorCallback != null){
            Analytics.report(context, "faceservice_login_success",null, buildReportProperties());
            // 登录成功且配置获取完毕后才通知可以开始
            errorCallback.onLoginSuccess();
            // Clearing both flags means a later call from either callback cannot send
            // onLoginSuccess twice for the same init.
            loginSucceeded=false;
            configReady=false;
        }
    }

    private void initTuringDefender(Context context) {
        // Always initialized with the application context, whichever context the caller passed in.
        TuringFaceDefender.init(context.getApplicationContext());
    }

    /**
     * Sets up crash reporting under a fixed channel and version. Every crash report gets extra
     * data: each application meta-data entry whose key starts with "wb_version_".
     */
    private static void initCrashReport(final Context context) {
        final Context appContext = context.getApplicationContext();
        CrashReport.setSdkExtraData(appContext, "YOUR_BUGLY_APP_ID", "v3.4.9");
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(appContext);
        strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
            @Override
            public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage,
                                                                       String errorStack) {
                Map<String, String> map = new HashMap<String, String>();
                try {
                    // Reads the host app's own manifest meta-data at crash time. If the package is
                    // not found, the empty map is returned.
                    Bundle meta = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(),
                            PackageManager.GET_META_DATA).metaData;
                    for (String key : meta.keySet()) {
                        if (key != null && key.startsWith("wb_version_")) {
                            String value = meta.getString(key);
                            map.put(key, value);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                return map;
            }
        });
        strategy.setAppChannel("pro");
        strategy.setAppPackageName(context.getApplicationContext().getPackageName());
        strategy.setAppVersion("v3.4.9");
        CrashReport.putUserData(appContext, "webank", "pro");
        CrashReport.initCrashReport(appContext, "YOUR_BUGLY_APP_ID", false, strategy);
    }

    /**
     * Sends the device id to BaseRequest and builds the semicolon-separated device string sent
     * with requests. It then encrypts the stored identity values. parseInputParams calls it only
     * after every parameter check has passed.
     */
    private void initDeviceInfo(Context context) {
        String imei = SdkUtils.getDeviceId(context);
        BaseRequest.setImei(imei);
        String osVersion = String.valueOf(Build.VERSION.SDK_INT); // 操作系统api
        String deviceModel = Build.MODEL;
        Logger.info(TAG,"deviceModel="+deviceModel);
        String os = "Android";
        String stage = SdkUtils.getStage(context);
        StringBuilder stringBuilder = new StringBuilder();
        // The string has the form di=<device id>;dt=Android;dv=<API
        // level>;dm=<model>;st=<stage>;wv=v3.4.9;tsv=<defender SDK version>. For example, API
        // level 30 appears as "dv=30".
        stringBuilder.append("di=")
                .append(imei)
                .append(";")
                .append("dt=")
                .append(os)
                .append(";")
                .append("dv=")
                .append(osVersion)
                .append(";")
                .append("dm=")
                .append(deviceModel)
                .append(";")
                .append("st=")
                .append(stage)
                .append(";")
                .append("wv=")
                .append("v3.4.9")
                .append(";")
                .append("tsv=")
                .append(TuringFaceDefender.getSDKVersion());
        BaseRequest.setDeviceInfo(stringBuilder.toString());
        Logger.info(TAG,"deviceInfo:"+BaseRequest.getDeviceInfo());
        // This must come after the identity values are stored and before the login sends them.
        encryptUserInfo();
    }

    /**
     * Builds the login path relative to the client's base URL. It returns null after reporting
     * 11000 when the nonce or sign is empty, and the caller then skips the login.
     */
    private String buildLoginUrl(Context context) {
        Logger.info(TAG,"initLoginRequest");
        String code = BaseRequest.getUserId();
        String url = null;
        String nonce = inputData.openApiNonce;
        if (nonce==null||nonce.length()==0){
            Logger.error(TAG,"openApiNonce is null!");
            Analytics.report(context, "faceservice_params_invalid", "openApiNonce", null);
            notifyError("11000","传入参数为空","传入openApiNonce为空");
            return null;
        }else{
            Logger.info(TAG,"nonce ok");
        }

        String sign = inputData.openApiSign;
        if (sign==null||sign.length()==0){
            Logger.error(TAG,"openApiSign is null!");
            Analytics.report(context, "faceservice_params_invalid", "openApiSign", null);
            notifyError("11000","传入参数为空","传入openApiSign为空");
            return null;
        }else{
            Logger.info(TAG,"sign ok");
        }

        Logger.info(TAG,"return url");
        // For example, app id "A", version "1", nonce "n", user "u" and sign "s" give
        // "api/idap/v2/ssoLogin?app_id=A&version=1&nonce=n&user_id=u&sign=s". The values are
        // inserted as given.
        url = "api/idap/v2/ssoLogin?app_id="+ BaseRequest.getAppId()+
                "&version="+ BaseRequest.getVersion()+
                "&nonce="+ nonce +
                "&user_id="+ code +
                "&sign="+ sign;
        return url;
    }

    /**
     * Sends the login request with the current client. A reply with code "0" and a csrfToken sets
     * loginSucceeded and calls tryStartVerify. Any other reply reports a login-server error. A
     * network failure gets one retry over IPv4 when IPv6 was in use, and otherwise reports a
     * network error.
     */
    private void validateAppPermission(final Context context) {
        Logger.info(TAG,"validateAppPermission");
        // Set before the URL is even built, so it is true even when the nonce or sign check stops
        // the login.
        permissionValidated = true;

        String loginUrl = buildLoginUrl(context);
        if (loginUrl != null) {
            Logger.info(TAG, "start login request");
            Analytics.report(context, "faceservice_login_start", null, null);
            // The compare type and the two flags are passed along so the request can include
            // identity data that matches what parseInputParams accepted.
            CompareRequests.uploadCompare(
                    httpClient,
                    loginUrl,
                    compareType,
                    desensitizationMode,
                    hasSensitiveInfo,
                    new HttpCall.HttpCallback<CompareRequests.CompareResultCallback>() {
                        @Override
                        public void onFinish() {
                        }

                        @Override
                        public void onStart(HttpCall call) {
                        }

                        @Override
                        public void onSuccess(HttpCall call, CompareRequests.CompareResultCallback baseResponse) {
                            Logger.info(TAG, "login onSuccess");

                            if (baseResponse != null) {
                                if (!TextUtils.isEmpty(baseResponse.code)) {
                                    // Only the exact code "0" counts as success. Any other
                                    // non-empty code, together with its message, is passed to the
                                    // listener unchanged.
                                    if (baseResponse.code.equals("0")) {

                                        CompareRequests.CompareResult result = baseResponse.result;
                                        if (result!=null){
                                            // The server-chosen active type is stored only in ACT
                                            // mode. In REFLECTION mode it keeps its previous
                                            // value.
                                            if (verifyMode.equals(FaceActType.ACT)){
                                                Logger.debug(TAG,"loginRequest activeType ="+result.activeType);
                                                activeType = result.activeType;
                                            }
                                            // Each login field replaces the stored value only when
                                            // non-null. A missing field keeps the value from
                                            // before, which on this singleton may come from an
                                            // earlier session rather than the "0" or empty
                                            // default.
                                            if (result.needLogReport!=null){
                                                needLogReport = result.needLogReport;
                                            }
                                            if (result.needAuth!=null){
                                                needAuth = result.needAuth;
                                            }
                                            if (result.protocolCorpName!=null){
                                                protocolCorpName = result.protocolCorpName;
                                            }
                                            if (result.authProtocolVersion!=null){
                                                authProtocolVersion = result.authProtocolVersion;
                                            }
                                            if (result.testMsg!=null){
                                                testMsg = result.testMsg;
                                            }
                                        }

                                        // Success also needs a csrfToken. A code of "0" without
                                        // one is reported as error 21200, and loginSucceeded stays
                                        // false.
                                        if (baseResponse.csrfToken != null) {
                                            BaseRequest.setCsrfToken(baseResponse.csrfToken);
                                            loginSucceeded=true;
                                            Logger.info(TAG,"isLoginOk true");
                                            tryStartVerify(context);
                                        } else {
                                            Logger.warn(TAG, "csrfToken is null!");
                                            Analytics.report(context, "faceservice_login_fail", "csrfToken is null!", buildReportProperties());
                                            if (errorCallback != null) {
                                                FaceError error = new FaceError();
                                                error.setDomain("WBFaceErrorDomainLoginServer");
                                                error.setCode("21200");
                                                error.setDesc("网络异常");
                                                error.setReason("网络异常-csrfToken is null!");
                                                errorCallback.onLoginFailed(error);
                                            }
                                        }
                                    } else {
                                        Logger.warn(TAG, "baseResponse code:" + baseResponse.code
                                                + "; Msg: " + baseResponse.msg);
                                        Analytics.report(context, "faceservice_login_fail", baseResponse.code + "+" + baseResponse.msg, buildReportProperties());
                                        if (errorCallback != null) {
                                            FaceError error = new FaceError();
                                            error.setDomain("WBFaceErrorDomainLoginServer");
                                            error.setCode(baseResponse.code);
                                            error.setDesc(baseResponse.msg);
                                            error.setReason(baseResponse.msg);
                                            errorCallback.onLoginFailed(error);
                                        }
                                    }
                                } else {
                                    // An empty code and a null body are both reported as 21200 in
                                    // the login-server domain, each with its own reason text.
                                    Logger.warn(TAG, "baseResponse.code is null!");
                                    Analytics.report(context, "faceservice_login_fail", "baseResponse.code is null!", buildReportProperties());
                                    if (errorCallback != null) {
                                        FaceError error = new FaceError();
                                        error.setDomain("WBFaceErrorDomainLoginServer");
                                        error.setCode("21200");
                                        error.setDesc("网络异常");
                                        error.setReason("网络异常-baseResponse.code is null!");
                                        errorCallback.onLoginFailed(error);
                                    }
                                }
                            } else {
                                Logger.warn(TAG, "baseResponse is null!");
                                Analytics.report(context, "faceservice_login_fail", "baseResponse is null!", buildReportProperties());
                                if (errorCallback != null) {
                                    FaceError error = new FaceError();
                                    error.setDomain("WBFaceErrorDomainLoginServer");
                                    error.setCode("21200");
                                    error.setDesc("网络异常");
                                    error.setReason("网络异常-baseResponse is null!");
                                    errorCallback.onLoginFailed(error);
                                }
                            }
                        }

                        @Override
                        public void onFailed(HttpCall call, HttpCall.HttpErrorInfo type, int errCode,
                                      String errorMessage, IOException exception) {
                            Logger.error(TAG,"LoginRequest failed! type="+type+",code="+errCode+",msg="+errorMessage);
                            Analytics.report(context, "faceservice_login_network_fail", errCode + "+" + errorMessage, buildReportProperties());
                            // The first network failure over IPv6 turns ipv6 off, points the
                            // existing client at the IPv4 host and tries the login again. The
                            // retry runs with ipv6 false, so a second failure reports 21100
                            // instead of looping.
                            if (ipv6) {
                                Logger.warn(TAG, "try again using api.faceverify.example");
                                ipv6 = false;
                                String baseUrl = null;
                                if ("pro".equals("pro")) {
                                    baseUrl = "https://api.faceverify.example/";
                                } else if ("pro".equals("sit")) {
                                    baseUrl = "https://api.test.faceverify.example/";
                                }

                                // Only the base URL of the existing client changes; its timeouts
                                // and logging stay as they were.
                                httpClient.config().baseUrl(baseUrl);
                                validateAppPermission(context);
                            } else {
                                if (errorCallback != null) {
                                    FaceError error = new FaceError();
                                    error.setDomain("WBFaceErrorDomainLoginNetwork");
                                    error.setCode("21100");
                                    error.setDesc("网络异常");
                                    error.setReason("登陆时网络异常，onFail! code=" + errCode + "; msg=" + errorMessage);
                                    errorCallback.onLoginFailed(error);
                                }
                            }
                        }
                    });
        }
    }

    public String getFaceAreaMin() {
        return faceAreaMin;
    }

    public String getFaceAreaMax() {
        return faceAreaMax;
    }

    public String getFaceYawMin() {
        return faceYawMin;
    }

    public String getFaceYawMax() {
        return faceYawMax;
    }

    public String getFacePitchMin() {
        return facePitchMin;
    }

    public String getFacePitchMax() {
        return facePitchMax;
    }

    public String getFaceRollMin() {
        return faceRollMin;
    }

    public String getFaceRollMax() {
        return faceRollMax;
    }

    public String getPointsPercent() {
        return pointsPercent;
    }

    public String getPointsVis() {
        return pointsVis;
    }

    public String getOutOfTime(){
        return outOfTime;
    }

    public String getTuringTime(){
        return turingTime;
    }

    public boolean hasSensitiveInfo(){
        return hasSensitiveInfo;
    }

    public boolean isCustomFlow() {
        return customFlow;
    }

    public int getUiType() {
        return uiType;
    }

    public String getCustomerTipsInLive() {
        return customerTipsInLive;
    }

    public String getCustomerTipsInUpload() {
        return customerTipsInUpload;
    }

    public String getCustomerLongTip() {
        return customerLongTip;
    }

    /**
     * Drops both listeners so that later callbacks, such as a login or config reply still in
     * flight, find them null and report nothing.
     */
    public void release() {
        Logger.info(TAG, "release");
        if (errorCallback != null) {
            errorCallback = null;
        }
        if (listener!=null){
            listener= null;
        }
    }

    public boolean isPlayVoice() {
        return playVoice;
    }

    public FaceActType getVerifyMode() {
        return verifyMode;
    }

    public boolean isCameraSwitch() {
        return cameraSwitch;
    }

    /**
     * Reads the order number straight from the stored InputData, so it needs a parse that at least
     * stored a non-null InputData.
     */
    public String getOrderNo() {
        return inputData.agreementNo;
    }

    /**
     * Holds only what setEncryptedName stored, kept apart from the name held in BaseRequest.
     */
    public String getEncryptedName() {
        return encryptedName;
    }

    /**
     * Builds the client lazily for callers that ask before any init. The base URL then follows the
     * current ipv6 flag.
     */
    public HttpClient getHttpClient() {
        if (httpClient == null) {
            initHttpClient();
        }
        return httpClient;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**弃用
     * 可直接调用另一方法{@link #initSdk(Context, Bundle, FaceSdkStartListener)}
     * @deprecated
     */
    @Deprecated
    public void initSdkLegacy(Context context, Bundle initParams, FaceSdkStartListener listener) {
        // The legacy path turns desensitized mode off, so parseInputParams requires name, id type
        // and id number for idCard instead of faceId.
        desensitizationMode = false;
        this.errorCallback = listener;
        // From here on the application context replaces the caller's for every step, including
        // crash reporting and parsing.
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        // A null Bundle keeps the logging and IPv6 switches from any earlier init, and
        // parseInputParams then reports 11000.
        if (initParams != null) {
            logEnabled = initParams.getBoolean("isEnableLog",false);
            ipv6 = initParams.getBoolean("isIpv6",false);
        }

        // The order matters. The defender and crash reporting come first, the logger and HTTP
        // client must exist before the login, and resetConfig must run before parsing so the
        // Bundle's colorMode is not overwritten.
        initTuringDefender(context);
        initCrashReport(context);
        initLoggingAndNetwork();
        resetConfig();

        parseInputParams(context,initParams);
    }

    /**必须等到callback.onLoginSuccess才代表初始化正常完成(活体参数获取完毕、登陆成功)
     * @param context 上下文Context
     * @param initParams 一些开关参数配置
     * @param callback sdk初始化回调
     */
    public void initSdk(Context context, Bundle initParams, FaceSdkStartListener callback) {
        // Initialization is complete only when the start listener receives onLoginSuccess. Any
        // failure arrives instead through onLoginFailed.
        Logger.info(TAG,"initSdk");
        // Desensitized mode makes faceId the only identity value required by parseInputParams, for
        // any compare type other than "none".
        desensitizationMode = true;
        this.errorCallback = callback;

        if (initParams != null) {
            logEnabled = initParams.getBoolean("isEnableLog",false);
            ipv6 = initParams.getBoolean("isIpv6",false);
        }

        // The defender receives the caller's context but converts it to the application context
        // itself.
        initTuringDefender(context);
        initCrashReport(context.getApplicationContext());
        initLoggingAndNetwork();
        resetConfig();

        // Parsing uses the application context, so analytics and the config and login callbacks
        // never hold the caller's activity.
        parseInputParams(context.getApplicationContext(), initParams);
    }

    /**
     * Needs a completed init, because needLogReport and needAuth come from the login reply. The
     * context must be an Activity, since it is cast to one to suppress the transition animation.
     */
    public void startVerifyActivity(Context context, FaceResultListener responseCallback){
        // The login reply's needLogReport value "1" turns statistics reporting on for the verify
        // flow; any other value turns it off.
        if (needLogReport.equals("1")) {
            Logger.debug(TAG,"enable startStatService");
            AnalyticsConfig.setEnabled(true);
        }else{
            Logger.debug(TAG,"disable startStatService");
            AnalyticsConfig.setEnabled(false);
        }

        Analytics.report(context, "faceservice_startwb", BaseRequest.getCompareType(), null);
        // The listener is stored before launching, so the started activity can read it through
        // getResultListener.
        listener = responseCallback;
        // Cleared at every launch so the screens start with a verification that is not yet
        // finished.
        verifyFinished = false;

        Intent intent = null;
        // needAuth "1" from the login reply sends the user to the guide screen first. Any other
        // value opens the verify screen directly.
        if (needAuth.equals("1")){
            intent = new Intent();
            intent.setClass(context, FaceGuideActivity.class);
        }else{
            intent = new Intent();
            intent.setClass(context, FaceVerifyActivity.class);
        }

        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(0, 0);
    }

    public void setActiveType(String type){
        activeType = type;
    }

    public void setForceVerify(boolean verityForce){
        forceVerify = verityForce;
    }

    public String getFaceIdTicket() {
        return faceIdTicket;
    }

    public String getColorMode() {
        return colorMode;
    }

    public FaceResultListener getResultListener(){
        return listener;
    }

    public void setEncryptedName(String encryptedName) {
        this.encryptedName = encryptedName;
    }

    public void setCancelled(boolean isCancel) {
        cancelled = isCancel;
    }

    public boolean isAppPermissionValidated(){
        return permissionValidated;
    }

    public void setFaceIdTicket(String faceId) {
        faceIdTicket = faceId;
    }

    public void setCustomFlow(boolean custom) {
        customFlow = custom;
    }

    public boolean isIpv6() {
        return ipv6;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public boolean isEnableCloseEyes() {
        return enableCloseEyes;
    }

    public boolean isDesensitization() {
        return desensitizationMode;
    }

    public int getBlinkSafety() {
        return blinkSafety;
    }

    public boolean isForceVerify() {
        return forceVerify;
    }

    public String getCompareType() {
        return compareType;
    }

    public String getActiveType() {
        return activeType;
    }

    public boolean isInGreyList() {
        return inGreyList;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getControlCount() {
        return controlCount;
    }

    /**
     * The only way to raise the count after resetConfig has cleared it.
     */
    public void incrementControlCount() {
        controlCount++;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getLightDiffScore() {
        return lightDiffScore;
    }

    public String getSourcePhotoType() {
        return sourcePhotoType;
    }

    public String getSourcePhotoStr() {
        return sourcePhotoStr;
    }

    public boolean isShowSuccessPage() {
        return showSuccessPage;
    }

    public boolean isShowFailPage() {
        return showFailPage;
    }

    public boolean isVideoUpload() {
        return videoUpload;
    }

    public boolean isVideoCheck() {
        return videoCheck;
    }

    public String getYtModelLoc() {
        return ytModelLoc;
    }

    public String getBestPicPath() {
        return bestPicPath;
    }

    public void setBestPicPath(String path) {
        bestPicPath = path;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String path) {
        videoPath = path;
    }

    public boolean hasLightSensor() {
        return hasLightSensor;
    }

    public void setHasLightSensor(boolean has) {
        hasLightSensor = has;
    }

    /**
     * Cleared by startVerifyActivity and set again through setVerifyFinished.
     */
    public boolean isVerifyFinished() {
        return verifyFinished;
    }

    public void setVerifyFinished(boolean finished) {
        verifyFinished = finished;
    }

    /**
     * 跳过光线活体(只做预检测与上传).
     */
    public boolean isSkipFaceLive() {
        return skipFaceLive;
    }
}
