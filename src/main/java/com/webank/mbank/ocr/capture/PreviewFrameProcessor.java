/*
 * Takes camera preview frames, checks each one locally through native routines for sharpness, a
 * card border and card size, and uploads a JPEG of a good frame for server recognition of an ID
 * card, bank card, driver license or vehicle license. onPreviewFrame drops the first 300 ms of
 * preview, then hands one frame at a time to detectFrame on the handler set through setHandler.
 * The frameReady flag stays false while a frame is being checked or uploaded, and resetFrameReady
 * or handleRetry sets it back. Two good frames in a row lead to the upload method for the card
 * type, which saves the frame with saveFrameToFile and posts it. The response handler then fills a
 * result object taken from OcrSettings and calls finishCapture, or asks for another frame, or ends
 * with showFailure. Counters of consecutive failures choose guidance tips, and showTip rate-limits
 * those tips on the main thread.
 */
package com.webank.mbank.ocr.capture;

import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.tencent.fujikoli.recdetectdemo.Jni.ScanRecNative;
import com.webank.common.log.Logger;
import com.webank.base.net.BaseResponse;
import com.webank.common.thread.ThreadOperate;
import com.webank.mbank.http.HttpCall;
import com.webank.mbank.ocr.OcrSettings;
import com.webank.mbank.ocr.OcrSettings.SdkType;
import com.webank.mbank.ocr.net.BankCardInfo;
import com.webank.mbank.ocr.net.DriverLicenseInfo;
import com.webank.mbank.ocr.net.DriverLicenseOcrApi;
import com.webank.mbank.ocr.net.EXBankCardResult;
import com.webank.mbank.ocr.net.EXIDCardResult;
import com.webank.mbank.ocr.net.IdCardInfo;
import com.webank.mbank.ocr.net.IdCardOcrApi;
import com.webank.mbank.ocr.net.IdCardOcrV2Api;
import com.webank.mbank.ocr.net.OcrConfig;
import com.webank.mbank.ocr.net.OcrRecognizeApi;
import com.webank.mbank.ocr.net.VehicleLicenseFrontInfo;
import com.webank.mbank.ocr.net.VehicleLicenseInfo;
import com.webank.mbank.ocr.net.VehicleLicenseOcrApi;
import com.webank.mbank.ocr.net.VehicleLicenseOcrV2Api;
import com.webank.mbank.ocr.net.VehicleLicenseTranscript;
import com.webank.mbank.ocr.ui.CaptureActivity;
import com.webank.mbank.ocr.ui.component.PreviewMaskView;
import com.webank.mbank.ocr.tools.AppState;
import com.webank.mbank.ocr.tools.FramingRectManager;
import com.webank.mbank.ocr.util.GeometryUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Used as the camera's preview callback. Construct it while the activity is alive, then call
 * setHandler before frames arrive, because setHandler also reads the preview size that detection
 * and saving use.
 */
public class PreviewFrameProcessor implements Camera.PreviewCallback {
    /**
     * The OcrSettings singleton, set in initState. The error code, error message and tip text are
     * written and read through it.
     */
    private OcrSettings ocrManager;

    private static final String logTag = "a";

    private PreviewMaskView maskView;
    private FramingRectManager cameraHelper;
    private long frameCount = 0;
    private Handler handler;
    private Rect captureRect;
    /**
     * Pixel area of previewCaptureRect, recomputed for each frame that has a border. It is the
     * denominator of the size ratio.
     */
    double captureArea = 0;
    /**
     * Minimum native blur score for a frame to count as sharp. Scores at or above this value pass.
     */
    private float blurThreshold;
    /**
     * Smallest share of the capture rectangle that the detected card area must fill.
     */
    private float ratioThreshold;
    /**
     * Length of a failure streak at which a tip is shown. The check is an equality, so each streak
     * shows its tip once.
     */
    private int errorTipCount;
    /**
     * JPEG file shared by the front side, the bank card and the driver license. Each save
     * overwrites it.
     */
    private File frontImageFile;
    /**
     * JPEG file for back sides. It is created only outside bank card mode.
     */
    private File backImageFile;
    private int cardType;//0:idcard, 1:bankcard, 2:driver license, 3:vehicle license
    private CaptureActivity activity;
    /**
     * Chooses the bank card framing rectangle, detector and blur threshold, and the rotation
     * applied before saving.
     */
    private boolean isBankCard;
    /**
     * Gate that lets onPreviewFrame hand off a frame. It is false from the handoff until detection
     * or the server round trip asks for another frame.
     */
    private boolean frameReady = true;
    private int[] pointBuffer = new int[8];
    /**
     * The four detected corners in order, in the coordinates the native detector returns.
     */
    private Point[] cornerPoints;
    private EXIDCardResult idCardResult;
    /**
     * Last card number read that did not have 16 or 19 digits. A second identical read confirms
     * it.
     */
    private EXBankCardResult bankCardResult;
    /**
     * "0" for the front side and "1" for the back side. It is passed to OcrConfig.setCardType
     * before an ID card upload.
     */
    private String frontFlag;
    private String cardSideFlag;
    private Point previewSize;//预览原始尺寸，旋转时注意长宽兑换
    /**
     * Screen size from FramingRectManager. It is used with previewSize to scale the framing
     * rectangle into preview coordinates.
     */
    private Point screenSize;
    private float scaleX;
    private float scaleY;
    /**
     * Capture rectangle in preview pixels, recomputed for every frame that is checked.
     */
    private Rect previewCaptureRect;

    /**
     * Vehicle license result objects from OcrSettings, set only when cardType is 3.
     */
    private VehicleLicenseFrontInfo vehicleFrontResult;
    private VehicleLicenseTranscript vehicleBackResult;

