package cn.valvofen.lib.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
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
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The witness record, opened by a page through the "photo" bridge, with its media grid, preview and camera. The
 * camera is the device's: Robolectric's camera shadow stands in (its pictures decode only in legacy graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class WitnessJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PhotoJSInterface photo;

    @Before
    public void openPage() {
        ActivityStack.getInstance().finishAll();
        WebViewRegistry.getLauncher().open(app, DomainManager.getH5Url("/witness/list"));
        DefaultWebViewActivity page = Robolectric.buildActivity(DefaultWebViewActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        WebViewFragment fragment = (WebViewFragment) ((AbstractWebViewActivity) page).getSupportFragmentManager()
                .findFragmentById(cn.talrolor.lib.webview.core.R.id.lib_webview_component_activity_fragment_container);
        android.webkit.WebView webView = (android.webkit.WebView) ((BaseWebView) fragment.getContainer().getChildAt(0)).getView();
        photo = (PhotoJSInterface) shadowOf(webView).getJavascriptInterface("photo");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    private WitnessPhotoActivity witness(String json) {
        photo.goWitnessPage(json);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WitnessPhotoActivity.class.getName(), intent.getComponent().getClassName());
        WitnessPhotoActivity activity = Robolectric.buildActivity(WitnessPhotoActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // the screens started so far
        }
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static RecyclerView grid(Activity activity) {
        RecyclerView grid = activity.findViewById(R.id.photo_rv);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        grid.layout(0, 0, 1080, grid.getMeasuredHeight());
        return grid;
    }

    private static void tapTile(Activity activity, int position) {
        grid(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The device creates the preview surface of a camera screen. */
    private static void surfaceReady(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 1080, 1920);
        }
    }

    @Test
    public void aSubmittedRecordIsShownReadOnlyWithItsBidsAndMedia() {
        WitnessPhotoActivity activity = witness("{\"recordStatus\":\"已提交\",\"recordTitle\":\"开标秩序\","
                + "\"recordTime\":\"2024-05-06 10:00\",\"bidList\":[{\"bidTitle\":\"一标段\",\"bidCode\":\"B1\"},"
                + "{\"bidTitle\":\"二标段\",\"bidCode\":\"B2\"}]}");
        assertEquals("已提交", text(activity, R.id.lib_question_type));
        assertEquals("见证标题：开标秩序", text(activity, R.id.lib_witness_info_title_tv));
        assertEquals("提交时间：2024-05-06 10:00", text(activity, R.id.lib_question_time_tv));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.read_ll).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.write_ll).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_ll).getVisibility());

        // one bid until "more" is tapped
        RecyclerView bids = activity.findViewById(R.id.more_rv);
        assertEquals(1, bids.getAdapter().getItemCount());
        activity.findViewById(R.id.more_tv).performClick();
        assertEquals(2, bids.getAdapter().getItemCount());
        assertEquals("收起 ", text(activity, R.id.more_tv));

        // the record's video and two pictures, and no tile to add more
        assertEquals(3, grid(activity).getAdapter().getItemCount());
    }

    @Test
    public void withDebugOnTheCameraAddsAPictureToANewRecord() throws Exception {
        EnvConfigLoader.setDebugStatus(true);
        WitnessPhotoActivity activity = witness("{\"witnessTitle\":\"市政道路\",\"witnessCode\":\"W12\"}");
        assertEquals(View.GONE, activity.findViewById(R.id.status_top_rl).getVisibility());
        assertEquals(1, grid(activity).getAdapter().getItemCount());

        tapTile(activity, 0);
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(cn.talrolor.lib.util.R.id.btn_camera).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CustomCameraActivity.class.getName(), request.intent.getComponent().getClassName());

        CustomCameraActivity camera = Robolectric.buildActivity(CustomCameraActivity.class, request.intent).setup().get();
        surfaceReady(camera.findViewById(R.id.camera_surface));
        camera.findViewById(R.id.camera_take).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        String path = shadowOf(camera).getResultIntent().getStringExtra("path");
        assertTrue(path, new File(path).isFile());

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        ShadowLooper.idleMainLooper();
        RecyclerView grid = grid(activity);
        assertEquals(2, grid.getAdapter().getItemCount());
        PhotoAdpter.NounHolder tile = (PhotoAdpter.NounHolder) grid.findViewHolderForAdapterPosition(0);
        assertEquals(View.GONE, tile.play_iv.getVisibility());
        assertEquals(View.VISIBLE, tile.item_del.getVisibility());
    }

    @Test
    public void withDebugOffAddingMediaIsRefused() {
        EnvConfigLoader.setDebugStatus(false);
        WitnessPhotoActivity activity = witness("{\"witnessTitle\":\"市政道路\",\"witnessCode\":\"W12\"}");
        tapTile(activity, 0);
        View refusal = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(refusal.toString(), ((TextView) ((android.view.ViewGroup) refusal).getChildAt(0)).getText().toString()
                .startsWith("当前演示设备不支持该操作"));
        assertEquals(null, shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void thePreviewDeletesAnItemAfterConfirming() {
        WitnessPhotoActivity activity = witness("{\"recordStatus\":\"已保存\",\"recordTitle\":\"开标\",\"recordTime\":\"t\"}");
        // the saved record's video and pictures, and the add tile
        assertEquals(4, grid(activity).getAdapter().getItemCount());
        tapTile(activity, 1);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertEquals("2/3", ((TextView) preview.findViewById(R.id.layout_toolbar_tv_title)).getText().toString());

        preview.findViewById(R.id.layout_toolbar_tv_right).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定删除图片吗？", ((TextView) confirm.findViewById(cn.talrolor.lib.util.R.id.go_login_title)).getText().toString());
        confirm.findViewById(cn.talrolor.lib.util.R.id.ok_bt).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("2/2", ((TextView) preview.findViewById(R.id.layout_toolbar_tv_title)).getText().toString());
        assertEquals(3, grid(activity).getAdapter().getItemCount());
    }
}
