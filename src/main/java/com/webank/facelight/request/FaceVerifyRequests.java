/*
 * Builds the multipart upload that sends the captured face photo, an optional video and the
 * light-check values for verification, then posts it. All five request types follow one pattern:
 * session and identity values are copied from the BaseRequest statics at construction, the
 * caller's file paths and light values are assigned afterwards, and toJson turns the string fields
 * into JSON. Two dispatch methods choose the type: uploadFaceVideo goes by compareType and a
 * faceId flag, and uploadFaceVideoWithIds goes by the faceId and encryption flags. Each path
 * computes a message id from the photo, the video and the SDK tracking payload before posting, and
 * the response arrives as VerifyResultCallback.
 */
package com.webank.facelight.request;

import com.webank.common.log.Logger;
import com.webank.base.net.BaseResponse;
import com.webank.facelight.core.FaceVerifySdk;
import com.webank.facelight.core.FaceVideoEncoder;
import com.webank.mbank.http.HttpCall;
import com.webank.mbank.http.HttpClient;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FaceVerifyRequests {

    /**
     * Request for compare type none: session values only, with no identity fields.
     */
    public static class PlainVerifyRequest extends BaseRequest {

        /**
         * These initializers run at construction, so they copy whatever the BaseRequest statics
         * hold at that moment; setters called later do not reach this instance.
         */
        public String csrfToken = getCsrfToken();
        public String deviceInfo = getDeviceInfo();
        public String version = getVersion();
        public String orderNo = getOrderNo();
        public String rotate = getRotate();

        /**
         * messageId and the three light values are not set by the constructor; the dispatch
         * methods assign them after construction.
         */
        public String messageId;
        public String lightDiffStr;
        public String lightDiffLux;
        public String luxJudge;
        /**
         * lightEnabled, photoFile and videoFile are not part of the toJson output.
         */
        public boolean lightEnabled;

        /**
         * videoFile is null when the caller passes noVideo.
         */
        public File photoFile;
        public File videoFile;

        /**
         * Writes only the string fields, nine keys in all; messageId may be null if creating the
         * message id failed.
         */
        @Override
        public String toJson() {

            Map<String, String> params = new HashMap<>();
            params.put("csrfToken", csrfToken);
            params.put("deviceInfo", deviceInfo);
            params.put("version", version);
            params.put("orderNo", orderNo);
            params.put("lightDiffStr", lightDiffStr);
            params.put("lightDiffLux", lightDiffLux);
            params.put("luxJudge", luxJudge);
            params.put("rotate", rotate);
            params.put("messageId", messageId);

            JSONObject jsonObject = new JSONObject(params);
            return jsonObject.toString();
        }
    }

    /**
     * Used when neither a faceId nor the encryption flag is set; adds a caller-supplied source
     * photo, its type and its string, to the session values.
     */
    public static class SourcePhotoVerifyRequest extends BaseRequest {

        public String csrfToken = getCsrfToken();
        public String deviceInfo = getDeviceInfo();
        public String version = getVersion();
        public String orderNo = getOrderNo();
        public String rotate = getRotate();
        public String lightDiffStr;
        public String lightDiffLux;
        public String luxJudge;
        public String messageId;
        /**
         * sourcePhotoStr and sourcePhotoType come straight from the caller's idCardSourceStr and
         * idCardSourceType.
         */
        public String sourcePhotoStr;
        public String sourcePhotoType;

        public boolean lightEnabled;

        public File photoFile;
        public File videoFile;

        @Override
        public String toJson() {

            Map<String, String> params = new HashMap<>();
            params.put("csrfToken", csrfToken);
            params.put("deviceInfo", deviceInfo);
            params.put("version", version);
            params.put("orderNo", orderNo);
            params.put("sourcePhotoType", sourcePhotoType);
            params.put("sourcePhotoStr", sourcePhotoStr);
            params.put("lightDiffStr", lightDiffStr);
            params.put("lightDiffLux", lightDiffLux);
            params.put("luxJudge", luxJudge);
            params.put("rotate", rotate);
            params.put("messageId", messageId);

            JSONObject jsonObject = new JSONObject(params);
            return jsonObject.toString();
        }
    }

    /**
     * Identity request for compare type idCard without a faceId, reached only from
     * uploadFaceVideo; carries the encrypted name and id number, the id type and the encrypted
     * key.
     */
    public static class IdCardVerifyRequest extends BaseRequest {

        public String csrfToken = getCsrfToken();
        public String deviceInfo = getDeviceInfo();
        public String version = getVersion();
        public String orderNo = getOrderNo();
        public String encryptedName = getEncryptedName();
        public String idType = getIdType();
        public String encryptedIdNo = getEncryptedIdNo();
        public String encryptedAesKey = getEncryptedAesKey();
        public String rotate = getRotate();
        public String lightDiffStr;
        public String lightDiffLux;
        public String luxJudge;
        public String messageId;

        public boolean lightEnabled;

        public File photoFile;
        public File videoFile;

        @Override
        public String toJson() {
            Map<String, String> params = new HashMap<>();
            params.put("csrfToken", csrfToken);
            params.put("deviceInfo", deviceInfo);
            params.put("version", version);
            params.put("orderNo", orderNo);
            params.put("encryptedName", encryptedName);
            params.put("idType", idType);
            params.put("encryptedIdNo", encryptedIdNo);
            // The JSON key encryptedAESKey differs in case from the field name.
            params.put("encryptedAESKey", encryptedAesKey);
            params.put("lightDiffStr", lightDiffStr);
            params.put("lightDiffLux", lightDiffLux);
            params.put("luxJudge", luxJudge);
            params.put("rotate", rotate);
            params.put("messageId", messageId);

            JSONObject jsonObject = new JSONObject(params);
            return jsonObject.toString();
        }
    }

    /**
     * Combines the identity request and the source photo request; used by uploadFaceVideoWithIds
     * when encryptedWhenIdNull is true.
     */
    public static class IdCardEncryptedVerifyRequest extends BaseRequest{

        public String csrfToken = getCsrfToken();
        public String deviceInfo = getDeviceInfo();
        public String version = getVersion();
        public String orderNo = getOrderNo();
        public String encryptedName = getEncryptedName();
        public String idType = getIdType();
        public String encryptedIdNo = getEncryptedIdNo();
        public String encryptedAesKey = getEncryptedAesKey();
        public String rotate = getRotate();
        public String lightDiffStr;
        public String lightDiffLux;
        public String luxJudge;
        public String messageId;
        public String sourcePhotoType;
        public String sourcePhotoStr;

        public boolean lightEnabled;

        public File photoFile;
        public File videoFile;

        @Override
        public String toJson() {

            Map<String, String> params = new HashMap<>();
            params.put("csrfToken", csrfToken);
            params.put("deviceInfo", deviceInfo);
            params.put("version", version);
            params.put("orderNo", orderNo);
            params.put("encryptedName", encryptedName);
            params.put("idType", idType);
            params.put("encryptedIdNo", encryptedIdNo);
            params.put("encryptedAESKey", encryptedAesKey);
            params.put("rotate", rotate);
            params.put("messageId", messageId);
            params.put("sourcePhotoType", sourcePhotoType);
            params.put("sourcePhotoStr", sourcePhotoStr);
            params.put("lightDiffStr", lightDiffStr);
            params.put("lightDiffLux", lightDiffLux);
            params.put("luxJudge", luxJudge);

            JSONObject jsonObject = new JSONObject(params);
            return jsonObject.toString();
        }
    }

    /**
     * Sends faceId in place of the identity fields; used by uploadFaceVideo for idCard with
     * faceIdFlow, and by uploadFaceVideoWithIds when useFaceId is true.
     */
    public static class FaceIdVerifyRequest extends BaseRequest {

        public String csrfToken = getCsrfToken();
        public String deviceInfo = getDeviceInfo();
        public String version = getVersion();
        public String orderNo = getOrderNo();
        public String faceId = getFaceId();
        public String rotate = getRotate();
        public String lightDiffStr;
        public String lightDiffLux;
        public String luxJudge;
        public String messageId;

        public boolean lightEnabled;

        public File photoFile;
        public File videoFile;

        @Override
        public String toJson() {
            Map<String, String> params = new HashMap<>();
            params.put("csrfToken", csrfToken);
            params.put("deviceInfo", deviceInfo);
            params.put("version", version);
            params.put("orderNo", orderNo);
            params.put("faceId", faceId);
            params.put("lightDiffStr", lightDiffStr);
            params.put("lightDiffLux", lightDiffLux);
            params.put("luxJudge", luxJudge);
            params.put("rotate", rotate);
            params.put("messageId", messageId);

            JSONObject jsonObject = new JSONObject(params);
            return jsonObject.toString();
        }
    }

    /**
     * Verification result payload; a different type from CompareRequests.CompareResult despite the
     * same simple name, so an import must pick the right one.
     */
    public static class CompareResult implements Serializable {
        public String similarity;
        public String liveRate;
        public String retry;
        public String sign;
    }

    public static class VerifyResultCallback extends BaseResponse<CompareResult> {
    }

    /**
     * Chooses the body by compareType: none sends PlainVerifyRequest, and idCard sends
     * FaceIdVerifyRequest when faceIdFlow is true, otherwise IdCardVerifyRequest. compareType must
     * not be null, and any other value posts nothing, so callback is never called. faceIdFlow is
     * ignored for none.
     */
    public static void uploadFaceVideo(HttpClient httpClient, String urlSuffix, String compareType, boolean faceIdFlow, boolean noVideo,
                                       String currentPhotoFile, String currentVideoFile, String lightDiffStr,
                                       String lightDiffLux, String luxJudge, final HttpCall.HttpCallback<VerifyResultCallback> callback) {
        if (compareType.equals("none")) {
            PlainVerifyRequest plainVerifyRequest = new PlainVerifyRequest();
            // lightEnabled comes from the SDK's grey-list check at send time, not from a
            // parameter.
            plainVerifyRequest.lightEnabled = FaceVerifySdk.getInstance().isInGreyList();
            if (noVideo) {
                // When noVideo is true, currentVideoFile is never read and may be null; in the
                // other branch a null path makes new File throw NullPointerException.
                plainVerifyRequest.videoFile = null;
                Logger.e("livili", "null video");
            } else {
                plainVerifyRequest.videoFile = new File(currentVideoFile);
                Logger.e("livili", "has video");
            }
            // currentPhotoFile must be non-null, because new File throws on a null path; the
            // file's existence is not checked here.
            plainVerifyRequest.photoFile = new File(currentPhotoFile);
            plainVerifyRequest.lightDiffStr = lightDiffStr;
            plainVerifyRequest.lightDiffLux = lightDiffLux;
            plainVerifyRequest.luxJudge = luxJudge;
            // Any exception from createMessageId is printed and swallowed: messageId stays null
            // and the request is still posted.
            try {
                // The tracking payload is fetched from the SDK singleton at send time, so the
                // message id reflects its current state.
                plainVerifyRequest.messageId = FaceVideoEncoder.createMessageId(
                        plainVerifyRequest.photoFile, plainVerifyRequest.videoFile,
                        FaceVerifySdk.getInstance().getTrackingPayload());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Unlike the compare upload, the order number is added with ?, so urlSuffix must not
            // already contain a query string; the body goes as multipart rather than as JSON.
            httpClient.post(urlSuffix + "?Tag_orderNo=" + plainVerifyRequest.orderNo).multipartBody(plainVerifyRequest).execute(callback);
        } else if (compareType.equals("idCard")) {
            // Both branches fill the same fields in the same order; only the request type differs.
            if (faceIdFlow) {
                FaceIdVerifyRequest faceIdVerifyRequest = new FaceIdVerifyRequest();
                faceIdVerifyRequest.lightEnabled = FaceVerifySdk.getInstance().isInGreyList();
                if (noVideo) {
                    faceIdVerifyRequest.videoFile = null;
                    Logger.e("livili", "null video");
                } else {
                    faceIdVerifyRequest.videoFile = new File(currentVideoFile);
                    Logger.e("livili", "has video");
                }
                faceIdVerifyRequest.photoFile = new File(currentPhotoFile);
                faceIdVerifyRequest.lightDiffStr = lightDiffStr;
                faceIdVerifyRequest.lightDiffLux = lightDiffLux;
                faceIdVerifyRequest.luxJudge = luxJudge;
                try {
                    faceIdVerifyRequest.messageId = FaceVideoEncoder.createMessageId(
                            faceIdVerifyRequest.photoFile, faceIdVerifyRequest.videoFile,
                            FaceVerifySdk.getInstance().getTrackingPayload());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                httpClient.post(urlSuffix + "?Tag_orderNo=" + faceIdVerifyRequest.orderNo).multipartBody(faceIdVerifyRequest).execute(callback);
            } else {
                IdCardVerifyRequest idCardVerifyRequest = new IdCardVerifyRequest();
                idCardVerifyRequest.lightEnabled = FaceVerifySdk.getInstance().isInGreyList();
                if (noVideo) {
                    idCardVerifyRequest.videoFile = null;
                    Logger.e("livili", "null video");
                } else {
                    idCardVerifyRequest.videoFile = new File(currentVideoFile);
                    Logger.e("livili", "has video");
                }
                idCardVerifyRequest.photoFile = new File(currentPhotoFile);
                idCardVerifyRequest.lightDiffStr = lightDiffStr;
                idCardVerifyRequest.lightDiffLux = lightDiffLux;
                idCardVerifyRequest.luxJudge = luxJudge;
                try {
                    idCardVerifyRequest.messageId = FaceVideoEncoder.createMessageId(
                            idCardVerifyRequest.photoFile, idCardVerifyRequest.videoFile,
                            FaceVerifySdk.getInstance().getTrackingPayload());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                httpClient.post(urlSuffix + "?Tag_orderNo=" + idCardVerifyRequest.orderNo).multipartBody(idCardVerifyRequest).execute(callback);
            }
        }
    }


    /**
     * Chooses the body by flags alone, with no compareType: useFaceId sends FaceIdVerifyRequest
     * and ignores the source photo arguments. Otherwise encryptedWhenIdNull picks
     * IdCardEncryptedVerifyRequest, else SourcePhotoVerifyRequest, and both carry idCardSourceType
     * and idCardSourceStr. Every flag combination reaches a post. Example: useFaceId false with
     * encryptedWhenIdNull true sends the encrypted identity fields together with the source photo.
     */
    public static void uploadFaceVideoWithIds(HttpClient httpClient, final String urlSuffix, final boolean useFaceId,
                                              String idCardSourceType, String idCardSourceStr,
                                              boolean noVideo, boolean encryptedWhenIdNull, String currentPhotoFile, String currentVideoFile,
                                              String lightDiffStr, String lightDiffLux, String luxJudge, final HttpCall.HttpCallback<VerifyResultCallback> callback) {
        if (useFaceId) {
            FaceIdVerifyRequest faceIdVerifyRequest = new FaceIdVerifyRequest();
            faceIdVerifyRequest.lightEnabled = FaceVerifySdk.getInstance().isInGreyList();

            if (noVideo) {
                faceIdVerifyRequest.videoFile = null;
                Logger.e("livili", "null video");
            } else {
                faceIdVerifyRequest.videoFile = new File(currentVideoFile);
                Logger.e("livili", "has video");
            }
            faceIdVerifyRequest.photoFile = new File(currentPhotoFile);
            faceIdVerifyRequest.lightDiffStr = lightDiffStr;
            faceIdVerifyRequest.lightDiffLux = lightDiffLux;
            faceIdVerifyRequest.luxJudge = luxJudge;
            try {
                faceIdVerifyRequest.messageId = FaceVideoEncoder.createMessageId(
                        faceIdVerifyRequest.photoFile, faceIdVerifyRequest.videoFile,
                        FaceVerifySdk.getInstance().getTrackingPayload());
            } catch (Exception e) {
                e.printStackTrace();
            }
            httpClient.post(urlSuffix + "?Tag_orderNo=" + faceIdVerifyRequest.orderNo).multipartBody(faceIdVerifyRequest).execute(callback);
        } else {
            // The identity fields come from the BaseRequest statics, so they must be set before
            // this point even though no parameter carries them.
            if (encryptedWhenIdNull) {
                IdCardEncryptedVerifyRequest idCardEncryptedVerifyRequest = new IdCardEncryptedVerifyRequest();
                idCardEncryptedVerifyRequest.lightEnabled = FaceVerifySdk.getInstance().isInGreyList();

                // Assigned after construction because, unlike the identity values, they are not
                // held in BaseRequest.
                idCardEncryptedVerifyRequest.sourcePhotoType = idCardSourceType;
                idCardEncryptedVerifyRequest.sourcePhotoStr = idCardSourceStr;

                if (noVideo) {
                    idCardEncryptedVerifyRequest.videoFile = null;
                    Logger.e("livili", "null video");
                } else {
                    idCardEncryptedVerifyRequest.videoFile = new File(currentVideoFile);
                    Logger.e("livili", "has video");
                }
                idCardEncryptedVerifyRequest.photoFile = new File(currentPhotoFile);
                idCardEncryptedVerifyRequest.lightDiffStr = lightDiffStr;
                idCardEncryptedVerifyRequest.lightDiffLux = lightDiffLux;
                idCardEncryptedVerifyRequest.luxJudge = luxJudge;
                try {
                    idCardEncryptedVerifyRequest.messageId = FaceVideoEncoder.createMessageId(
                            idCardEncryptedVerifyRequest.photoFile, idCardEncryptedVerifyRequest.videoFile,
                            FaceVerifySdk.getInstance().getTrackingPayload());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                httpClient.post(urlSuffix + "?Tag_orderNo=" + idCardEncryptedVerifyRequest.orderNo).multipartBody(idCardEncryptedVerifyRequest).execute(callback);
            } else {
                // Used when useFaceId and encryptedWhenIdNull are both false; sends no identity
                // fields, only the source photo with the session values.
                SourcePhotoVerifyRequest sourcePhotoVerifyRequest = new SourcePhotoVerifyRequest();
                sourcePhotoVerifyRequest.lightEnabled = FaceVerifySdk.getInstance().isInGreyList();

                sourcePhotoVerifyRequest.sourcePhotoType = idCardSourceType;
                sourcePhotoVerifyRequest.sourcePhotoStr = idCardSourceStr;

                if (noVideo) {
                    sourcePhotoVerifyRequest.videoFile = null;
                    Logger.e("livili", "null video");
                } else {
                    sourcePhotoVerifyRequest.videoFile = new File(currentVideoFile);
                    Logger.e("livili", "has video");
                }
                sourcePhotoVerifyRequest.photoFile = new File(currentPhotoFile);
                sourcePhotoVerifyRequest.lightDiffStr = lightDiffStr;
                sourcePhotoVerifyRequest.lightDiffLux = lightDiffLux;
                sourcePhotoVerifyRequest.luxJudge = luxJudge;
                try {
                    sourcePhotoVerifyRequest.messageId = FaceVideoEncoder.createMessageId(
                            sourcePhotoVerifyRequest.photoFile, sourcePhotoVerifyRequest.videoFile,
                            FaceVerifySdk.getInstance().getTrackingPayload());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Uses the same ?Tag_orderNo= form as the other multipart posts.
                httpClient.post(urlSuffix + "?Tag_orderNo=" + sourcePhotoVerifyRequest.orderNo).multipartBody(sourcePhotoVerifyRequest).execute(callback);
            }
        }
    }
}