    /**
     * Maps the SDK type to cardType: the Normal, FrontSide and BackSide types give 0, the bank
     * type gives 1, the driver license type gives 2, and every other type gives 3. The activity is
     * read from the reference once, so it must still exist here, because initState uses it at
     * once.
     */
    public PreviewFrameProcessor(WeakReference<CaptureActivity> activityRef, boolean isBankCard) {
        this.activity = activityRef.get();
        this.isBankCard = isBankCard;
        if (OcrSettings.getInstance().getSdkType().equals(SdkType.WBOCRSDKTypeNormal) || OcrSettings.getInstance().getSdkType().equals(SdkType.WBOCRSDKTypeFrontSide) || OcrSettings.getInstance().getSdkType().equals(SdkType.WBOCRSDKTypeBackSide)) {
            cardType = 0;
        } else {
            if(OcrSettings.getInstance().getSdkType().equals(SdkType.WBOCRSDKTypeBankSide)){
                cardType = 1;
            }
            else if(OcrSettings.getInstance().getSdkType().equals(SdkType.WBOCRSDKTypeDriverLicenseSide)){
                cardType = 2;
            }
            else{
                cardType = 3;
            }
        }
        // Must come after cardType is set, because initState picks the result objects by cardType.
        initState();
    }

    /**
     * Success needs code "0" and a non-null result. On success it records the code and message,
     * fills the front or back fields of idCardResult, copies sign, order number and ocrId, and
     * finishes capture. Any other code keeps the server's retry value if one is given, else "1".
     * An empty code is recorded as -30000. Both failure paths end in handleRetry.
     */
    private void handleIdCardResult(BaseResponse baseResponse, IdCardInfo result) {
        String retry = "1";
        if (!TextUtils.isEmpty(baseResponse.code)) {
            if ("0".equals(baseResponse.code) && result != null)//成功
            {
                ocrManager.setErrorCode(baseResponse.code);
                ocrManager.setErrorMsg(baseResponse.msg);
                // Only the Normal type stores ocrId in OcrConfig, and that makes the next
                // uploadIdCardImage call take the V2 endpoint.
                if (OcrSettings.getInstance().getSdkType().equals(SdkType.WBOCRSDKTypeNormal)) {
                    // type is 0 for Normal, 1 for FrontSide and 2 for any other type reaching
                    // here.
                    idCardResult.type = 0;
                    OcrConfig.setOcrId(result.ocrId);
                } else if (OcrSettings.getInstance().getSdkType().equals(SdkType.WBOCRSDKTypeFrontSide)) {
                    idCardResult.type = 1;
                } else {
                    idCardResult.type = 2;
                }
                // The side comes from the activity, the same way uploadIdCardFrame chose the file.
                // The front gets the front image with the name fields; the back gets the back
                // image with authority and validity.
                if (activity.isIdCard()) {
                    idCardResult.frontImageSrc = frontImageFile.getAbsolutePath();
                    idCardResult.name = result.name;
                    idCardResult.sex = result.sex;
                    idCardResult.nation = result.nation;
                    idCardResult.birth = result.birth;
                    idCardResult.address = result.address;
                    idCardResult.idcard = result.idcard;
                    idCardResult.frontWarning = result.warning;
                    idCardResult.frontMultiWarning = result.multiWarning;
                    idCardResult.frontClarity = result.clarity;
                    idCardResult.frontCrop = result.frontCrop;
                } else {
                    idCardResult.backImageSrc = backImageFile.getAbsolutePath();
                    idCardResult.authority = result.authority;
                    idCardResult.validDate = result.validDate;
                    idCardResult.backWarning = result.warning;
                    idCardResult.backMultiWarning = result.multiWarning;
                    idCardResult.backClarity = result.clarity;
                    idCardResult.backCrop = result.backCrop;
                }
                idCardResult.sign = result.sign;
                idCardResult.orderNo = result.orderNo;
                idCardResult.ocrId = result.ocrId;
                // Returns without calling handleRetry, so frameReady stays false and no further
                // frames are checked.
                activity.finishCapture();
                Logger.info(logTag, "总共耗时:" + (System.currentTimeMillis() - activity.startTime));
                return;
            } else {
                Logger.info(logTag, Build.MODEL + "_NO1_" + "第 " + frameCount + "帧后台返回的结果是" + baseResponse.msg);
                ocrManager.setErrorCode(baseResponse.code);
                ocrManager.setErrorMsg(baseResponse.msg);
                // A retry of "1" asks for another frame; any other value ends with showFailure.
                if (result != null && !TextUtils.isEmpty(result.retry))
                    retry = result.retry;
            }
        } else {
            ocrManager.setErrorCode("-30000");
            ocrManager.setErrorMsg("baseResponse code is null");
        }
        handleRetry(retry);
    }

    /**
     * A number with 16 or 19 digits is accepted at once. Any other length, empty included, needs
     * the same number on two responses in a row: the first read is stored in bankCardResult and
     * another frame is requested. A matching next read is saved; a different one replaces the
     * stored number and waits again. For example, an 18-digit read X is stored and a second X is
     * saved.
     */
    private void handleBankCardResult(BaseResponse baseResponse, BankCardInfo result) {
        String retry = "1";
        if (!TextUtils.isEmpty(baseResponse.code)) {
            if ("0".equals(baseResponse.code) && result != null)//成功
            {
                Logger.info(logTag, "卡号 is " + result.bankcardNo);
                String cardNum = result.bankcardNo;
                if (!TextUtils.isEmpty(cardNum) && (cardNum.length() == 16 || cardNum.length() == 19)) {
                    saveBankCardResult(baseResponse, result);
                } else {
                    if (bankCardResult == null) {
                        bankCardResult = new EXBankCardResult();
                        bankCardResult.bankcardNo = result.bankcardNo;
                        // Reopens the frame gate directly and shows no tip, unlike handleRetry.
                        resetFrameReady();
                    } else {
                        if (!TextUtils.equals(bankCardResult.bankcardNo, result.bankcardNo)) {
                            bankCardResult.bankcardNo = result.bankcardNo;
                            resetFrameReady();
                        } else {
                            saveBankCardResult(baseResponse, result);
                        }
                    }
                }
                // Returns after either saving or asking for another frame, so handleRetry is never
                // reached on code "0" with a result.
                return;
            } else {
                Log.d(logTag, "onFinish onSuccess code=" + baseResponse.code);
                Log.d(logTag, "onFinish result.retry=" + (result != null ? result.retry : null));
                ocrManager.setErrorCode(baseResponse.code);
                ocrManager.setErrorMsg(baseResponse.msg);
                if (result != null && !TextUtils.isEmpty(result.retry)) {
                    retry = result.retry;
                } else {
                    Log.d(logTag, "onFinish result.retry ----");
                }
            }
        } else {
            ocrManager.setErrorCode("-30000");
            ocrManager.setErrorMsg("baseResponse code is null");
        }
        handleRetry(retry);
    }

