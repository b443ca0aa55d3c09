/*
 * Fetches a remote face-detection configuration with a plain GET and passes the parsed result to
 * the caller's callback. FaceDetectConfig holds thresholds as strings, light lists, a high-pixel
 * switch and an array of SpecialAppEntry records keyed by app, device and version attributes.
 * Nothing here reads BaseRequest, and the request uses its own HttpClient.
 */
package com.webank.facelight.request;

import com.webank.common.log.Logger;
import com.webank.facelight.core.FaceVerifySdk;
import com.webank.mbank.http.HttpCall;
import com.webank.mbank.http.HttpClient;
import com.webank.mbank.http.LoggingInterceptor;

import java.io.Serializable;
import java.util.List;

public class LightScoreRequest {

    /**
     * Numeric limits such as the yaw, roll, pitch and area bounds are held as strings, so code
     * that uses them must parse them.
     */
    public static class FaceDetectConfig implements Serializable{
        public String androidLightScore;
        public List<String> androidLightControlList;
        public List<String> androidLightRecordList;
        public String outOfTime;
        public String turingTime;
        public String androidFaceYawMin;
        public String androidFaceYawMax;
        public String androidFaceRollMin;
        public String androidFaceRollMax;
        public String androidFacePitchMin;
        public String androidFacePitchMax;
        public String androidFacePointsPercent;
        public String androidFacePointsVis;
        public String androidFaceAreaMinNew;
        public String androidFaceAreaMaxNew;
        public String androidFacePointsPercentAct;
        public String androidFacePointsVisAct;
        public String androidFaceAreaMinAct;
        public String androidFaceAreaMaxAct;
        public boolean androidUseHighPixel;
        public int highPixelAndroidVersionThresgold;
        public SpecialAppEntry[] specialAppIdSet;
    }

    /**
     * One override entry. The constructor takes its arguments in a different order from the field
     * declarations, and ten of its twelve parameters are Strings, so a swapped argument still
     * compiles.
     */
    public static class SpecialAppEntry implements Serializable {
        public String appId;
        public String appVersion;
        public String channel;
        public String model;
        public String brand;
        public String deviceModel;
        public String cpuModel;
        public String osVersion;
        public String sdkVersion;
        public String packageName;
        public List<String> lightControlList;
        public int priority;

        /**
         * Leaves every field null or zero.
         */
        public SpecialAppEntry() { }

        public SpecialAppEntry(List<String> lightControlList, String appId, String appVersion,
                               String deviceModel, String osVersion, String cpuModel,
                               String brand, String model, String sdkVersion, String packageName,
                               String channel, int priority) {
            this.lightControlList = lightControlList;
            this.appId = appId;
            this.appVersion = appVersion;
            this.deviceModel = deviceModel;
            this.osVersion = osVersion;
            this.cpuModel = cpuModel;
            this.brand = brand;
            this.model = model;
            this.sdkVersion = sdkVersion;
            this.packageName = packageName;
            this.channel = channel;
            this.priority = priority;
        }
    }

    /**
     * Builds a new HttpClient on each call, so no configuration from other requests applies; the
     * uri is used as given, with no order number or session values added.
     */
    public static void fetchLightScore(String uri, final HttpCall.HttpCallback<FaceDetectConfig> callback) {
        HttpClient httpClient = new HttpClient();

        // The logging level follows the SDK flag at call time: full bodies when logging is
        // enabled, nothing otherwise.
        httpClient.config().log(FaceVerifySdk.getInstance().isLogEnabled() ?
                LoggingInterceptor.Level.BODY : LoggingInterceptor.Level.NONE,
                new LoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Logger.debug("GetReflcetLightScore", message);
            }
        });

        httpClient.get(uri).execute(callback);
    }
}
