/*
 * Drives the personal-verification flow end to end under Robolectric. Each test opens the verify
 * H5 page in a web view activity, calls the verify_personal JavaScript interface found on that
 * page's web view, and then builds every activity the app starts from the intents it captures. The
 * portal and OCR servers start once for the class, and tests read the portal's recorded calls and
 * issue its tokens through PortalServer.STATE. Requests and SDK callbacks answer on other threads,
 * so results are polled with await, which idles the main looper between checks. A user must log in
 * before the real-name screen is asked for, and a face screen must be confirmed before its result
 * activity exists.
 */
package cn.valvofen.lib.verify.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.webview.core.activity.AbstractWebViewActivity;
import cn.talrolor.lib.webview.core.activity.DefaultWebViewActivity;
import cn.talrolor.lib.webview.core.fragment.WebViewFragment;
import cn.talrolor.lib.webview.tbs.BaseWebView;
import cn.valvofen.lib.verify.personal.jsinterface.PersonalVerifyJSInterface;
import cn.valvofen.lib.verify.personal.upload.FaceResultActivity;
import cn.valvofen.lib.verify.personal.upload.FaceSureActivity;
import cn.valvofen.lib.verify.personal.upload.UploadFaceIDActivity;

import com.umeng.analytics.MobclickAgent;
import com.webank.ShadowYuvImageJpeg;
import com.webank.mbank.ocr.capture.CameraManager;
import com.webank.mbank.ocr.ui.CaptureActivity;
import com.webank.mbank.wecamera.preview.PictureFrames;
import com.webank.server.CardCode;
import com.webank.server.WebankServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import portal.PortalServer;
import portal.PortalState;