    /**
     * On success the image path is written onto the server result itself, which is stored whole in
     * OcrSettings, and capture finishes. Failures follow the same retry rules as the ID card
     * handler.
     */
    private void handleDriverLicenseResult(BaseResponse baseResponse, DriverLicenseInfo result) {
        String retry = "1";
        if (!TextUtils.isEmpty(baseResponse.code)) {
            if ("0".equals(baseResponse.code) && result != null) {
                Logger.info(logTag, "驾驶证 is " + result.toString());
                result.imageSrc = frontImageFile.getAbsolutePath();
                OcrSettings.getInstance().setDriverLicenseInfo(result);
                OcrSettings.getInstance().setErrorCode(baseResponse.code);
                OcrSettings.getInstance().setErrorMsg(baseResponse.msg);
                activity.finishCapture();
                return;
            } else {
                ocrManager.setErrorCode(baseResponse.code);
                ocrManager.setErrorMsg(baseResponse.msg);
                if (result != null && !TextUtils.isEmpty(result.retry)) {
                    retry = result.retry;
                }
            }
        } else {
            ocrManager.setErrorCode("-30000");
            ocrManager.setErrorMsg("baseResponse code is null");
        }
        handleRetry(retry);
    }

    /**
     * On success it records code and message and always stores orderNo in OcrConfig. It stores
     * ocrId only for the normal vehicle type, which makes later uploads in that mode use the V2
     * endpoint.
     */
    private void handleVehicleLicenseResult(BaseResponse baseResponse, VehicleLicenseInfo result) {
        String retry = "1";
        if (!TextUtils.isEmpty(baseResponse.code)) {
            if ("0".equals(baseResponse.code) && result != null)//成功
            {
                ocrManager.setErrorCode(baseResponse.code);
                ocrManager.setErrorMsg(baseResponse.msg);
                if (OcrSettings.getInstance().getSdkType().equals(SdkType.WBOCRSDKTypeVehicleLicenseNormal)) {
                    OcrConfig.setOcrId(result.ocrId);
                }
                OcrConfig.setOrderNo(result.orderNo);
                // A vehicleLicenseSide of "1" fills the front-page object with the front image.
                // Any other value fills the back-page object with the back image.
                if(result.vehicleLicenseSide.equals("1")){
                    Log.d(logTag,"驾驶证结果正页:" + result.toString());
                    vehicleFrontResult.orderNo = result.orderNo;
                    vehicleFrontResult.ocrId = result.ocrId;
                    vehicleFrontResult.sign = result.sign;
                    vehicleFrontResult.imageSrc = frontImageFile.getAbsolutePath();
                    vehicleFrontResult.plateNo = result.plateNo;
                    vehicleFrontResult.vehicleType = result.vehicleType;
                    vehicleFrontResult.owner = result.owner;
                    vehicleFrontResult.address = result.address;
                    vehicleFrontResult.useCharacter = result.useCharacter;
                    vehicleFrontResult.model = result.model;
                    vehicleFrontResult.vin = result.vin;
                    vehicleFrontResult.engineNo = result.engineNo;
                    vehicleFrontResult.registeDate = result.registeDate;
                    vehicleFrontResult.issueDate = result.issueDate;
                    vehicleFrontResult.licenseStamp = result.licenseStamp;
                }
                else{
                    Log.d(logTag,"驾驶证结果副页:" + result.toString());
                    vehicleBackResult.orderNo = result .orderNo;
                    vehicleBackResult.ocrId = result.ocrId;
                    vehicleBackResult.sign = result.sign;
                    vehicleBackResult.imageSrc = backImageFile.getAbsolutePath();
                    vehicleBackResult.authorizedCarryCapacity = result.authorizedCarryCapacity;
                    vehicleBackResult.authorizedLoadQuality = result.authorizedLoadQuality;
                    vehicleBackResult.fileNumber = result.fileNumber;
                    vehicleBackResult.total = result.total;
                    vehicleBackResult.inspectionRecord = result.inspectionRecord;
                    vehicleBackResult.externalDimensions = result.externalDimensions;
                    vehicleBackResult.totalQuasiTractionMass = result.totalQuasiTractionMass;
                    vehicleBackResult.curbWeright = result.curbWeright;
                    vehicleBackResult.licensePlateNum = result.licensePlateNum;

                }
                activity.finishCapture();
                Logger.info(logTag, "总共耗时:" + (System.currentTimeMillis() - activity.startTime));
                return;
            } else {
                Logger.info(logTag, Build.MODEL + "_NO1_" + "第 " + frameCount + "帧后台返回的结果是" + baseResponse.msg);
                ocrManager.setErrorCode(baseResponse.code);
                ocrManager.setErrorMsg(baseResponse.msg);
                if (result != null && !TextUtils.isEmpty(result.retry))
                    retry = result.retry;
            }
        } else {
            ocrManager.setErrorCode("-30000");
            ocrManager.setErrorMsg("baseResponse code is null");
        }
        handleRetry(retry);
    }

    /**
     * Timestamps used only to log the upload round-trip time.
     */
    private long uploadStartTime;
    private long responseTime;

