package com.webank.facelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSONObject;
import com.webank.ShadowYuvImageJpeg;
import com.webank.facelight.core.FaceVerifySdk;
import com.webank.facelight.listeners.FaceResultListener;
import com.webank.facelight.listeners.FaceSdkStartListener;
import com.webank.facelight.request.BaseRequest;
import com.webank.facelight.result.FaceError;
import com.webank.facelight.result.FaceVerifyResult;
import com.webank.facelight.ui.FaceVerifyActivity;
import com.webank.facelight.ui.FaceVerifyTypes;
import com.webank.mbank.wecamera.WeCamera;
import com.webank.server.WebankServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/**
 * The face SDK as an app would call it. initSdk ends at the licence check, which the stand-in refuses;
 * the rest begins behind it: the test sets what the SDK reads after the check and runs the SDK's own
 * next steps (device info, login), then the verify screen on a front camera that sees a face picture.
 * FaceVerifySdk loads the YouTu native libraries when its class loads; instrumented by Robolectric
 * like the framework's own classes, those loads are no-ops here and the Java stand-ins do the work.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvImageJpeg.class, instrumentedPackages = "com.webank.facelight.core.FaceVerifySdk")
public class FaceJobsTest {

    private WebankServer server;
    private Activity app;
    private FaceError loginError;
    private boolean loggedIn;
    private FaceVerifyResult result;
    private final FaceSdkStartListener startListener = new FaceSdkStartListener() {
        @Override
        public void onLoginSuccess() {
            loggedIn = true;
        }

        @Override
        public void onLoginFailed(FaceError error) {
            loginError = error;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = WebankServer.start();
        app = Robolectric.buildActivity(Activity.class).setup().get();
        WeCamera.setPicture(null);
    }

    @After
    public void tearDown() {
        FaceVerifySdk.getInstance().release();
    }

    @Test
    public void initSdkEndsInTheLicenceErrorAndItsEventsReachTheCollector() throws Exception {
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        init("order-1", "user-1", "licence-key");
        assertEquals("WBFaceErrorDomainParams", loginError.getDomain());
        assertEquals("11001", loginError.getCode());
        assertEquals("传入keyLicence不可用", loginError.getDesc());
        assertEquals("传入keyLicence不可用(-1)", loginError.getReason());
        waitFor(() -> categories().contains("faceservice_keylicence_invalid") && categories().contains("faceservice_cdn_response"));
        assertTrue(categories().contains("faceservice_sdk_init"));

        init("order-2", "user-1", "");
        assertEquals("11000", loginError.getCode());
        assertEquals("传入keyLicence为空", loginError.getReason());

        // a crash after initSdk is reported with the SDK's version entry of the manifest
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        Thread.setDefaultUncaughtExceptionHandler(host);
        assertTrue(ShadowLog.getLogsForTag("CrashReport").get(0).msg.contains("extra={wb_version_com.webank.facelight=v3.4.9}"));
    }

    @Test
    public void initSdkWithoutInputDataEndsInTheParamsError() throws Exception {
        FaceVerifySdk.getInstance().initSdk(app, new Bundle(), startListener);
        assertNotNull(loginError);
        assertEquals("11000", loginError.getCode());
        assertEquals("传入InputData对象为空", loginError.getReason());
    }

    @Test
    public void behindTheLicenceTheLivenessScreenUploadsAndTheAnswerReachesTheListener() throws Exception {
        Bitmap face = face(0);
        server.registerPhoto("face-id-3", jpeg(face));
        loginBehindTheLicence("order-3", "face-id-3");
        WeCamera.setPicture(face);
        ActivityController<FaceVerifyActivity> screen = verify(true);
        waitFor(() -> result != null);

        assertTrue(String.valueOf(result), result.isSuccess());
        assertEquals("order-3", result.getOrderNo());
        assertEquals("100", result.getLiveRate());
        assertTrue(result.getSimilarity(), Double.parseDouble(result.getSimilarity()) > 90);
        assertNotNull(result.getSign());
        assertNotNull(result.getUserImageString());
        assertTrue(screen.get().isFinishing());
        WebankServer.Order order = server.order("order-3");
        assertEquals(1, order.uploads.size());
        assertEquals("face-id-3", order.uploads.get(0).getString("faceId"));
        waitFor(() -> order.turingPackages.size() == 1);
        waitFor(() -> categories().contains("facepage_upload_response"));
    }

    @Test
    public void anotherFaceThanTheRegisteredOneFailsTheCompare() throws Exception {
        server.registerPhoto("face-id-4", jpeg(face(200)));
        loginBehindTheLicence("order-4", "face-id-4");
        WeCamera.setPicture(face(0));
        verify(true);
        waitFor(() -> result != null);

        assertEquals("WBFaceErrorDomainCompareServer", result.getError().getDomain());
        assertEquals("1002", result.getError().getCode());
        assertEquals("比对相似度未达到通过标准", result.getError().getDesc());
    }

    @Test
    public void theBackKeyCancelsAfterConfirming() throws Exception {
        ActivityController<FaceVerifyActivity> screen = verify(true);
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.wbcf_dialog_sure).performClick();

        assertEquals("41000", result.getError().getCode());
        assertEquals("手机返回键：用户验证中取消", result.getError().getReason());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void withoutAFrontCameraTheScreenEndsInTheCameraError() throws Exception {
        verify(false);
        waitFor(() -> result != null);
        assertEquals("WBFaceErrorDomainNativeProcess", result.getError().getDomain());
        assertEquals("41003", result.getError().getCode());
    }

    private void init(String orderNo, String userId, String licence) throws Exception {
        Bundle params = new Bundle();
        params.putSerializable("inputData", new FaceVerifySdk.InputData("face-id-" + orderNo.substring(6), orderNo,
                "appId001", "1.0.0", "nonce-" + orderNo, userId, WebankServer.sign("appId001", userId, "nonce-" + orderNo),
                FaceVerifyTypes.FaceActType.REFLECTION, licence));
        loginError = null;
        loggedIn = false;
        FaceVerifySdk.getInstance().initSdk(app, params, startListener);
    }

    /**
     * initSdk stops at the refused licence; what it does after a passed check is done here: the
     * compare type and faceId it reads then, and its own device-info and login steps.
     */
    private void loginBehindTheLicence(String orderNo, String faceId) throws Exception {
        init(orderNo, "user-3", "licence-key");
        assertEquals("11001", loginError.getCode());
        optionsBehindTheLicence();
        FaceVerifySdk sdk = FaceVerifySdk.getInstance();
        BaseRequest.setFaceId(faceId);
        for (String step : new String[]{"initDeviceInfo", "validateAppPermission"}) {
            Method method = FaceVerifySdk.class.getDeclaredMethod(step, android.content.Context.class);
            method.setAccessible(true);
            method.invoke(sdk, app.getApplicationContext());
        }
        waitFor(() -> loggedIn);
        assertEquals(faceId, server.order(orderNo).faceId);
    }

    /**
     * The options initSdk reads after the licence check, with their defaults: compare type idCard,
     * model from the assets (no model folder).
     */
    private static void optionsBehindTheLicence() throws Exception {
        for (String[] option : new String[][]{{"compareType", "idCard"}, {"ytModelLoc", null}}) {
            Field field = FaceVerifySdk.class.getDeclaredField(option[0]);
            field.setAccessible(true);
            field.set(FaceVerifySdk.getInstance(), option[1]);
        }
        BaseRequest.setCompareType("idCard");
    }

    private ActivityController<FaceVerifyActivity> verify(boolean frontCamera) throws Exception {
        optionsBehindTheLicence();
        if (frontCamera) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 270;
            ShadowCamera.addCameraInfo(0, info);
        }
        result = null;
        FaceVerifySdk.getInstance().startVerifyActivity(app, new FaceResultListener() {
            @Override
            public void onFinish(FaceVerifyResult verifyResult) {
                result = verifyResult;
            }
        });
        return Robolectric.buildActivity(FaceVerifyActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup();
    }

    private java.util.List<String> categories() {
        java.util.List<String> list = new java.util.ArrayList<>();
        for (JSONObject event : server.events()) {
            list.add(event.getString("category"));
        }
        return list;
    }

    private interface Condition {
        boolean met();
    }

    /**
     * Real time passes for the camera, engine and server threads, the same time for the main looper.
     */
    private static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * A person in front of the camera: a face with eyes and mouth on a blue wall; shift moves it
     * sideways and changes its shape.
     */
    static Bitmap face(int shift) {
        Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(shift == 0 ? Color.rgb(60, 90, 160) : Color.rgb(200, 200, 90));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(224, 172, 140));
        canvas.drawOval(120 + shift / 4f, 140, 360 + shift / 4f, 460 + shift / 2f, paint);
        paint.setColor(Color.rgb(30, 25, 25));
        canvas.drawCircle(195 + shift / 4f, 270, 14, paint);
        canvas.drawCircle(285 + shift / 4f, 270, 14, paint);
        paint.setColor(Color.rgb(150, 60, 60));
        canvas.drawRect(205 + shift / 4f, 380, 275 + shift / 4f, 395, paint);
        return bitmap;
    }

    static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
