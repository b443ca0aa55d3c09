/*
 * Drives the QR scan and crop screens end to end under Robolectric against a local portal server
 * that is started once for the class. Each test sets up a session through UserSession, then drives
 * activities with taps and with faked activity results. It then polls with waitFor, which
 * alternates real sleeps with main-looper idles, until the app's background network work has
 * landed. Outcomes are checked through the started web page intent, toasts, recorded analytics
 * events and the per-path call log in PortalServer.STATE.calls. That log keeps growing across
 * tests, so every count is compared against a baseline taken just before the action.
 */
package cn.talrolor.lib.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.talrolor.lib.qrcode.activity.ClipImageActivity;
import cn.talrolor.lib.qrcode.activity.QRCodeScanActivity;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.webview.core.activity.DefaultWebViewActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.umeng.analytics.MobclickAgent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import portal.PortalServer;
import portal.Scans;

/**
 * The scan screen reads a QR picture from the album (cropped on the crop screen) and asks the portal's
 * scan service which page to open; the crop screen uploads an avatar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = QRCodeJobsTest.MediaImages.class)
public class QRCodeJobsTest {

    /**
     * Reads the picture as Android does (Robolectric's own MediaStore answers a blank 100 x 100 one).
     */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaImages {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    @BeforeClass
    public static void portal() throws Exception {
        // Runs once before any test; the app's own start-up requests reach this same server, which
        // is why startSettled watches its call log.
        PortalServer.start();
    }

    /** The app's start fetches the version and the config (ConfigExtension): those calls end before a test counts. */
    @Before
    public void startSettled() throws Exception {
        // Loops until a main-looper idle plus a 300 ms pause adds no new entry to the portal's
        // call log. A single idle could return while start-up requests on other threads are still
        // in flight, which would shift the baselines the tests take.
        int seen;
        do {
            seen = PortalServer.STATE.calls.size();
            ShadowLooper.idleMainLooper();
            Thread.sleep(300);
        } while (seen != PortalServer.STATE.calls.size());
    }

    @Test
    public void aQrPictureFromTheAlbumOpensThePageTheScanServiceNamesAfterOneTokenRefresh() throws Exception {
        // the login has expired: the portal answers 401, the app refreshes the token once and asks again
        UserSession.setAuthToken(PortalServer.STATE.issueToken("u7", 0));
        UserSession.setUserId("u7");
        // The part after the first colon of this code is used below as the uuid the page URL must
        // carry.
        String code = Scans.issue("bidding", "ACME", "3");
        // Baseline taken before the scan, because the refresh count also includes calls made by
        // earlier tests.
        int refreshes = calls("/commonlogin/refreshLogin");

        QRCodeScanActivity scan = scanPicture(qrPicture(code, 300, 300));

        Intent page = waitForPage();
        // For a code "x:abc", indexOf finds the colon at 1 and substring(2) keeps "abc". A code
        // with no colon would give indexOf -1 and so the whole text.
        String uuid = code.substring(code.indexOf(':') + 1);
        // The expected URL fixes the query order, and the full code is URI-encoded into qrCode.
        assertEquals(DomainManager.getH5Url("/qrCode/scanGraph?systemInfo=bidding&qrCodeType=3&uuid=" + uuid
                + "&entname=ACME&qrCode=" + Uri.encode(code)), page.getStringExtra("url"));
        // The scan screen need not be finishing yet when the page intent shows up, so its
        // finishing is awaited rather than asserted at once.
        waitFor(scan::isFinishing);
        // Exactly one more refresh: the retry after the 401 must not trigger a second one.
        assertEquals(refreshes + 1, calls("/commonlogin/refreshLogin"));
    }

    @Test
    public void aCodeWithoutTheAppMarkIsRefusedAndCounted() throws Exception {
        int scans = calls("/user-scan-join/scanService");

        // This Wi-Fi text decodes as a valid QR, but it lacks the mark the screen looks for, so
        // the refusal comes before any request.
        QRCodeScanActivity scan = scanPicture(qrPicture("WIFI:S:guest;;", 300, 300));

        assertEquals("非招投标业务二维码", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
        // Only the newest event is read, so events recorded earlier in the list do not affect the
        // check.
        MobclickAgent.Event event = MobclickAgent.getEvents().get(MobclickAgent.getEvents().size() - 1);
        assertEquals("page_scan_QR_code_failure", event.id);
        assertEquals("非招投标业务二维码", event.attributes.get("Reason"));
        // An unchanged count shows that the refused code never reached the scan service.
        assertEquals(scans, calls("/user-scan-join/scanService"));
    }

    @Test
    public void aCodeScannedBeforeTheLoginIsSentOnceWhenTheUserComesBackLoggedIn() throws Exception {
        // An empty token stands for a logged-out user, so the scanned code cannot be sent yet.
        UserSession.setAuthToken("");
        String code = Scans.issue("bidding", "ACME", "1");
        ActivityController<QRCodeScanActivity> controller = Robolectric.buildActivity(QRCodeScanActivity.class).setup();
        // Calls the scan callback directly with the decoded text, skipping the album and crop path
        // that scanPicture drives.
        controller.get().onScanQRCodeSuccess(code);
        UserSession.setAuthToken(PortalServer.STATE.issueToken("u7", 60000));
        UserSession.setUserId("u7");
        int scans = calls("/user-scan-join/scanService");

        // Two pause/resume rounds: the held code must go out once, and the scans + 1 check below
        // fails if the second resume sends it again.
        controller.pause().resume();
        controller.pause().resume();

        waitFor(controller.get()::isFinishing);
        assertEquals(scans + 1, calls("/user-scan-join/scanService"));
    }

    @Test
    public void anAvatarIsCroppedToTheFrameAndUploaded() throws Exception {
        UserSession.setUserId("u8");
        // The 400 x 250 source is wider than it is tall, so a square upload shows that the crop
        // frame, not the source shape, set the size.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipImageActivity.class)
                .putExtra("type", "2").putExtra("name", "重新选择").setData(Uri.fromFile(qrPicture("avatar", 400, 250)));
        ClipImageActivity clip = Robolectric.buildActivity(ClipImageActivity.class, intent).setup().get();
        // Lets the crop screen finish what it posted to the main looper before the confirm button
        // is tapped.
        ShadowLooper.idleMainLooper();

        tap(clip.findViewById(R.id.bt_ok));
        waitFor(clip::isFinishing);

        ShadowActivity shadow = Shadows.shadowOf(clip);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("上传成功", shadow.getResultIntent().getStringExtra("err_msg"));
        // The upload is fetched from the portal by the id the crop screen returned, then decoded
        // to compare its sides.
        byte[] uploaded = PortalServer.STATE.file(shadow.getResultIntent().getStringExtra("img_id"));
        Bitmap avatar = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        assertEquals(avatar.getWidth(), avatar.getHeight());
    }

    /**
     * Substring match, so a call whose text merely contains path also counts; the stream count is
     * a long and is narrowed to int.
     */
    private static int calls(String path) {
        return (int) PortalServer.STATE.calls.stream().filter(call -> call.contains(path)).count();
    }

    /**
     * The album button, the picked picture, the crop screen's confirm, back on the scan screen.
     */
    private static QRCodeScanActivity scanPicture(File picture) throws Exception {
        // the device's gallery app
        ResolveInfo gallery = new ResolveInfo();
        // Registers an activity for the image ACTION_PICK intent so that it resolves in
        // Robolectric's package manager.
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Pick";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), gallery);
        QRCodeScanActivity scan = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        // findText returns the nearest clickable ancestor of the label, since the label itself may
        // carry no listener.
        tap(findText(scan.getWindow().getDecorView(), "相册"));
        ShadowActivity shadow = Shadows.shadowOf(scan);
        Intent album = shadow.getNextStartedActivityForResult().intent;
        // Answers the album request with the picture's file URI, as a gallery app would; the scan
        // screen then starts the crop screen for a result.
        shadow.receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ClipImageActivity.class.getName(), crop.getComponent().getClassName());
        // Built from the exact intent the scan screen started, so the crop screen receives its
        // extras and data unchanged.
        ClipImageActivity clip = Robolectric.buildActivity(ClipImageActivity.class, crop).setup().get();
        ShadowLooper.idleMainLooper();
        tap(clip.findViewById(R.id.bt_ok));
        assertTrue(clip.isFinishing());
        // Relays the crop screen's result code and intent back to the scan screen, whose handling
        // is then run by the idle below.
        shadow.receiveResult(crop, Shadows.shadowOf(clip).getResultCode(), Shadows.shadowOf(clip).getResultIntent());
        ShadowLooper.idleMainLooper();
        return scan;
    }

    /**
     * A QR code of the text, drawn black on white in a picture of the given size, saved as PNG.
     */
    private static File qrPicture(String text, int width, int height) throws Exception {
        // The QR side is the shorter picture side. For 400 x 250 it is 250, so the offsets below
        // are left (400 - 250) / 2 = 75 and top 0.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(width, height), Math.min(width, height));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The background starts white, so the loop only sets the dark modules.
        bitmap.eraseColor(Color.WHITE);
        int left = (width - matrix.getWidth()) / 2;
        int top = (height - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    bitmap.setPixel(left + x, top + y, Color.BLACK);
                }
            }
        }
        // Written to the app's cache directory so that a file URI to it can be passed as intent
        // data.
        File file = File.createTempFile("picture", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * A tap; the crop screen ignores a second tap within two seconds of the last (FastClick).
     */
    private static void tap(View view) throws InterruptedException {
        // 2100 ms, just past the two-second window, before every tap so that consecutive taps in
        // one test are never dropped.
        Thread.sleep(2100);
        // performClick returns true only when a click listener ran, so tapping a view without a
        // handler fails here.
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    /**
     * The clickable view that shows the text.
     */
    private static View findText(View view, String text) {
        // contentEquals compares the displayed CharSequence, which may be styled text rather than
        // a String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // Climbs to the first ancestor that has a click listener.
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Depth-first search where the first match wins; null means no view in this subtree shows
        // the text.
        return null;
    }

    private static Intent waitForPage() throws InterruptedException {
        // A one-element array lets the lambda hand the found intent back out.
        final Intent[] page = new Intent[1];
        waitFor(() -> {
            Intent next;
            // Drains every queued start and keeps the last one aimed at DefaultWebViewActivity;
            // other starts are consumed and dropped.
            while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && DefaultWebViewActivity.class.getName().equals(next.getComponent().getClassName())) {
                    page[0] = next;
                }
            }
            return page[0] != null;
        });
        return page[0];
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 20 ms sleep plus 20 ms of looper time, about 10 s of wall clock.
        // The sleep lets background threads progress, and the idle runs what they posted back.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // A final check, so a timeout fails as an assertion instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }
}