    /**
     * Sends the saved image to the ID card upload path. The query tag joins the app id and the
     * order number with no separator. A network failure sets error 100101 and calls
     * handleRetry("0"), which ends capture. A null response sets -30000 and asks for another
     * frame.
     */
    private void uploadIdCardImage(File bitmapFile) {
        uploadStartTime = System.currentTimeMillis();
        OcrConfig.setCardType(frontFlag);//1: 返回反面, 0: 返回正面
        // ocrId is set by handleIdCardResult after a successful read in Normal mode, so the second
        // side of a Normal capture goes through V2.
        if (!TextUtils.isEmpty(OcrConfig.getOcrId())) {
            IdCardOcrV2Api.uploadIdCardV2("api/ocrapp/upload?Tag_orderNo=" + OcrConfig.getAppId() + OcrConfig.getOrderNo(), bitmapFile, AppState.getInstance().isEnabled(), new HttpCall.HttpCallback<IdCardOcrV2Api.IdCardV2Response>() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFinish(HttpCall httpCall) {

                }

                @Override
                public void onFailed(HttpCall httpCall, HttpCall.HttpErrorInfo errorInfo, int errOrCode, String errMsg, IOException exception) {
                    responseTime = System.currentTimeMillis();
                    Logger.info(logTag, "网络返回数据时刻耗时：" + (responseTime - uploadStartTime));
                    ocrManager.setErrorCode("100101");
                    ocrManager.setErrorMsg("网络出小差啦");
                    // "0" makes handleRetry show the failure screen instead of waiting for another
                    // frame.
                    handleRetry("0");
                }

                @Override
                public void onSuccess(HttpCall httpCall, IdCardOcrV2Api.IdCardV2Response response) {
                    responseTime = System.currentTimeMillis();
                    Logger.info(logTag, "网络返回数据时刻耗时：" + (responseTime - uploadStartTime));
                    if (response != null) {
                        handleIdCardResult(response, response.result);
                    } else {
                        ocrManager.setErrorCode("-30000");
                        ocrManager.setErrorMsg("内部服务异常");
                        Logger.error(logTag, "baseResponse is null！");
                        handleRetry("1");
                    }
                }
            });
        } else {
            IdCardOcrApi.uploadIdCard("api/ocrapp/upload?Tag_orderNo=" + OcrConfig.getAppId() + OcrConfig.getOrderNo(), bitmapFile, AppState.getInstance().isEnabled(),
                    new HttpCall.HttpCallback<IdCardOcrApi.IdCardResponse>() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onFinish(HttpCall httpCall) {

                        }

                        @Override
                        public void onFailed(HttpCall httpCall, HttpCall.HttpErrorInfo errorInfo, int errOrCode, String errMsg, IOException exception) {
                            responseTime = System.currentTimeMillis();
                            ocrManager.setErrorCode("100101");
                            ocrManager.setErrorMsg("网络出小差啦");
                            handleRetry("0");
                        }

                        @Override
                        public void onSuccess(HttpCall httpCall, IdCardOcrApi.IdCardResponse response) {
                            responseTime = System.currentTimeMillis();
                            if (response != null) {
                                handleIdCardResult(response, response.result);
                                Logger.info(logTag, "网络返回数据处理：" + (System.currentTimeMillis() - responseTime));
                            } else {
                                ocrManager.setErrorCode("-30000");
                                ocrManager.setErrorMsg("内部服务异常");
                                Logger.error(logTag, "baseResponse is null！");
                                handleRetry("1");
                            }
                        }
                    });
        }
    }


    /**
     * Mirrors the ID card upload for vehicle licenses. The side flag is set in OcrConfig before
     * the request.
     */
    private void uploadVehicleLicenseImage(File bitmapFile) {
        uploadStartTime = System.currentTimeMillis();
        OcrConfig.setVehicleLicenseSide(cardSideFlag);//1: 正页, 2: 副页
        // Same V2 switch as the ID card upload. In normal vehicle mode, ocrId comes from
        // handleVehicleLicenseResult.
        if (!TextUtils.isEmpty(OcrConfig.getOcrId())) {
             VehicleLicenseOcrV2Api.uploadVehicleLicenseV2("api/vehiclelicenseocrapp/upload?Tag_orderNo=" + OcrConfig.getAppId() + OcrConfig.getOrderNo(), bitmapFile, new HttpCall.HttpCallback<VehicleLicenseOcrV2Api.VehicleLicenseV2Response>() {
                 @Override
                 public void onStart() {

                 }

                 @Override
                 public void onFinish(HttpCall httpCall) {

                 }

                 @Override
                 public void onFailed(HttpCall httpCall, HttpCall.HttpErrorInfo errorInfo, int errOrCode, String errMsg, IOException exception) {
                     responseTime = System.currentTimeMillis();
                     Logger.info(logTag, "网络返回数据时刻耗时：" + (responseTime - uploadStartTime));
                     ocrManager.setErrorCode("100101");
                     ocrManager.setErrorMsg("网络出小差啦");
                     handleRetry("0");
                 }

                 @Override
                 public void onSuccess(HttpCall httpCall, VehicleLicenseOcrV2Api.VehicleLicenseV2Response response) {
                     responseTime = System.currentTimeMillis();
                     Logger.info(logTag, "网络返回数据时刻耗时：" + (responseTime - uploadStartTime));
                     if (response != null) {
                         handleVehicleLicenseResult(response, response.result);
                     } else {
                         ocrManager.setErrorCode("-30000");
                         ocrManager.setErrorMsg("内部服务异常");
                         Logger.error(logTag, "baseResponse is null！");
                         handleRetry("1");
                     }
                 }
             });
        } else {
            VehicleLicenseOcrApi.uploadVehicleLicense("api/vehiclelicenseocrapp/upload?Tag_orderNo=" + OcrConfig.getAppId() + OcrConfig.getOrderNo(), bitmapFile,
                    new HttpCall.HttpCallback<VehicleLicenseOcrApi.VehicleLicenseResponse>() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onFinish(HttpCall httpCall) {

                        }

                        @Override
                        public void onFailed(HttpCall httpCall, HttpCall.HttpErrorInfo errorInfo, int errOrCode, String errMsg, IOException exception) {
                            responseTime = System.currentTimeMillis();
                            ocrManager.setErrorCode("100101");
                            ocrManager.setErrorMsg("网络出小差啦");
                            handleRetry("0");
                        }

                        @Override
                        public void onSuccess(HttpCall httpCall, VehicleLicenseOcrApi.VehicleLicenseResponse response) {
                            responseTime = System.currentTimeMillis();
                            if (response != null) {
                                handleVehicleLicenseResult(response, response.result);
                                Logger.info(logTag, "网络返回数据处理：" + (System.currentTimeMillis() - responseTime));
                            } else {
                                ocrManager.setErrorCode("-30000");
                                ocrManager.setErrorMsg("内部服务异常");
                                Logger.error(logTag, "baseResponse is null！");
                                handleRetry("1");
                            }
                        }
                    });
        }
    }



    /**
     * Only the exact string "1" reopens the frame gate and shows the current tip from OcrSettings.
     * Anything else, null included, passes that tip to activity.showFailure and leaves the gate
     * closed.
     */
    private void handleRetry(String retry) {
        if ("1".equals(retry)) {
            frameReady = true;
            showTip(ocrManager.getTip());
        } else {
            Log.d(logTag, "serverFailCallback onFinish not 1");
            activity.showFailure(ocrManager.getTip());
        }
    }

    /**
     * Per-frame timing, a count of frames handed to detectFrame, and the last blur score, all used
     * for logs.
     */
    private long detectStartTime;
    private int detectFrameCount = 0;
    private double blurValue;

    /**
     * Runs on the handler thread, one frame at a time. It converts the capture region natively,
     * then checks in order: the blur score against blurThreshold, a detected border, and the
     * card's area ratio against ratioThreshold. Each failing check increments its own counter,
     * zeroes the others and okCount, and reopens the gate. A passing frame increments okCount, and
     * from the second pass in a row the frame goes to the upload for cardType, which keeps the
     * gate closed.
     */
    private void detectFrame(byte[] data, int width, int height) {
        detectFrameCount++;
        Log.d(logTag, "rsmith previewCaptureRect == null");
        // Screen width pairs with preview height and screen height with preview width, because the
        // preview's sides are swapped relative to the screen. A 1080x1920 screen with a 1920x1080
        // preview gives scales of 1.0 and 1.0.
        scaleX = screenSize.x / (float) previewSize.y;
        scaleY = screenSize.y / (float) previewSize.x;
        previewCaptureRect = isBankCard ? cameraHelper.getBankCardPreviewRect(scaleX, scaleY) : cameraHelper.getIdCardPreviewRect(scaleX, scaleY);
        Logger.info(logTag, "jdoe nativeDetect screenSize:" + screenSize.toString() + "  预览width:" + width + " height:" + height);
        Logger.info(logTag, "jdoe nativeDetect previewCaptureRect:" + previewCaptureRect.toString());
        detectStartTime = System.currentTimeMillis();
        // The blur and card-detect calls below take no image, and they are called only after this
        // conversion of the same frame.
        ScanRecNative.nativeYUV2RGB(data, width, height, previewCaptureRect.left, previewCaptureRect.top, previewCaptureRect.right, previewCaptureRect.bottom);
        long s1 = System.currentTimeMillis();
        Logger.info(logTag, "【第" + detectFrameCount + "帧】nativeYUV2RGB: " + (s1 - detectStartTime));
        // The detector fills four x,y pairs, so corner n is at points[2n] and points[2n+1].
        int[] points = new int[8];
        long e2 = System.currentTimeMillis();
        blurValue = ScanRecNative.nativeBlurDetect();
        long e3 = System.currentTimeMillis();
        Logger.info(logTag, "【第" + detectFrameCount + "帧】nativeBlurDetect[" + blurValue + "]:" + (e3 - e2));
        if (blurValue >= blurThreshold) {//清晰
            long s3 = System.currentTimeMillis();
            if (isBankCard) {
                ScanRecNative.nativeBankCardDetect(points, 1.5, 2.0);
            } else {
                ScanRecNative.nativeIDCardDetect(points, 1.5, 2.0);
            }
            long e4 = System.currentTimeMillis();
            Logger.info(logTag, "nativeIDCardDetect:" + (e4 - s3));
            // A zero first x coordinate is read as no border. The array starts zeroed, so an array
            // the detector left untouched also means no border.
            if (points[0] != 0) {//识别到边框
                cornerPoints = new Point[]{new Point(points[0], points[1]), new Point(points[2], points[3]), new Point(points[4], points[5]), new Point(points[6], points[7]),};
                // Side lengths a, b, c and d around the quadrilateral. The area is
                // sqrt((s-a)(s-b)(s-c)(s-d)) with s as half the perimeter, which is exact for a
                // rectangle: sides 400, 250, 400, 250 give s = 650 and sqrt(250*400*250*400) =
                // 100000 = 400*250.
                double length = GeometryUtils.distance(cornerPoints[0], cornerPoints[1]);
                double wide = GeometryUtils.distance(cornerPoints[1], cornerPoints[2]);
                double height1 = GeometryUtils.distance(cornerPoints[2], cornerPoints[3]);
                double wide1 = GeometryUtils.distance(cornerPoints[3], cornerPoints[0]);
                double halfPrim = (length + wide + height1 + wide1) / 2;
                double area = Math.sqrt((halfPrim - length) * (halfPrim - wide) * (halfPrim - height1) * (halfPrim - wide1));
                captureArea = (previewCaptureRect.width()) * (previewCaptureRect.height());
                // Fraction of the capture rectangle the card covers. For example, 100000 over a
                // 500x320 rectangle (160000) gives 0.625, which passes any ratioThreshold up to
                // 0.625.
                double realPercent = area / captureArea;
                long e5 = System.currentTimeMillis();
                Logger.info(logTag, "   realPercent is " + realPercent + "  耗时 " + (e5 - e4));
                if (realPercent < ratioThreshold) {
                    Logger.info(logTag, detectFrameCount + ",当前宽占比太小:" + realPercent);
                    blurErrorCount = 0;
                    borderErrorCount = 0;
                    okCount = 0;
                    sizeErrorCount++;
                    // Equality means the tip is shown once, when the streak reaches errorTipCount,
                    // not on every later frame. The activity must also allow tips.
                    if (activity.isTipEnabled()  && sizeErrorCount == errorTipCount) {
                        showTip("请靠近一点");
                    }
                    resetFrameReady();
                    return;
                }
                // frameCount counts only frames that pass the size check; getFrameCount exposes
                // it.
                frameCount++;
                if (activity.isTipEnabled()) {
                    Logger.info(logTag, "2秒后可以改变了");
                    activity.setTipEnabled(true);
                }
                blurErrorCount = 0;
                borderErrorCount = 0;
                sizeErrorCount = 0;
                okCount++;
                // handleRetry does not reset okCount. After a server round trip that asks for a
                // retry, okCount is still 2 or more, so the next passing frame uploads at once.
                if (okCount == 2 || okCount > 2)//连续两次才能有结果
                {
                    Logger.info(logTag, "okCount>=2才能上传");
                    OcrSettings.getInstance().setDetectSuccess(true);
                    Logger.info(logTag, "idcard离线检测成功耗时：" + (System.currentTimeMillis() - activity.startTime));
                    // Each upload method saves the whole preview frame, not only the converted
                    // capture region.
                    if (cardType == 0) {
                        uploadIdCardFrame(data);
                    } else if (cardType == 1) {
                        uploadBankCardFrame(data);
                    } else if(cardType == 2){
                        uploadDriverLicenseFrame(data);
                    }
                    else if(cardType == 3){
                        uploadVehicleLicenseFrame(data);
                    }
                } else {
                    resetFrameReady();
                }
            } else {
                Logger.info(logTag, "找不到边框");
                blurErrorCount = 0;
                borderErrorCount++;
                sizeErrorCount = 0;
                okCount = 0;
                if (activity.isTipEnabled()  && borderErrorCount == errorTipCount) {
                    // The tip text depends on the card kind, the side reported by the activity,
                    // and which side OcrSettings says is selected.
                    String warningTip = "";
                    if (isBankCard){
                        warningTip = "请将银行卡对齐边框，避免反光";
                    }
                    else{
                        if(activity.isIdCard()){
                            if (OcrSettings.getInstance().isFrontSideSelected()) {
                                warningTip = "请将人像面对齐边框，避免反光";
                            } else if (OcrSettings.getInstance().isBackSideSelected()) {
                                Log.d(logTag, "RSMITH111111111");
                                warningTip = "请将行驶证正页对齐边框，避免反光";
                            } else {
                                Log.d(logTag, "RSMITH222222");
                                warningTip = "请将驾驶证对齐边框，避免反光";
                            }
                        }
                        else{
                            if (OcrSettings.getInstance().isFrontSideSelected()) {
                                warningTip = "请将国徽面对齐边框，避免反光";
                            } else if (OcrSettings.getInstance().isBackSideSelected()) {
                                warningTip = "请将行驶证副页对齐边框，避免反光";
                            } else {
                                warningTip = "请将驾驶证对齐边框，避免反光";
                            }
                        }
                    }
                    showTip(warningTip);
                }
                resetFrameReady();
            }
        } else {
            Logger.info(logTag, detectFrameCount + "图片模糊   " + blurValue);
            blurErrorCount++;
            borderErrorCount = 0;
            sizeErrorCount = 0;
            okCount = 0;
            if (activity.isTipEnabled()  && blurErrorCount == errorTipCount) {
                showTip("请重新对准，避免模糊及反光");
            }
            resetFrameReady();
        }
    }

    private long firstFrameTime;
    private boolean firstFrame = true;

    /**
     * Called for every preview frame. Frames are handed off only when frameReady is true. The flag
     * is cleared here before posting, so later frames are skipped until detection or the upload
     * path sets it again.
     */
    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        Log.d(logTag, "onPreviewFrame---------");
        if (firstFrame) {
            firstFrame = false;
            firstFrameTime = System.currentTimeMillis();
            Logger.info(logTag, "start preview time:" + firstFrameTime);
        }
        // firstFrameTime is set on the first call, so frames are dropped for 300 ms from then. A
        // frame at 250 ms is dropped; one at 320 ms is considered.
        if (System.currentTimeMillis() - firstFrameTime < 300) {
            Logger.info(logTag, "preview throw away first second data!");
            return;
        }
        try {
            if (frameReady) {
                frameReady = false;

                // handler must already be set through setHandler. The preview width and height
                // come from OcrSettings when the task runs, not from previewSize.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (camera == null)
                            return;
                        detectFrame(data, OcrSettings.getInstance().getPreviewWidth(), OcrSettings.getInstance().getPreviewHeight());
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the whole preview frame, not only the capture region, as a JPEG at quality 40. Bank
     * card frames are first rotated a quarter turn with rotateYuv and their sides swapped, so a
     * 1920x1080 preview is saved as 1080x1920; other cards are saved as captured. Returns false if
     * the file cannot be opened, or flushed and closed, and callers then reopen the frame gate.
     */
    private boolean saveFrameToFile(byte[] data, File file) {
        long s1 = System.currentTimeMillis();
        int width = previewSize.x;
        int height = previewSize.y;
        if (isBankCard) {
            long s2 = System.currentTimeMillis();
            data = rotateYuv(data, width, height);
            long e2 = System.currentTimeMillis();
            Logger.info("vvi", "rotate YUV" + (e2 - s2));
            width = previewSize.y;
            height = previewSize.x;
        }
        Rect rect = new Rect(0, 0, width, height);
        YuvImage yuvImg = new YuvImage(data, ImageFormat.NV21, width, height, null);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        yuvImg.compressToJpeg(rect, 40, fos);
        try {
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        Logger.info(logTag, " getBitMapFile[" + (file.length() / 1024) + "KB]:" + (System.currentTimeMillis() - s1));
        return true;
    }

    /**
     * Copies the server result into the OcrSettings bank card object and decodes the Base64
     * card-number photo into a bitmap before finishing capture. The image path is the front file,
     * the only file bank card mode writes.
     */
    private void saveBankCardResult(BaseResponse baseResponse, BankCardInfo result) {
        ocrManager.setErrorCode(baseResponse.code);
        ocrManager.setErrorMsg(baseResponse.msg);
        bankCardSdkResult.ocrId = result.ocrId;
        bankCardSdkResult.bankcardNo = result.bankcardNo;
        bankCardSdkResult.orderNo = result.orderNo;
        bankCardSdkResult.bankcardValidDate = result.bankcardValidDate;
        bankCardSdkResult.warningCode = result.warningCode;
        bankCardSdkResult.warningMsg = result.warningMsg;
        byte[] decodedString = Base64.decode(result.bankcardNoPhoto, Base64.DEFAULT);
        bankCardSdkResult.bankcardNoPhoto = BitmapFactory.decodeByteArray(decodedString, 0,
                decodedString.length);
        bankCardSdkResult.imageSrc = frontImageFile.getAbsolutePath();
        bankCardSdkResult.multiWarningCode = result.multiWarningCode;
        bankCardSdkResult.multiWarningMsg = result.multiWarningMsg;
        bankCardSdkResult.clarity = result.clarity;
        activity.finishCapture();
    }

    /**
     * OcrSettings' bank card result object, set in initState only in bank card mode.
     */
    private EXBankCardResult bankCardSdkResult;

    /**
     * Consecutive counts of blurry, borderless, too-small and good frames. Each branch of
     * detectFrame increments one of them and zeroes the rest.
     */
    private int blurErrorCount;
    private int borderErrorCount;
    private int sizeErrorCount;
    private int okCount;

    /**
     * tipReady blocks new tips from the moment one is shown until resetTipRunnable runs
     * errorTipDelay ms later on the handler.
     */
    private boolean tipReady = true;
    Runnable resetTipRunnable = new Runnable() {

        @Override
        public void run() {
            tipReady = true;
        }
    };
    /**
     * Milliseconds a shown tip holds off the next one, read from OcrSettings.
     */
    private int errorTipDelay;

    /**
     * Skips a tip equal to the text already on screen, or one that arrives while tipReady is
     * false. tipReady is cleared inside the main-thread runnable after the view is updated.
     */
    private void showTip(final String tipStr) {
        if (!maskView.getTipInfo().equals(tipStr) && tipReady) {
            ThreadOperate.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    maskView.setTipInfo(tipStr);
                    maskView.invalidate();
                    tipReady = false;
                    if (handler != null)
                        handler.postDelayed(resetTipRunnable, errorTipDelay);
                }
            });
        }
    }

    // Rotates an NV21 frame by 90 degrees: Y plane column by column from the bottom row up,
    // interleaved chroma plane written backwards from the end of the buffer.
    private byte[] rotateYuv(byte[] data, int w, int h) {
        // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes, so
        // the buffer is 1.5 times the pixel count: 1920x1080 gives 3110400 bytes.
        int y_size = w * h;
        int buffser_size = y_size * 3 / 2;
        byte[] data_rotate = new byte[buffser_size];
        int k = 0;

        // Output luma is written row by row: old column i, read from the bottom row up, becomes
        // new row i, so the result is h wide and w tall. For w=4 and h=2 the luma order becomes
        // bytes 4,0,5,1,6,2,7,3.
        for (int i = 0; i < w; i++) {
            // nPos starts at the last row and moves up one row, w bytes, for each pixel.
            int nPos = (h - 1) * w;

            for (int j = 0; j < h; j++) {
                data_rotate[k] = data[nPos + i];
                k++;
                nPos -= w;

            }
        }

        // Chroma is written backwards from the end of the buffer, taking byte pairs from the
        // rightmost pair leftward. Within each pair the odd-offset byte is written first, so read
        // forwards each pair keeps its original byte order.
        int maxpos = buffser_size - 1;
        for (int i = w - 1; i > 0; i = i - 2) {
            int uPos = y_size + i;
            int vPos = uPos - 1;

            // Walks the h/2 chroma rows, moving uPos and vPos down one chroma row of w bytes each
            // step.
            for (int j = 0; j < h / 2; j++) {
                data_rotate[maxpos--] = data[uPos];
                data_rotate[maxpos--] = data[vPos];
                uPos += w;
                vPos += w;

            }
        }
        return data_rotate;
    }


    /**
     * Runs once, from the constructor. It creates the ocr folder under the app files directory and
     * the image files No_1.jpg and, outside bank card mode, No_2.jpg; creation failures are only
     * printed. It then picks the framing rectangle, blur threshold and result objects by mode, and
     * reads the ratio threshold, tip count and tip delay from OcrSettings.
     */
    private void initState() {
        frameCount = 0;
        maskView = this.activity.getMaskView();
        ocrManager = OcrSettings.getInstance();
        String path = this.activity.getFilesDir().getAbsolutePath() + "/ocr/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }

        {
            frontImageFile = new File(path + "No_1.jpg");
            if (!frontImageFile.exists()) {
                try {
                    frontImageFile.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        cameraHelper = FramingRectManager
                .getInstance(this.activity.getApplicationContext());
        screenSize = cameraHelper.getScreenSize();
        if (!isBankCard) {
            {
                backImageFile = new File(path + "No_2.jpg");
                if (!backImageFile.exists()) {
                    try {
                        backImageFile.createNewFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // captureRect is in screen coordinates. detectFrame takes its own preview-space
            // rectangle from FramingRectManager.
            captureRect = cameraHelper.getIdCardFramingRect(screenSize);
            blurThreshold = ocrManager.getBlurThreshold();
            // Driver license mode, cardType 2, takes no result object here; its handler stores the
            // server result in OcrSettings directly.
            if(cardType == 0){
                idCardResult = ocrManager.getIdCardResult();
            }
            else if(cardType == 3){
                vehicleFrontResult = ocrManager.getVehicleFrontResult();
                vehicleBackResult = ocrManager.getVehicleBackResult();
            }
        } else {
            captureRect = cameraHelper.getBankCardFramingRect(screenSize);
            blurThreshold = ocrManager.getBankBlurThreshold();
            // The fixed 0.55 overwrites the value just read, so bank card mode always uses 0.55.
            blurThreshold = 0.55f;//银行卡的模糊阀值先使用默认值
            bankCardSdkResult = ocrManager.getBankCardResult();
        }
        ratioThreshold = ocrManager.getRatioThreshold();
        errorTipCount = ocrManager.getTipCountThreshold();
        errorTipDelay = ocrManager.getTipDelay();
    }



    /**
     * Uses a single API, with no V2 switch and no side flag. Failure and null-response handling
     * match the other uploads.
     */
    private void uploadDriverLicenseImage(File bitmapFile) {
        uploadStartTime = System.currentTimeMillis();
        DriverLicenseOcrApi.uploadDriverLicense("api/driverlicenseocrapp/upload?Tag_orderNo=" + OcrConfig.getAppId() + OcrConfig.getOrderNo(), bitmapFile, new HttpCall.HttpCallback<DriverLicenseOcrApi.DriverLicenseResponse>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish(HttpCall httpCall) {

            }

            @Override
            public void onFailed(HttpCall httpCall, HttpCall.HttpErrorInfo errorInfo, int errOrCode, String errMsg, IOException exception) {
                responseTime = System.currentTimeMillis();
                ocrManager.setErrorCode("100101");
                ocrManager.setErrorMsg("网络出小差啦");
                Logger.error(logTag, "user no net！" + errMsg);
                handleRetry("0");
            }

            @Override
            public void onSuccess(HttpCall httpCall, DriverLicenseOcrApi.DriverLicenseResponse response) {
                responseTime = System.currentTimeMillis();
                if (response != null){
                    handleDriverLicenseResult(response, response.result);
                }
                else {
                    ocrManager.setErrorCode("-30000");
                    ocrManager.setErrorMsg("内部服务异常");
                    Logger.error(logTag, "内部服务异常");
                    handleRetry("1");
                }
            }
        });

    }


    /**
     * activity.isIdCard() picks the side: true saves to the front file with flag "0", false saves
     * to the back file with flag "1". A failed save reopens the gate without contacting the
     * server.
     */
    private void uploadIdCardFrame(byte[] data) {
        frontFlag = (activity.isIdCard() ? "0" : "1");
        if (activity.isIdCard()) {//识别到正面
            if (saveFrameToFile(data, frontImageFile)) {
                uploadIdCardImage(frontImageFile);
            } else {
                resetFrameReady();
            }
        } else {//识别到反面
            if (saveFrameToFile(data, backImageFile)) {
                uploadIdCardImage(backImageFile);
            } else {
                resetFrameReady();
            }
        }
    }

    /**
     * Reopens the frame gate without a tip. It is used after local rejections and failed saves.
     */
    private void resetFrameReady() {
        frameReady = true;
    }

    /**
     * Bank card frames always go to the front file.
     */
    private void uploadBankCardFrame(byte[] data) {
        if (saveFrameToFile(data, frontImageFile)) {
            uploadBankCardImage(frontImageFile);
        } else {
            resetFrameReady();
        }
    }
    /**
     * Chooses the side the same way as the ID card path, with activity.isIdCard() meaning the
     * front page.
     */
    private void uploadVehicleLicenseFrame(byte[] data) {
        cardSideFlag = (activity.isIdCard() ? "1" : "2");//1: 正页, 2: 副页
        if (activity.isIdCard()) {//识别到正面
            if (saveFrameToFile(data, frontImageFile)) {
                uploadVehicleLicenseImage(frontImageFile);
            } else {
                resetFrameReady();
            }
        } else {//识别到反面
            if (saveFrameToFile(data, backImageFile)) {
                uploadVehicleLicenseImage(backImageFile);
            } else {
                resetFrameReady();
            }
        }
    }

    /**
     * The driver license has one side, so the front file is always used.
     */
    private void uploadDriverLicenseFrame(byte[] data) {
        if (saveFrameToFile(data, frontImageFile)) {
            uploadDriverLicenseImage(frontImageFile);
        } else {
            resetFrameReady();
        }
    }
    /**
     * The bank card goes through OcrRecognizeApi with no V2 switch. A network failure ends capture
     * with the failure screen; a null response asks for another frame.
     */
    private void uploadBankCardImage(File bitmapFile) {
        uploadStartTime = System.currentTimeMillis();
        OcrRecognizeApi.recognize("api/bankcardocrapp/upload?Tag_orderNo=" +
                OcrConfig.getAppId() + OcrConfig.getOrderNo(), bitmapFile, new HttpCall.HttpCallback<OcrRecognizeApi.OcrRecognizeResponse>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish(HttpCall httpCall) {

            }

            @Override
            public void onFailed(HttpCall httpCall, HttpCall.HttpErrorInfo errorInfo, int errOrCode, String errMsg, IOException exception) {
                Log.d(logTag, "onFinish onFailed");
                responseTime = System.currentTimeMillis();
                ocrManager.setErrorCode("100101");
                ocrManager.setErrorMsg("网络出小差啦");
                Logger.error(logTag, "user no net！" + errMsg);
                handleRetry("0");
            }

            @Override
            public void onSuccess(HttpCall httpCall, OcrRecognizeApi.OcrRecognizeResponse response) {
                Log.d(logTag, "onFinish onSuccess");
                responseTime = System.currentTimeMillis();
                if (response != null)
                    handleBankCardResult(response, response.result);
                else {
                    ocrManager.setErrorCode("-30000");
                    ocrManager.setErrorMsg("内部服务异常");
                    Logger.error(logTag, "内部服务异常");
                    handleRetry("1");
                }
            }
        });
    }

    /**
     * Number of frames that passed the size check since construction.
     */
    public long getFrameCount() {
        return frameCount;
    }

    /**
     * The handler runs detectFrame and the tip reset, so it must be set before preview frames
     * start. This also reads previewSize, which saveFrameToFile and the scale step in detectFrame
     * need.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
        previewSize = cameraHelper.getPreviewSize();
    }

}
