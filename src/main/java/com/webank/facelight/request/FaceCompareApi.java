/*
 * Builds and sends the multipart upload that carries a captured face image, and optionally a
 * video, for face comparison. The two static entry points pick one of five parameter classes from
 * the certificate type and the flags they receive. They fill in the caller's fields and compute a
 * messageId over the image, the video and the SDK tracking payload. The object is then posted with
 * uploadBody to the given URL, with the order number added as a Tag_orderNo query parameter. Each
 * parameter class reads its session values (token, order number, face id, encrypted identity
 * fields, rotation) from BaseRequest getters when it is constructed, so those values must be ready
 * before an upload method runs.
 */
package com.webank.facelight.request;

import com.webank.common.log.Logger;
import com.webank.base.net.BaseResponse;
import com.webank.facelight.core.FaceVerifySdk;
import com.webank.facelight.core.FaceVideoEncoder;
import com.webank.mbank.http.HttpCallbacks;
import com.webank.mbank.http.HttpClient;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds only static methods and nested types and keeps no state of its own, so the upload methods
 * can be called from any caller that has an HttpClient.
 */
public class FaceCompareApi {

    /**
     * 无sourcephoto时采集视频上传
     *
     */
    public static void uploadFaceVideo(HttpClient request, String normalUrlApi, String certType, boolean isLoginException,
                                       boolean isSourceImage, String videoPath, String imagePath, String activeType,
                                       String deviceInfo, HttpCallbacks.Callback<FaceCompareResponse> callback) {

        // Selects the body by certType. "idCard" with isLoginException uses FaceIdVideoParams, and
        // "idCard" without it uses IdCardUploadParams. "none" uses NoneUploadParams. Any other
        // value sends nothing and the callback is never invoked, and a null certType throws
        // NullPointerException here.
        if (certType.equals("idCard")) {
            if (isLoginException) {
                FaceIdVideoParams videoParams = new FaceIdVideoParams();
                // The stored deviceInfo is whatever BaseRequest.addLiveImageInfo returns for the
                // caller's string, not the raw argument.
                videoParams.deviceInfo = BaseRequest.addLiveImageInfo(deviceInfo);
                videoParams.activeType = activeType;
                // transSwitch is set to the literal "1" in every branch of both upload methods.
                videoParams.transSwitch = "1";
                // When isSourceImage is true no video is attached. videoFile stays null and is
                // still handed to createMessageId below, so the message id is computed without a
                // video.
                if (isSourceImage){
                    Logger.e("GetFaceCompareResultMidMode","ID_CARD upload video is null");
                    videoParams.videoFile = null;
                }else {
                    videoParams.videoFile = new File(videoPath);
                }
                // The image is attached in every branch; new File does not check that imagePath
                // exists.
                videoParams.imageFile = new File(imagePath);
                // If createMessageId throws, the exception is only printed and messageId keeps its
                // default null, and the upload below is still sent.
                try {
                    videoParams.messageId = FaceVideoEncoder.createMessageId(videoParams.imageFile,
                            videoParams.videoFile,FaceVerifySdk.getInstance().getTrackingPayload());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // orderNo was read from BaseRequest when videoParams was constructed, so the
                // Tag_orderNo query value and the orderNo in the JSON body are the same string.
                request.newRequest(normalUrlApi + "?Tag_orderNo=" + videoParams.orderNo).uploadBody(videoParams).execute(callback);
            } else {
                IdCardUploadParams videoParams = new IdCardUploadParams();
                videoParams.deviceInfo = BaseRequest.addLiveImageInfo(deviceInfo);
                videoParams.activeType = activeType;
                videoParams.transSwitch = "1";
                if (isSourceImage){
                    Logger.e("GetFaceCompareResultMidMode","ID_CARD upload video is null");
                    videoParams.videoFile = null;
                }else {
                    videoParams.videoFile  = new File(videoPath);
                    // Logs the video size in whole kilobytes using integer division, for example
                    // 1,536,000 bytes gives 1500. File.length() returns 0 for a file that does not
                    // exist.
                    Logger.debug("livili","requestExe VideoSize="+videoParams.videoFile.length()/1024);
                }
                videoParams.imageFile = new File(imagePath);
                try {
                    videoParams.messageId = FaceVideoEncoder.createMessageId(videoParams.imageFile,
                            videoParams.videoFile,FaceVerifySdk.getInstance().getTrackingPayload());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                request.newRequest(normalUrlApi + "?Tag_orderNo=" + videoParams.orderNo).uploadBody(videoParams).execute(callback);
            }
        } else if (certType.equals("none")) {
            // The "none" path carries neither a face id nor any encrypted identity field.
            NoneUploadParams noneUploadParams = new NoneUploadParams();
            noneUploadParams.deviceInfo = BaseRequest.addLiveImageInfo(deviceInfo);
            noneUploadParams.activeType = activeType;
            noneUploadParams.transSwitch = "1";
            if (isSourceImage){
                Logger.e("GetFaceCompareResultMidMode","NONE upload video is null");
                noneUploadParams.videoFile = null;
            }else {
                noneUploadParams.videoFile = new File(videoPath);
            }
            noneUploadParams.imageFile = new File(imagePath);
            try {
                noneUploadParams.messageId = FaceVideoEncoder.createMessageId(noneUploadParams.imageFile,
                        noneUploadParams.videoFile,FaceVerifySdk.getInstance().getTrackingPayload());
            } catch (Exception e) {
                e.printStackTrace();
            }
            request.newRequest(normalUrlApi + "?Tag_orderNo=" + noneUploadParams.orderNo).uploadBody(noneUploadParams).execute(callback);
        }
    }

    /**
     * 包含sourcephoto时采集视频上传
     *
     */
    public static void uploadFaceVideoWithSource(HttpClient request, String normalUrlApi, boolean isLoginException,
                                                 String sourcePhotoType, String sourcePhotoStr, boolean isSourceImage,
                                                 boolean isSourceWithInit, String videoPath, String imagePath,
                                                 String activeType, String deviceInfo, HttpCallbacks.Callback<FaceCompareResponse> callback) {

        // Branch order matters here: isLoginException wins over isSourceWithInit. The
        // login-exception path sends FaceIdVideoParams and drops sourcePhotoType and
        // sourcePhotoStr entirely.
        if (isLoginException) {
            FaceIdVideoParams videoParams = new FaceIdVideoParams();
            videoParams.deviceInfo = BaseRequest.addLiveImageInfo(deviceInfo);
            videoParams.activeType = activeType;
            videoParams.transSwitch = "1";
            if (isSourceImage){
                Logger.e("GetFaceCompareResultMidMode","ID_CARD upload video is null");
                videoParams.videoFile = null;
            }else {
                videoParams.videoFile = new File(videoPath);
            }
            videoParams.imageFile = new File(imagePath);
            try {
                videoParams.messageId = FaceVideoEncoder.createMessageId(videoParams.imageFile,
                        videoParams.videoFile,FaceVerifySdk.getInstance().getTrackingPayload());
            } catch (Exception e) {
                e.printStackTrace();
            }
            request.newRequest(normalUrlApi + "?Tag_orderNo=" + videoParams.orderNo).uploadBody(videoParams).execute(callback);
        } else if (isSourceWithInit) {
            // Adds the caller's source photo to the encrypted name, id type, id number and AES key
            // that SourceImageUploadParams reads from BaseRequest.
            SourceImageUploadParams videoParams = new SourceImageUploadParams();
            videoParams.sourcePhotoType = sourcePhotoType;
            videoParams.sourcePhotoStr = sourcePhotoStr;
            videoParams.deviceInfo = BaseRequest.addLiveImageInfo(deviceInfo);
            videoParams.activeType = activeType;
            videoParams.transSwitch = "1";
            if (isSourceImage){
                Logger.e("GetFaceCompareResultMidMode","SRC_IMG upload video is null");
                videoParams.videoFile = null;
            }else {
                videoParams.videoFile = new File(videoPath);
            }
            videoParams.imageFile = new File(imagePath);
            try {
                videoParams.messageId = FaceVideoEncoder.createMessageId(videoParams.imageFile,
                        videoParams.videoFile,FaceVerifySdk.getInstance().getTrackingPayload());
            } catch (Exception e) {
                e.printStackTrace();
            }
            request.newRequest(normalUrlApi + "?Tag_orderNo=" + videoParams.orderNo).uploadBody(videoParams).execute(callback);
        } else {
            // Reached only when both isLoginException and isSourceWithInit are false; sends the
            // source photo with no encrypted identity fields.
            SourcePhotoUploadParams videoParams = new SourcePhotoUploadParams();
            videoParams.sourcePhotoType = sourcePhotoType;
            videoParams.sourcePhotoStr = sourcePhotoStr;
            videoParams.deviceInfo = BaseRequest.addLiveImageInfo(deviceInfo);
            videoParams.activeType = activeType;
            videoParams.transSwitch = "1";
            if (isSourceImage){
                Logger.e("GetFaceCompareResultMidMode","SRC_IMG upload video is null");
                videoParams.videoFile = null;
            }else {
                videoParams.videoFile = new File(videoPath);
            }
            videoParams.imageFile = new File(imagePath);
            try {
                videoParams.messageId = FaceVideoEncoder.createMessageId(videoParams.imageFile,
                        videoParams.videoFile,FaceVerifySdk.getInstance().getTrackingPayload());
            } catch (Exception e) {
                e.printStackTrace();
            }
            request.newRequest(normalUrlApi + "?Tag_orderNo=" + videoParams.orderNo).uploadBody(videoParams).execute(callback);
        }

    }

    /**
     * 人脸比对结果返回的数据结构
     */
    public static class FaceCompareResponse extends BaseResponse<FaceCompareResult> {
    }

    /**
     * Upload body for the face-id path. Fields with initializers take their values from
     * BaseRequest at construction, and the rest are assigned by the upload methods before sending.
     */
    public static class FaceIdVideoParams extends BaseRequest {
        public String csrfToken = getCsrfToken();
        public String deviceInfo;
        public String version = getVersion();
        public String orderNo = getOrderNo();
        public String faceId = getFaceId();
        public String activeType;
        public String transSwitch;
        public String rotate = getRotate();
        public String messageId;
        /**
         * imageFile and videoFile are not written by toJson; they exist only on the object handed
         * to uploadBody.
         */
        public File imageFile;
        public File videoFile;


        /**
         * Serializes only the nine string fields into one JSON object. HashMap keeps no key order,
         * so the order of keys in the output is not fixed.
         */
        @Override
        public String toJson() {
            Map map = new HashMap();
            map.put("csrfToken", csrfToken);
            map.put("deviceInfo", deviceInfo);
            map.put("version", version);
            map.put("orderNo", orderNo);
            map.put("faceId", faceId);
            map.put("activeType", activeType);
            map.put("transSwitch", transSwitch);
            map.put("rotate", rotate);
            map.put("messageId", messageId);
            return new JSONObject(map).toString();
        }

    }

    /**
     * Smallest upload body, used only for certType "none": no face id and no identity fields, and
     * toJson writes eight string fields.
     */
    public static class NoneUploadParams extends BaseRequest {
        public String csrfToken = getCsrfToken();
        public String deviceInfo;
        public String version = getVersion();
        public String orderNo = getOrderNo();
        public String activeType;
        public String transSwitch;
        public String rotate = getRotate();
        public String messageId;
        public File imageFile;
        public File videoFile;

        @Override
        public String toJson() {
            Map map = new HashMap();
            map.put("csrfToken", csrfToken);
            map.put("deviceInfo", deviceInfo);
            map.put("version", version);
            map.put("orderNo", orderNo);
            map.put("activeType", activeType);
            map.put("transSwitch", transSwitch);
            map.put("rotate", rotate);
            map.put("messageId", messageId);
            return new JSONObject(map).toString();
        }
    }

    /**
     * Holds every field of IdCardUploadParams plus the two source-photo fields; toJson writes all
     * fourteen string fields.
     */
    public static class SourceImageUploadParams extends BaseRequest {
        public String csrfToken = getCsrfToken();
        public String deviceInfo;
        public String version = getVersion();
        public String orderNo = getOrderNo();
        public String encryptedName = getEncryptedName();
        public String idType = getIdType();
        public String encryptedIdNo = getEncryptedIdNo();
        public String encryptedAESKey = getEncryptedAesKey();
        public String activeType;
        public String transSwitch;
        public String rotate = getRotate();
        public String messageId;
        public String sourcePhotoType;
        public String sourcePhotoStr;
        public File imageFile;
        public File videoFile;

        @Override
        public String toJson() {
            Map map = new HashMap();
            map.put("csrfToken", csrfToken);
            map.put("deviceInfo", deviceInfo);
            map.put("version", version);
            map.put("orderNo", orderNo);
            map.put("encryptedName", encryptedName);
            map.put("idType", idType);
            map.put("encryptedIdNo", encryptedIdNo);
            map.put("encryptedAESKey", encryptedAESKey);
            map.put("activeType", activeType);
            map.put("transSwitch", transSwitch);
            map.put("rotate", rotate);
            map.put("messageId", messageId);
            map.put("sourcePhotoType", sourcePhotoType);
            map.put("sourcePhotoStr", sourcePhotoStr);
            return new JSONObject(map).toString();
        }

    }

    /**
     * Source-photo body without identity data; toJson writes its ten string fields and leaves out
     * the two File fields.
     */
    public static class SourcePhotoUploadParams extends BaseRequest {
        public String csrfToken = getCsrfToken();
        public String deviceInfo;
        public String version = getVersion();
        public String orderNo = getOrderNo();
        public String activeType;
        public String transSwitch;
        public String rotate = getRotate();
        public String messageId;
        public File imageFile;
        public File videoFile;
        public String sourcePhotoType;
        public String sourcePhotoStr;

        @Override
        public String toJson() {
            Map map = new HashMap();
            map.put("csrfToken", csrfToken);
            map.put("deviceInfo", deviceInfo);
            map.put("version", version);
            map.put("orderNo", orderNo);
            map.put("activeType", activeType);
            map.put("transSwitch", transSwitch);
            map.put("rotate", rotate);
            map.put("messageId", messageId);
            map.put("sourcePhotoType", sourcePhotoType);
            map.put("sourcePhotoStr", sourcePhotoStr);
            return new JSONObject(map).toString();
        }

    }

    /**
     * Identity-card body: toJson writes twelve string fields, four of them the encrypted identity
     * values read from BaseRequest at construction.
     */
    public static class IdCardUploadParams extends BaseRequest {
        public String csrfToken = getCsrfToken();
        public String deviceInfo;
        public String version = getVersion();
        public String orderNo = getOrderNo();
        public String encryptedName = getEncryptedName();
        public String idType = getIdType();
        public String encryptedIdNo = getEncryptedIdNo();
        public String encryptedAESKey = getEncryptedAesKey();
        public String activeType;
        public String transSwitch;
        public String rotate = getRotate();
        public String messageId;
        public File imageFile;
        public File videoFile;


        @Override
        public String toJson() {
            Map map = new HashMap();
            map.put("csrfToken", csrfToken);
            map.put("deviceInfo", deviceInfo);
            map.put("version", version);
            map.put("orderNo", orderNo);
            map.put("encryptedName", encryptedName);
            map.put("idType", idType);
            map.put("encryptedIdNo", encryptedIdNo);
            map.put("encryptedAESKey", encryptedAESKey);
            map.put("activeType", activeType);
            map.put("transSwitch", transSwitch);
            map.put("rotate", rotate);
            map.put("messageId", messageId);
            return new JSONObject(map).toString();
        }

    }

    /**
     * Data part of FaceCompareResponse. All four values are declared as strings, so any numeric
     * meaning such as a rate or similarity score is left to whoever reads the result.
     */
    public static class FaceCompareResult implements Serializable {
        public String liveRate;
        public String similarity;
        public String sign;
        public String retry;
    }


}