/**
 * Personal verification from an H5 page, after the app's start: the page calls the verify_personal bridge that
 * PersonalVerifyNode registered; the real-name screen scans the card through WeBank's OCR (stand-in server, camera
 * frames made from a card picture), checks the form and the ID number at the portal; the face verification runs
 * through the verifier (the XinYan stand-in) and the portal's results, and its result reaches the page's callback.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvImageJpeg.class)
public class PersonalVerifyJobsTest {
    /**
     * Its shadow records the activities started through the application and holds the granted
     * permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The verify page built in openPage. bridge and lastScript look up its web view fragment again
     * on each call.
     */
    private AbstractWebViewActivity page;

    /**
     * Runs once for the whole class, so the servers keep running across all tests.
     */
    @BeforeClass
    public static void servers() throws Exception {
        PortalServer.start();
        WebankServer.start();
    }

    @Before
    public void openPage() {
        // Closes the activities an earlier test left on ActivityStack, so each test starts from an
        // empty stack.
        ActivityStack.getInstance().finishAll();
        // Grants the camera permission up front, so the capture screen can open its camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registers one back camera at index 0 with a 90 degree orientation, so Robolectric has a
        // camera for the capture screen to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // The launcher starts the page through the application. The next line picks up that intent
        // and runs the activity through create, start and resume.
        WebViewRegistry.getLauncher().open(app, DomainManager.getH5Url("/mine/verify"));
        page = Robolectric.buildActivity(DefaultWebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Runs the page's queued work before any test looks up its bridge.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startPersonalVerifyOpensTheRealNameScreenThatAScannedCardFills() throws Exception {
        login("scan-user");
        UploadFaceIDActivity screen = realNameScreen();
        assertEquals("实名认证", text(screen, R.id.layout_toolbar_tv_title));
        // Counts uploads before scanning, so the later check counts only this test's two sides,
        // for example 3 before and 5 after.
        int uploads = uploads();

        // The pipe-separated text is what the drawn card encodes. The test expects its name and
        // last field in the form's name and number views.
        scan(screen, R.id.lib_verify_personal_activity_upload_id_positive_fl,
                "F|张三|男|汉|19900307|广东省深圳市南山区科技园1号|110101199003074514");
        scan(screen, R.id.lib_verify_personal_activity_upload_id_negative_fl,
                "B|深圳市公安局南山分局|2015.01.01-2035.01.01");

        assertEquals("张三", text(screen, R.id.user_name));
        assertEquals("110101199003074514", text(screen, R.id.user_card));
        assertEquals("深圳市公安局南山分局", text(screen, R.id.user_organs));
        assertEquals("2015.01.01-2035.01.01", text(screen, R.id.user_time));
        // The label for changing the back side becomes visible only after that side has been read.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lib_verify_personal_activity_upload_id_negative_change_tv).getVisibility());
        // both sides' pictures went to the portal, which answered
        await(() -> uploads() == uploads + 2);
        // The progress overlay is hidden once the portal has answered the uploads.
        await(() -> screen.findViewById(R.id.lib_verify_personal_activity_input_idcard_pb_fl).getVisibility() == View.GONE);
    }

    @Test
    public void theFormWantsTheAgreementAndRefusesABadIdNumber() throws Exception {
        // No login here. The test expects the number to be refused before anything is sent,
        // through a toast and an analytics event.
        UploadFaceIDActivity screen = realNameScreen();
        // This number differs from the accepted one in the first test only in its last digit, the
        // check digit, so it fails validation.
        fill(screen, "李四", "110101199003074512");
        assertFalse(screen.findViewById(R.id.lib_verify_personal_activity_upload_id_confirm_btn).isEnabled());
        // Tapping the agreement row is what enables the confirm button.
        screen.findViewById(R.id.lib_verify_personal_ll).performClick();
        assertTrue(screen.findViewById(R.id.lib_verify_personal_activity_upload_id_confirm_btn).isEnabled());

        screen.findViewById(R.id.lib_verify_personal_activity_upload_id_confirm_btn).performClick();
        assertEquals("身份证号不合法", ShadowToast.getTextOfLatestToast());
        // Takes the most recently recorded analytics event, which the failed submit should have
        // produced.
        MobclickAgent.Event event = MobclickAgent.getEvents().get(MobclickAgent.getEvents().size() - 1);
        assertEquals("page_identify_single_submit_failure", event.id);
        assertEquals("身份证号不合法", event.attributes.get("Reason"));
        // Idles once more, so any activity start queued by the click would show up before the null
        // check.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theRealNameAndThenTheFaceVerifyReachTheVerifierAndTheirResultsThePage() throws Exception {
        login("user-a");
        UploadFaceIDActivity screen = realNameScreen();
        fill(screen, "王五", "440305198506123021");
        screen.findViewById(R.id.lib_verify_personal_ll).performClick();
        screen.findViewById(R.id.lib_verify_personal_activity_upload_id_confirm_btn).performClick();
        // The confirm sends the form to the portal, so the face screen's intent arrives later.
        // Type "0" marks the real-name flow.
        Intent sure = await(() -> shadowOf(screen).getNextStartedActivity());
        assertEquals("0", sure.getStringExtra("type"));
        assertEquals("440305198506123021", sure.getStringExtra("user_card"));
        confirmFace(sure);
        // lastScript holds only the latest script, so the wait compares it exactly with the
        // real-name callback.
        await(() -> "lib.verify_personal.onPersonalVerifyCallback(true, true, '');".equals(lastScript()));

        // the page then asks for a face verification of the user's real name
        bridge().startFaceVerify("{\"realName\":\"王五\",\"cardNum\":\"440305198506123021\"}");
        ShadowLooper.idleMainLooper();
        Intent face = shadowOf(page).getNextStartedActivity();
        assertEquals("1", face.getStringExtra("type"));
        confirmFace(face);
        await(() -> "lib.verify_personal.onFaceVerifyCallback('FACE', true, '');".equals(lastScript()));

        // the number now belongs to user-a: another user's real-name form is refused by the portal
        login("user-b");
        UploadFaceIDActivity other = realNameScreen();
        fill(other, "王五", "440305198506123021");
        other.findViewById(R.id.lib_verify_personal_ll).performClick();
        other.findViewById(R.id.lib_verify_personal_activity_upload_id_confirm_btn).performClick();
        await(() -> "您的身份证号在系统中已存在".equals(ShadowToast.getTextOfLatestToast()));
        // No face screen may start after the refusal.
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void aFaceVerifyOfAUserWithoutARealNameFailsBackToThePage() throws Exception {
        // user-c never passed the real-name step, so the face verify fails. The same message
        // reaches both the page script and the result screen.
        login("user-c");
        bridge().startFaceVerify("{\"realName\":\"赵六\",\"cardNum\":\"320102197809230017\"}");
        ShadowLooper.idleMainLooper();
        FaceResultActivity result = confirmFace(shadowOf(page).getNextStartedActivity());
        assertEquals("lib.verify_personal.onFaceVerifyCallback('FACE', false, '认证失败 [用户信息为空]');", lastScript());
        assertEquals("认证失败 [用户信息为空]", text(result, R.id.lib_verify_personal_activity_face_result_tv));
    }

    /**
     * Only the auth token is set: the portal issues it for the user id with PortalState.TOKEN_TTL.
     */
    private static void login(String userId) {
        UserSession.setAuthToken(PortalServer.STATE.issueToken(userId, PortalState.TOKEN_TTL));
    }

    /**
     * Finds the page's web view fragment. The first child of its container is a BaseWebView whose
     * getView is the platform WebView. Its shadow returns the object added under the name
     * verify_personal.
     */
    private PersonalVerifyJSInterface bridge() {
        WebViewFragment fragment = (WebViewFragment) page.getSupportFragmentManager()
                .findFragmentById(cn.talrolor.lib.webview.core.R.id.lib_webview_component_activity_fragment_container);
        android.webkit.WebView webView = (android.webkit.WebView) ((BaseWebView) fragment.getContainer().getChildAt(0)).getView();
        return (PersonalVerifyJSInterface) shadowOf(webView).getJavascriptInterface("verify_personal");
    }

    /**
     * Returns only the latest script the web view evaluated, so callers must wait for an exact
     * match.
     */
    private String lastScript() {
        WebViewFragment fragment = (WebViewFragment) page.getSupportFragmentManager()
                .findFragmentById(cn.talrolor.lib.webview.core.R.id.lib_webview_component_activity_fragment_container);
        return shadowOf((android.webkit.WebView) ((BaseWebView) fragment.getContainer().getChildAt(0)).getView())
                .getLastEvaluatedJavascript();
    }

    /**
     * Starts the bridge with empty parameters. The test expects type "0" in the intent and builds
     * the real-name screen from it.
     */
    private UploadFaceIDActivity realNameScreen() {
        bridge().startPersonalVerify("{}");
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals("0", intent.getStringExtra("type"));
        return Robolectric.buildActivity(UploadFaceIDActivity.class, intent).setup().get();
    }

    /**
     * Fills the form without scanning. The issuing authority and validity range are fixed, and
     * only the name and number vary.
     */
    private static void fill(UploadFaceIDActivity screen, String name, String idNumber) {
        ((TextView) screen.findViewById(R.id.user_name)).setText(name);
        ((TextView) screen.findViewById(R.id.user_card)).setText(idNumber);
        ((TextView) screen.findViewById(R.id.user_organs)).setText("深圳市公安局福田分局");
        ((TextView) screen.findViewById(R.id.user_time)).setText("2016.01.01-2036.01.01");
    }

    /**
     * The face-verification start screen: the user confirms, and the flow ends on the result screen.
     */
    private static FaceResultActivity confirmFace(Intent intent) throws Exception {
        FaceSureActivity sure = Robolectric.buildActivity(FaceSureActivity.class, intent).setup().get();
        sure.findViewById(R.id.lib_verify_personal_activity_face_sure_confirm_btn).performClick();
        // The result screen is started after the verifier answers, and the start screen finishes
        // itself.
        Intent result = await(() -> shadowOf(sure).getNextStartedActivity());
        assertTrue(sure.isFinishing());
        return Robolectric.buildActivity(FaceResultActivity.class, result).setup().get();
    }

    /**
     * A tap on a card side: the sign, the OCR login, then the scan screen sees the card until it has read it.
     */
    private static void scan(UploadFaceIDActivity screen, int side, String card) throws Exception {
        // The tap's sign and OCR login answer asynchronously, so the capture intent is awaited.
        screen.findViewById(side).performClick();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class,
                await(() -> shadowOf(screen).getNextStartedActivity())).setup().get();
        // Robolectric's fake surface holder does not report a surface on its own. Each callback
        // the capture screen registered gets surfaceCreated here.
        SurfaceView surface = capture.findViewById(com.webank.facelight.R.id.wbocr_preview);
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // cameraManager is private in CaptureActivity. Reflection reaches it to get the Camera
        // whose shadow can deliver preview frames.
        Field field = CaptureActivity.class.getDeclaredField("cameraManager");
        field.setAccessible(true);
        Camera camera = ((CameraManager) field.get(capture)).getCamera();
        // Converts the drawn card to NV21 bytes once, and the same frame is fed on every try.
        byte[] frame = PictureFrames.nv21(card(card));
        // Feeds at most 500 frames, each followed by a 30 ms sleep and 30 ms of looper time, or
        // about 15 s in the worst case. The loop stops as soon as the screen finishes after a
        // successful read.
        for (int i = 0; i < 500 && !capture.isFinishing(); i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(30);
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
        }
        // Fails here if no frame was read within the 500 tries.
        assertTrue(capture.isFinishing());
        // Delivers the scan result back to the real-name screen.
        ShadowLooper.idleMainLooper();
    }

    /**
     * A 640x480 camera frame: the card, white with its code cells, on a dark table.
     */
    private static Bitmap card(String text) {
        // The card rectangle spans 85 to 555 across and 70 to 370 down, 470 by 300 pixels, inside
        // the 640 by 480 frame.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(30, 30, 40));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(240, 240, 235));
        canvas.drawRect(85, 70, 555, 370, paint);
        paint.setColor(Color.rgb(20, 20, 20));
        // CardCode.encode gives a ROWS by COLS grid. cell maps a grid position into the same card
        // bounds as left, top, right and bottom, and only true cells are painted dark.
        boolean[][] cells = CardCode.encode(text);
        for (int row = 0; row < CardCode.ROWS; row++) {
            for (int col = 0; col < CardCode.COLS; col++) {
                if (cells[row][col]) {
                    float[] c = CardCode.cell(85, 70, 555, 370, row, col);
                    canvas.drawRect(c[0], c[1], c[2], c[3], paint);
                }
            }
        }
        return bitmap;
    }

    /**
     * Counts the portal's recorded calls that are POSTs to the identity-card upload path.
     */
    private static int uploads() {
        int count = 0;
        for (String call : PortalServer.STATE.calls) {
            count += call.startsWith("POST /api/app/user/uploadIdentityCardPhoto") ? 1 : 0;
        }
        return count;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The requests and the SDKs answer from their own threads; the main looper is run until they have. */
    private static <T> T await(Callable<T> result) throws Exception {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            T value = result.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer");
    }
}
