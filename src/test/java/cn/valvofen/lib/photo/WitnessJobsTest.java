/*
 * Drives the witness record screens opened through the page's "photo" bridge under Robolectric.
 * Each test opens the witness list page, takes its bridge object and grants the camera permission.
 * witness() then asks the bridge for the record screen with a JSON description and builds the
 * started activity. The test builds each screen the record starts for a result (camera, recorder,
 * album) from the requested intent and feeds it fake surfaces, files and picks. It then hands the
 * result back to the record, whose media grid is laid out and checked; camera size choice and
 * video recording are also tested on their own classes.
 */
package cn.valvofen.lib.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.EnvConfigLoader;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.webview.core.activity.AbstractWebViewActivity;
import cn.talrolor.lib.webview.core.activity.DefaultWebViewActivity;
import cn.talrolor.lib.webview.core.fragment.WebViewFragment;
import cn.talrolor.lib.webview.tbs.BaseWebView;
import cn.valvofen.lib.photo.activity.CustomCameraActivity;
import cn.valvofen.lib.photo.activity.VideoActivity;
import cn.valvofen.lib.photo.activity.WitnessPhotoActivity;
import cn.valvofen.lib.photo.adapter.PhotoAdpter;
import cn.valvofen.lib.photo.easyphotos.ui.EasyPhotosActivity;
import cn.valvofen.lib.photo.easyphotos.utils.CameraHelper;
import cn.valvofen.lib.photo.jsinterface.PhotoJSInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * The witness record, opened by a page through the "photo" bridge, with its media grid, preview and camera. The
 * camera is the device's: Robolectric's camera shadow stands in (its pictures decode only in legacy graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class WitnessJobsTest {
    /**
     * The Robolectric application of the running test; the bridge starts the record screen through
     * it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PhotoJSInterface photo;

    @Before
    public void openPage() throws Exception {
        // The same reset PhotoJobsTest uses, so FileProvider uris built in this test resolve
        // against this test's folders.
        PhotoJobsTest.forgetFileProviderRoots();
        ActivityStack.getInstance().finishAll();
        // The launcher starts the page through the application; its intent is taken from the
        // application's shadow to build the page.
        WebViewRegistry.getLauncher().open(app, DomainManager.getH5Url("/witness/list"));
        DefaultWebViewActivity page = Robolectric.buildActivity(DefaultWebViewActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        WebViewFragment fragment = (WebViewFragment) ((AbstractWebViewActivity) page).getSupportFragmentManager()
                .findFragmentById(cn.talrolor.lib.webview.core.R.id.lib_webview_component_activity_fragment_container);
        android.webkit.WebView webView = (android.webkit.WebView) ((BaseWebView) fragment.getContainer().getChildAt(0)).getView();
        // The bridge object the page's web view registered under "photo".
        photo = (PhotoJSInterface) shadowOf(webView).getJavascriptInterface("photo");
        // The camera permission is granted for every test in the class before any camera screen
        // opens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    private WitnessPhotoActivity witness(String json) {
        photo.goWitnessPage(json);
        // goWitnessPage starts the record screen through the application, so its intent comes from
        // the application's shadow rather than the page's.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WitnessPhotoActivity.class.getName(), intent.getComponent().getClassName());
        WitnessPhotoActivity activity = Robolectric.buildActivity(WitnessPhotoActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Drains the requests the record made while opening, so later requests seen by a test are
        // the ones its own taps started.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // the screens started so far
        }
        return activity;
    }

    private static String text(Activity activity, int id) {
        // Reads the text of a TextView by id; a view of another type would fail the cast.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static RecyclerView grid(Activity activity) {
        RecyclerView grid = activity.findViewById(R.id.photo_rv);
        // An exact 1080 width and an unspecified height let the grid measure all of its tiles;
        // layout at that height binds a view holder for every position.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        grid.layout(0, 0, 1080, grid.getMeasuredHeight());
        return grid;
    }

    private static void tapTile(Activity activity, int position) {
        // findViewHolderForAdapterPosition gives null for a position not laid out, so grid() lays
        // the grid out first; idling afterwards runs the click's posted work.
        grid(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Same polling as in PhotoJobsTest: check, assert the 15 second limit, idle the main
        // looper, sleep 10 ms.
        for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The device creates the preview surface of a camera screen. */
    private static void surfaceReady(SurfaceView view) {
        // Plays the device creating the surface: every callback the screen registered gets
        // surfaceCreated and then surfaceChanged with format 0 and a 1080 by 1920 size.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 1080, 1920);
        }
    }

    @Test
    public void aSubmittedRecordIsShownReadOnlyWithItsBidsAndMedia() {
        // A record with a status of its own and two bids.
        WitnessPhotoActivity activity = witness("{\"recordStatus\":\"已提交\",\"recordTitle\":\"开标秩序\","
                + "\"recordTime\":\"2024-05-06 10:00\",\"bidList\":[{\"bidTitle\":\"一标段\",\"bidCode\":\"B1\"},"
                + "{\"bidTitle\":\"二标段\",\"bidCode\":\"B2\"}]}");
        // The status is shown as given, while title and time get label prefixes in front of their
        // values.
        assertEquals("已提交", text(activity, R.id.lib_question_type));
        assertEquals("见证标题：开标秩序", text(activity, R.id.lib_witness_info_title_tv));
        assertEquals("提交时间：2024-05-06 10:00", text(activity, R.id.lib_question_time_tv));
        // A record with this status shows the read layout and hides the edit layout and the bottom
        // bar.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.read_ll).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.write_ll).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_ll).getVisibility());

        // one bid until "more" is tapped
        RecyclerView bids = activity.findViewById(R.id.more_rv);
        // The bid list starts with one bid; tapping more_tv shows both and changes that label.
        assertEquals(1, bids.getAdapter().getItemCount());
        activity.findViewById(R.id.more_tv).performClick();
        assertEquals(2, bids.getAdapter().getItemCount());
        assertEquals("收起 ", text(activity, R.id.more_tv));

        // the record's video and two pictures, and no tile to add more
        assertEquals(3, grid(activity).getAdapter().getItemCount());
    }

    @Test
    public void withDebugOnTheCameraAddsAPictureToANewRecord() throws Exception {
        // The debug status is a static switch; the tests that tap the add tile set it first, since
        // with it off adding media is refused.
        EnvConfigLoader.setDebugStatus(true);
        // No recordStatus in the JSON, so this is a new record.
        WitnessPhotoActivity activity = witness("{\"witnessTitle\":\"市政道路\",\"witnessCode\":\"W12\"}");
        // A new record hides the status bar, and its grid holds only the add tile.
        assertEquals(View.GONE, activity.findViewById(R.id.status_top_rl).getVisibility());
        assertEquals(1, grid(activity).getAdapter().getItemCount());

        // Tapping the add tile opens a chooser dialog whose camera button starts the record's own
        // camera screen.
        tapTile(activity, 0);
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(cn.talrolor.lib.util.R.id.btn_camera).performClick();
        // The request may arrive after posted work, so the test polls with peek and leaves it
        // queued.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CustomCameraActivity.class.getName(), request.intent.getComponent().getClassName());

        // The camera screen is built from the requested intent; its surface must be ready before
        // the take button is clicked.
        CustomCameraActivity camera = Robolectric.buildActivity(CustomCameraActivity.class, request.intent).setup().get();
        surfaceReady(camera.findViewById(R.id.camera_surface));
        camera.findViewById(R.id.camera_take).performClick();
        // Taking a picture finishes the camera screen with RESULT_OK and a "path" extra naming a
        // file that exists.
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        String path = shadowOf(camera).getResultIntent().getStringExtra("path");
        assertTrue(path, new File(path).isFile());

        // The camera's result intent is handed back to the record as the answer to its request.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        ShadowLooper.idleMainLooper();
        RecyclerView grid = grid(activity);
        // The new picture takes position 0 ahead of the add tile, making two tiles; a picture
        // shows no play icon, and a new record shows its delete button.
        assertEquals(2, grid.getAdapter().getItemCount());
        PhotoAdpter.NounHolder tile = (PhotoAdpter.NounHolder) grid.findViewHolderForAdapterPosition(0);
        assertEquals(View.GONE, tile.play_iv.getVisibility());
        assertEquals(View.VISIBLE, tile.item_del.getVisibility());
    }

    @Test
    public void withDebugOffAddingMediaIsRefused() {
        // With debug off, tapping the add tile shows a refusal alert instead of the chooser.
        EnvConfigLoader.setDebugStatus(false);
        WitnessPhotoActivity activity = witness("{\"witnessTitle\":\"市政道路\",\"witnessCode\":\"W12\"}");
        tapTile(activity, 0);
        // The refusal's text is the first child of the alert's view.
        View refusal = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(refusal.toString(), ((TextView) ((android.view.ViewGroup) refusal).getChildAt(0)).getText().toString()
                .startsWith("当前演示设备不支持该操作"));
        // The refusal starts no screen at all.
        assertEquals(null, shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void thePreviewDeletesAnItemAfterConfirming() {
        // A record with a saved status: its media come with an add tile, four tiles in all.
        WitnessPhotoActivity activity = witness("{\"recordStatus\":\"已保存\",\"recordTitle\":\"开标\",\"recordTime\":\"t\"}");
        // the saved record's video and pictures, and the add tile
        assertEquals(4, grid(activity).getAdapter().getItemCount());
        // Tapping tile 1 opens the preview dialog on that item.
        tapTile(activity, 1);
        Dialog preview = ShadowDialog.getLatestDialog();
        // The preview counts media only: position 1 of the three is shown as 2/3, the add tile not
        // counted.
        assertEquals("2/3", ((TextView) preview.findViewById(R.id.layout_toolbar_tv_title)).getText().toString());

        // The right toolbar view asks for confirmation before deleting.
        preview.findViewById(R.id.layout_toolbar_tv_right).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定删除图片吗？", ((TextView) confirm.findViewById(cn.talrolor.lib.util.R.id.go_login_title)).getText().toString());
        // Confirming deletes the previewed item; idling runs the update of preview and grid.
        confirm.findViewById(cn.talrolor.lib.util.R.id.ok_bt).performClick();
        ShadowLooper.idleMainLooper();

        // Of the two items left the preview shows the second, 2/2, and the grid falls from four
        // tiles to three.
        assertEquals("2/2", ((TextView) preview.findViewById(R.id.layout_toolbar_tv_title)).getText().toString());
        assertEquals(3, grid(activity).getAdapter().getItemCount());
    }

    @Test
    public void theSizesAreOrderedByTheirRealAspectRatio() throws Exception {
        // Robolectric's camera shadow stands in for camera 0.
        Camera device = Camera.open(0);
        Camera.Parameters parameters = device.getParameters();
        // Starts the supported preview size list afresh, so the three sizes added next are the
        // ones the helper sees.
        shadowOf(parameters).initSupportedPreviewSizes();
        // Ratios of width to height: 1440 by 1080 is 1.33, 1920 by 1080 is 1.78, and 1080 by 1080
        // is 1.0; they are added out of order.
        shadowOf(parameters).addSupportedPreviewSize(1440, 1080);
        shadowOf(parameters).addSupportedPreviewSize(1920, 1080);
        shadowOf(parameters).addSupportedPreviewSize(1080, 1080);
        // sorted from square to widest, the last is the 16:9 size
        Camera.Size size = CameraHelper.getInstance().getOptimalSize(parameters, 0, 0);
        // With targets of 0 and 0 the helper returns the widest after ordering: 1920 by 1080 at
        // 1.78.
        assertEquals(1920, size.width);
        assertEquals(1080, size.height);
        // Released so camera 0 is not left open.
        device.release();
    }

    @Test
    public void theRecorderWritesIntoTheFolderItMadeAndHandsBackTheVideo() {
        // Registers a 480p camcorder profile for camera 0.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(0, 2, 30, 720, 480, 3000000, 2, 1, 2, 96000, 44100, 1));
        // a device with a back camera that lists its video sizes apart from the preview sizes
        Camera.CameraInfo back = new Camera.CameraInfo();
        // Camera 0 is described as a back-facing camera.
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera device = Camera.open(0);
        // Adds a video-size-values list of two sizes to camera 0's parameters, kept apart from its
        // preview sizes.
        device.getParameters().set("video-size-values", "720x960,1080x1920");
        // Released before the recorder screen opens the camera.
        device.release();
        // The recorder is built without an intent.
        VideoActivity recorder = Robolectric.buildActivity(VideoActivity.class).setup().get();
        surfaceReady(recorder.findViewById(R.id.video_surface));
        // The first tap starts recording and changes the button's label to the stop text.
        recorder.findViewById(R.id.video_record).performClick();
        assertEquals("停止", text(recorder, R.id.video_record));

        recorder.findViewById(R.id.video_record).performClick();
        // The second tap stops and finishes with RESULT_OK and a "path" extra naming an .mp4 file.
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        File video = new File(shadowOf(recorder).getResultIntent().getStringExtra("path"));
        assertTrue(video.getName().endsWith(".mp4"));
        // the folder the recorder made is still there for the file
        assertTrue(video.getParentFile().isDirectory());
    }

    @Test
    public void theAlbumHandsBackOnlyWhatTheRecordHasRoomFor() throws Exception {
        // Debug on so the add tile offers the chooser.
        EnvConfigLoader.setDebugStatus(true);
        WitnessPhotoActivity activity = witness("{\"witnessTitle\":\"市政道路\",\"witnessCode\":\"W12\"}");
        tapTile(activity, 0);
        // The chooser's album button starts the album screen for a result.
        ShadowDialog.getLatestDialog().findViewById(cn.talrolor.lib.util.R.id.btn_photo).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();

        // the device's document picker
        ComponentName documents = new ComponentName("com.android.documentsui", "com.android.documentsui.Picker");
        // A document picker accepting openable content of any type is registered before the album
        // is built, so its request finds a handler.
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(documents);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(documents, filter);
        // The album screen is built from the record's request intent.
        EasyPhotosActivity album = Robolectric.buildActivity(EasyPhotosActivity.class, request.intent).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(album).getNextStartedActivityForResult();
        // The album at once asks the document picker for content.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        // two videos, an animated picture and a picture are chosen; the record takes one video and no animation
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        // Together with the mp4 mapping above, these let each file's type be found from its
        // extension, since the files' contents are only their names.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("gif", "image/gif");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        ClipData chosen = null;
        for (String name : new String[]{"a.mp4", "b.mp4", "c.gif", "d.jpg"}) {
            File file = new File(app.getCacheDir(), name);
            Files.write(file.toPath(), name.getBytes());
            // The uri uses the app's ".fileProvider" authority; setup's reset makes its roots
            // those of this test's application.
            Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileProvider", file);
            // The first file creates the ClipData and each later one is added as another item,
            // giving four items.
            if (chosen == null) {
                chosen = ClipData.newRawUri(name, uri);
            } else {
                chosen.addItem(new ClipData.Item(uri));
            }
        }
        Intent data = new Intent();
        data.setClipData(chosen);
        // The album takes the picker's four items and finishes at once.
        shadowOf(album).receiveResult(pick.intent, Activity.RESULT_OK, data);
        assertTrue(album.isFinishing());

        // The album's result code and intent go back to the record as the answer to its request.
        shadowOf(activity).receiveResult(request.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        ShadowLooper.idleMainLooper();
        RecyclerView grid = grid(activity);
        // Three tiles: the kept video at 0 with its play icon, the picture at 1 without one, and
        // the add tile; the second video and the gif were dropped.
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, ((PhotoAdpter.NounHolder) grid.findViewHolderForAdapterPosition(0)).play_iv.getVisibility());
        assertEquals(View.GONE, ((PhotoAdpter.NounHolder) grid.findViewHolderForAdapterPosition(1)).play_iv.getVisibility());
    }
}
