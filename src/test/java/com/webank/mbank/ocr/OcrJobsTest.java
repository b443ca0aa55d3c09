/*
 * Drives the ID-card scan flow end to end under Robolectric. Each test fetches a sign over HTTP
 * and passes it, with the same user and nonce, to OcrSettings.init. It then pumps the main looper
 * until the login callback fires, starts the scan screen and feeds it NV21 preview frames made
 * from a drawn card. The login and result arrays are written only by SDK callbacks, and the
 * polling loops read them to know when to stop, so init must run before open or scan. setUp
 * registers one back camera so CaptureActivity has a camera to open.
 */
package com.webank.mbank.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alibaba.fastjson.JSON;
import com.webank.ShadowYuvImageJpeg;
import com.webank.facelight.R;
import com.webank.mbank.http.HttpClient;
import com.webank.mbank.ocr.capture.CameraManager;
import com.webank.mbank.ocr.ui.CaptureActivity;
import com.webank.mbank.wecamera.preview.PictureFrames;
import com.webank.server.CardCode;
import com.webank.server.WebankServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * ID-card OCR as the personal-verification page calls it: sign from the sign service, init (config and
 * login), then the scan screen on camera frames made from a card picture; the stand-in server reads the
 * card. The back camera is the framework's camera shadow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvImageJpeg.class)
public class OcrJobsTest {

    /**
     * Fields are split by |; the first field (F or B) differs between the two sides, and the
     * others are the values the assertions read back.
     */
    static final String FRONT = "F|张三|男|汉|19900307|广东省深圳市南山区科技园1号|11010119900307451X";
    static final String BACK = "B|深圳市公安局南山分局|2015.01.01-2035.01.01";

    /**
     * Host activity that calls init and startScan; CaptureActivity is later built from the intent
     * recorded as started from it.
     */
    private Activity page;
    /**
     * login[0] is "pending" while init waits, null after success, or else the error code; login[1]
     * then holds the error message.
     */
    private final String[] login = new String[2];
    /**
     * Written by the scan listener as code and message; a null result[0] means no result yet,
     * which is the condition that keeps the loop in feed going.
     */
    private final String[] result = new String[2];

