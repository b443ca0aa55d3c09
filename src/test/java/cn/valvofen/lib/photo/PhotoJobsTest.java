/*
 * Drives the page's "photo" JavaScript bridge end to end under Robolectric. Each test opens the
 * user-info page through the launcher, takes the bridge object its web view registered, and calls
 * the bridge as the page's script would. The test answers each request the bridge starts for a
 * result with files it writes itself. The outcome is read back from the last script the bridge
 * evaluated in the web view. Uploads go to the portal server started once for the class, and a
 * returned address is checked by downloading it.
 */
package cn.valvofen.lib.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.webview.core.R;
import cn.talrolor.lib.webview.core.activity.AbstractWebViewActivity;
import cn.talrolor.lib.webview.core.activity.DefaultWebViewActivity;
import cn.talrolor.lib.webview.core.fragment.WebViewFragment;
import cn.talrolor.lib.webview.tbs.BaseWebView;
import cn.valvofen.lib.photo.jsinterface.PhotoJSInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import portal.PortalServer;
import portal.Resources;

/**
 * The "photo" bridge of a page (registered by QRCodeNode at the app's start): a picture chosen in the
 * album or taken by the camera app is uploaded to the portal stand-in, and the page is told its address.
 * The album and camera apps are the device's: the test answers their requests as they would. (Legacy graphics, as
 * the other tests of the portal stand-in: one portal per test JVM.)
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {
    /**
     * Prefix of the script the bridge evaluates to report a picture's outcome; awaitCallback
     * strips it and the trailing ");" to reach the three arguments.
     */
    private static final String CALLBACK = "lib.photo.onSelectPictureCallback(";
    /**
     * The Robolectric application of the running test; the runner gives each test a fresh one, so
     * its package manager registrations below are made again in every setup.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DefaultWebViewActivity page;
    private PhotoJSInterface photo;

    @BeforeClass
    public static void portal() throws Exception {
        // Started once before any page opens, because the upload tests post to it and download
        // back from it.
        PortalServer.start();
    }

    /**
     * FileProvider keeps the roots it resolved in a static cache; each test's app has data folders of its own.
     */
    static void forgetFileProviderRoots() throws Exception {
        // Reaches FileProvider's private static cache of path roots by reflection; clearing it
        // makes the next getUriForFile resolve roots again against the current test's folders
        // instead of those of an earlier test's application.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void openPage() throws Exception {
        forgetFileProviderRoots();
        // Finishes activities left by an earlier test so only this test's page is on the stack.
        ActivityStack.getInstance().finishAll();
        WebViewRegistry.getLauncher().open(app, DomainManager.getH5Url("/user/info"));
        // The launcher starts the page through the application, so the started intent is taken
        // from the application's shadow and used to build the activity through its full lifecycle.
        page = Robolectric.buildActivity(DefaultWebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Runs posted work so the fragment and web view exist and the bridge is registered before
        // it is looked up.
        ShadowLooper.idleMainLooper();
        photo = (PhotoJSInterface) shadowOf(webView()).getJavascriptInterface("photo");
        // Drains the for-result requests made while the page opened, so each test's next request
        // is the one its own bridge call made.
        while (shadowOf(page).getNextStartedActivityForResult() != null) {
            // the page's own start
        }
        // the device's album and camera apps
        ComponentName apps = new ComponentName("com.android.gallery", "com.android.gallery.Apps");
        // One fake activity accepts both the album pick of image types and image capture, so
        // resolving either request finds a handler.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(apps);
        IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // addDataType throws a checked exception for a malformed type; setup cannot recover from
        // that, so it becomes an AssertionError.
        try {
            pick.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(apps, pick);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(apps, capture);
    }

    private android.webkit.WebView webView() {
        // The web view sits in the fragment's container: its first child is the wrapper whose
        // getView returns the platform WebView that the shadow inspects.
        WebViewFragment fragment = (WebViewFragment) ((AbstractWebViewActivity) page).getSupportFragmentManager()
                .findFragmentById(R.id.lib_webview_component_activity_fragment_container);
        return (android.webkit.WebView) ((BaseWebView) fragment.getContainer().getChildAt(0)).getView();
    }

    private String lastScript() {
        // Null until the bridge has evaluated any script, which is why awaitCallback checks for
        // null first.
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Each round checks the condition, then asserts the 15 second limit, idles the main looper
        // and sleeps 10 ms; idling lets results posted from upload threads run on the main thread
        // between checks.
        for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The page's callback: success, message and the resource JSON (a string literal). */
    private String[] awaitCallback() throws Exception {
        await(() -> lastScript() != null && lastScript().startsWith(CALLBACK));
        // The script is the prefix, three arguments and ");", so dropping the prefix and the last
        // two characters leaves the arguments; the limit of 3 keeps any comma-space inside the
        // JSON in the third part, though the message must contain none. Example: false, 'x', ''
        // splits into false, 'x' and ''.
        String args = lastScript().substring(CALLBACK.length(), lastScript().length() - 2);
        String[] parts = args.split(", ", 3);
        // Strips the single quotes around message and JSON and turns escaped double quotes back
        // into plain ones so JSON.parseObject can read the third part; for the example above this
        // gives false, x and an empty string.
        return new String[]{parts[0], parts[1].substring(1, parts[1].length() - 1),
                parts[2].substring(1, parts[2].length() - 1).replace("\\\"", "\"")};
    }

    private static byte[] picture(int color) throws Exception {
        // A 320 by 240 picture of one color, encoded as JPEG at quality 90, so the bridge receives
        // a real decodable image.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Fails on any status other than 200 before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // With a non-empty buffer, read returns -1 at the end of the stream and never 0, so
            // the loop stops only there.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void aPictureChosenInTheAlbumIsUploadedAndThePageGetsItsAddress() throws Exception {
        photo.selectPicture("{\"actionType\":2,\"ownerType\":1,\"userId\":\"u7\",\"companyId\":\"c3\","
                + "\"businessType\":\"avatar\",\"resourceType\":1}");
        // The bridge's request must be an album pick; the test then acts as the album app by
        // answering it.
        ShadowActivity.IntentForResult album = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());

        // The chosen file is written into the app's cache folder and handed back as a file Uri in
        // the result data, as an album app would.
        File chosen = new File(app.getCacheDir(), "chosen.jpg");
        try (OutputStream out = new FileOutputStream(chosen)) {
            out.write(picture(Color.rgb(200, 40, 40)));
        }
        shadowOf(page).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));

        String[] callback = awaitCallback();
        assertEquals("true", callback[0]);
        JSONObject resource = JSON.parseObject(callback[2]);
        // the page's address serves the file the portal keeps: the compressed picture, named by its md5
        String url = resource.getString("url");
        // The user id u7 from the request appears in the public path, under the host taken from
        // the app.host system property.
        assertTrue(url, url.startsWith("http://" + System.getProperty("app.host") + "/localoss/files/app/public/u7/"));
        assertTrue(url.endsWith(resource.getString("md5") + ".jpg"));
        // Resources.object reads the kept object by the key starting at app/public/; it must equal
        // the downloaded bytes.
        assertArrayEquals(Resources.object(url.substring(url.indexOf("app/public/"))), get(url));
    }

    @Test
    public void takePhotoOffersCameraAndAlbumAndUploadsTheShotTheCameraAppWrote() throws Exception {
        // The camera permission is granted first, so the test expects the camera item to lead
        // straight to a capture request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        photo.takePhoto();
        ShadowLooper.idleMainLooper();
        // The chooser is a dialog fragment found by its tag once posted work has run.
        DialogFragment sheet = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("actionSheet");
        ViewGroup items = sheet.getDialog().findViewById(cn.talrolor.lib.widget.R.id.lib_widget_action_sheet_items);
        // Children 2 and 3 of the sheet's item list are the camera and album choices; clicking
        // child 2 picks the camera.
        assertEquals("拍照", ((TextView) items.getChildAt(2)).getText().toString());
        assertEquals("从手机相册选择", ((TextView) items.getChildAt(3)).getText().toString());
        items.getChildAt(2).performClick();

        // The capture request may only arrive after posted work, so the test polls with peek,
        // which leaves it queued for the next line.
        await(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The bridge names the output Uri; the test writes the blue picture into it through the
        // content resolver, as a camera app would, and answers with null data because the picture
        // already sits at that Uri.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(picture(Color.BLUE));
        }
        shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);

        String[] callback = awaitCallback();
        assertEquals("true", callback[0]);
        JSONObject resource = JSON.parseObject(callback[2]);
        // takePhoto uploads as a private resource of the user: its address needs a read ticket
        assertEquals("PRIVATE_RESOURCE", resource.getString("resourceType"));
        assertTrue(resource.getString("url").contains("/app/private/"));
    }

    @Test
    public void refusalsAndCancelsReachThePageAsFailures() throws Exception {
        // a page that names no user
        photo.selectPicture("{\"actionType\":2,\"ownerType\":1,\"businessType\":\"avatar\",\"resourceType\":1}");
        // A request without userId fails at once, so the failure script is already the last one
        // without any waiting.
        assertEquals(CALLBACK + "false, '参数不合法', '');", lastScript());

        // the album closed without a choice (the bridge answers one tap in half a second)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        photo.selectPicture("{\"actionType\":2,\"ownerType\":2,\"userId\":\"u7\",\"businessType\":\"b\",\"resourceType\":2}");
        ShadowActivity.IntentForResult album = shadowOf(page).getNextStartedActivityForResult();
        // A canceled album result reports the cancel message with an empty resource.
        shadowOf(page).receiveResult(album.intent, Activity.RESULT_CANCELED, null);
        assertEquals(CALLBACK + "false, '用户取消', '');", lastScript());

        // the chooser dismissed
        photo.takePhoto();
        ShadowLooper.idleMainLooper();
        DialogFragment sheet = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("actionSheet");
        View cancel = sheet.getDialog().findViewById(cn.talrolor.lib.widget.R.id.lib_widget_action_sheet_cancel);
        // Dismissing the sheet by its cancel view reports the same cancel message as a canceled
        // album.
        cancel.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(CALLBACK + "false, '用户取消', '');", lastScript());
    }
}