    @Before
    public void setUp() throws Exception {
        // Started before every test, ahead of any call made by sign or init.
        WebankServer.start();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Registered as camera id 0, so a back-facing camera exists when the scan screen asks for
        // one.
        ShadowCamera.addCameraInfo(0, info);
        // setup() takes the activity through create, start and resume, so it can start other
        // activities.
        page = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void anIdCardScannedFrontAndBackGivesItsFields() throws Exception {
        init(sign("user-1", "nonce-1"), "user-1", "nonce-1");
        // null means onLoginSuccess ran; "pending" here would mean the wait in init ran out.
        assertEquals(null, login[0]);

        // A sharp front-side frame, which the scan is expected to read and finish on.
        scan(OcrSettings.SdkType.WBOCRSDKTypeFrontSide, card(FRONT, false));
        assertEquals("0", result[0]);
        assertEquals("请求成功", result[1]);
        EXIDCardResultCheck front = new EXIDCardResultCheck();
        assertEquals("张三", front.r().name);
        assertEquals("11010119900307451X", front.r().idcard);
        assertEquals("广东省深圳市南山区科技园1号", front.r().address);
        // The front image is saved to a file, and the file must be non-empty.
        assertTrue(new File(front.r().frontImageSrc).length() > 0);

        // A new nonce and a new sign before the back-side scan, so the second scan runs under its
        // own login.
        init(sign("user-1", "nonce-2"), "user-1", "nonce-2");
        scan(OcrSettings.SdkType.WBOCRSDKTypeBackSide, card(BACK, false));
        assertEquals("请求成功", result[1]);
        // Each EXIDCardResultCheck reads the current result again, so these calls see the
        // back-side fields.
        assertEquals("深圳市公安局南山分局", new EXIDCardResultCheck().r().authority);
        assertEquals("2015.01.01-2035.01.01", new EXIDCardResultCheck().r().validDate);
        assertTrue(new File(new EXIDCardResultCheck().r().backImageSrc).length() > 0);
    }

    @Test
    public void aLoginWithAWrongSignIsRefused() throws Exception {
        // The sign is made for user-1 but init sends user-2, so the check fails and onLoginFailed
        // gets the code and message.
        init(sign("user-1", "nonce-1"), "user-2", "nonce-1");
        assertEquals("400102", login[0]);
        assertEquals("签名校验失败", login[1]);
    }

    @Test
    public void blurredFramesTheWrongSideAndABlankCardKeepScanningWithATip() throws Exception {
        init(sign("user-3", "nonce-3"), "user-3", "nonce-3");
        CaptureActivity screen = open(OcrSettings.SdkType.WBOCRSDKTypeFrontSide);
        // Blurred frames can't be read, so the screen shows the refocus tip and gives no result;
        // feed therefore runs its full 1500 ms.
        feed(screen, card(FRONT, true), 1500);
        assertEquals("请重新对准，避免模糊及反光", screen.getMaskView().getTipInfo());
        // Back-side frames on a front-side scan give the tip asking for the portrait side instead
        // of a result.
        feed(screen, card(BACK, false), 3000);
        assertEquals("请使用人像面", screen.getMaskView().getTipInfo());
        // With empty text the card carries no record, and the tip reports that no document was
        // found.
        feed(screen, card("", false), 3000);
        assertEquals("未识别到证件", screen.getMaskView().getTipInfo());
        // None of the three cases delivered a result; each one only changed the tip.
        assertEquals(null, result[0]);
        // Leaving the screen ends the scan through the listener with code -30002.
        screen.onBackPressed();
        assertEquals("-30002", result[0]);
    }

    @Test
    public void theScreenOpensTheCameraAgainWhenItsSurfaceComesBack() throws Exception {
        init(sign("user-4", "nonce-4"), "user-4", "nonce-4");
        CaptureActivity screen = open(OcrSettings.SdkType.WBOCRSDKTypeFrontSide);
        SurfaceView surface = screen.findViewById(R.id.wbocr_preview);
        // Simulates the preview surface going away and coming back by calling surfaceDestroyed and
        // then surfaceCreated on each registered callback.
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
            callback.surfaceCreated(surface.getHolder());
        }
        // cameraManager is private, so it is read by reflection, as feed also does.
        Field field = CaptureActivity.class.getDeclaredField("cameraManager");
        field.setAccessible(true);
        // After the surface comes back, the manager must hold a camera that has not been released.
        assertFalse(Shadows.shadowOf(((CameraManager) field.get(screen)).getCamera()).isReleased());
        // Frames still reach the reopened camera, and the scan finishes with code "0".
        feed(screen, card(FRONT, false), 15000);
        assertEquals("0", result[0]);
    }

    /**
     * Reads the latest ID-card result kept by OcrSettings.
     */
    private static class EXIDCardResultCheck {
        com.webank.mbank.ocr.net.EXIDCardResult r() {
            return OcrSettings.getInstance().getIdCardResult();
        }
    }

    /**
     * Asks the sign endpoint (routed through HttpClient.local) for a signature over this nonce and
     * user id, and returns the "sign" field of the JSON reply; init must then get the same pair
     * for the login to pass.
     */
    private static String sign(String userId, String nonce) throws Exception {
        String url = HttpClient.local("https://ida.webank.com/ems-partner/cert/signature?appid=YOUR_APP_ID&nonce=" + nonce + "&userid=" + userId);
        String body = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        return JSON.parseObject(body).getString("sign");
    }

    private void init(String sign, String userId, String nonce) throws Exception {
        Bundle data = new Bundle();
        // The order id comes from the nonce, e.g. nonce-2 gives "order-nonce-2", so each init has
        // its own order.
        data.putSerializable("inputData", new OcrSettings.InputData("order-" + nonce, "YOUR_APP_ID", "1.0.0", nonce, userId, sign));
        data.putString("title_bar_color", "#ffffff");
        data.putString("title_bar_content", "身份证人像面");
        data.putLong("scan_time", 20000L);
        // Marks the wait as open; either callback replaces the marker.
        login[0] = "pending";
        OcrSettings.getInstance().init(page, data, new OcrSettings.OcrLoginListener() {
            @Override
            public void onLoginSuccess() {
                login[0] = null;
            }

            @Override
            public void onLoginFailed(String errorCode, String errorMsg) {
                login[0] = errorCode;
                login[1] = errorMsg;
            }
        });
        // Up to 750 rounds of 20 ms, about 15 s, idling the main looper so callbacks posted to it
        // can run.
        for (int i = 0; i < 750 && "pending".equals(login[0]); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private CaptureActivity open(OcrSettings.SdkType type) {
        // Clears the previous scan's answer so the loop in feed doesn't stop at once.
        result[0] = result[1] = null;
        OcrSettings.getInstance().startScan(page, new OcrSettings.IDCardScanResultListener() {
            @Override
            public void onFinish(String resultCode, String resultMsg) {
                result[0] = resultCode;
                result[1] = resultMsg;
            }
        }, type);
        // Under Robolectric, startScan only records the intent; the screen is built from that
        // intent so it gets the scan's extras.
        CaptureActivity screen = Robolectric.buildActivity(CaptureActivity.class,
                Shadows.shadowOf(page).getNextStartedActivity()).setup().get();
        SurfaceView surface = screen.findViewById(R.id.wbocr_preview);
        SurfaceHolder holder = surface.getHolder();
        // Each registered callback is told the surface exists, as a real surface would report when
        // first shown.
        for (SurfaceHolder.Callback callback : Shadows.shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return screen;
    }

    private void scan(OcrSettings.SdkType type, Bitmap picture) throws Exception {
        // Gives the scan 15 s; on timeout result stays null and the caller's assertions fail.
        feed(open(type), picture, 15000);
    }

    /**
     * The camera sees the picture: a frame every 30 ms until a result comes or the time is up.
     */
    private void feed(CaptureActivity screen, Bitmap picture, long millis) throws Exception {
        Field field = CaptureActivity.class.getDeclaredField("cameraManager");
        field.setAccessible(true);
        // The camera that the screen opened; frames are delivered to its preview callback.
        Camera camera = ((CameraManager) field.get(screen)).getCamera();
        // Converted once, so every round sends the same NV21 bytes.
        byte[] frame = PictureFrames.nv21(picture);
        long end = System.currentTimeMillis() + millis;
        // Stops as soon as the listener writes a code, or after millis of wall-clock time.
        while (result[0] == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(30);
            // Moves the main looper's clock on by 30 ms so messages the screen posted with a delay
            // also run.
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * A 640x480 camera frame: the card, white with its code cells, on a dark table.
     */
    static Bitmap card(String text, boolean blurred) {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(30, 30, 40));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(240, 240, 235));
        // The card is 470x300 px with its top-left corner at (85,70); CardCode.cell gets the same
        // bounds, so every cell lands inside the card.
        canvas.drawRect(85, 70, 555, 370, paint);
        paint.setColor(Color.rgb(20, 20, 20));
        // encode gives ROWS x COLS flags, and each true cell is painted dark.
        boolean[][] cells = CardCode.encode(text);
        for (int row = 0; row < CardCode.ROWS; row++) {
            for (int col = 0; col < CardCode.COLS; col++) {
                if (cells[row][col]) {
                    float[] c = CardCode.cell(85, 70, 555, 370, row, col);
                    canvas.drawRect(c[0], c[1], c[2], c[3], paint);
                }
            }
        }
        if (blurred) {
            // Shrinking to 40x30 and scaling back to 640x480 is a factor of 16 each way, which
            // smears the cells until they can't be read.
            Bitmap small = Bitmap.createScaledBitmap(bitmap, 40, 30, true);
            return Bitmap.createScaledBitmap(small, 640, 480, true);
        }
        return bitmap;
    }
}
