package cn.talrolor.lib.version;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.talrolor.lib.version.dialog.UpdateVersionDialog;
import cn.talrolor.lib.version.model.VersionBean;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The update dialog as the automatic check shows it, drawn to target/screens (the check itself is tested in
 * ConfigVersionJobsTest against the portal stand-in, which runs in the other graphics mode's sandbox).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateDialogScreenTest {

    @Test
    public void theUpdateDialog() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VersionBean version = JSON.parseObject("{\"versionCode\":4,\"versionName\":\"1.0.3\",\"versionTitle\":\"新版本\","
                + "\"versionContent\":\"<p>1. 修复已知问题</p><p>2. 优化开标大厅</p>\",\"needUpdate\":true,"
                + "\"versionUrl\":\"http://127.0.0.1/apk/1.0.3.apk\"}", VersionBean.class);
        Dialog dialog = new UpdateVersionDialog(activity, version);
        dialog.show();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());

        File png = new File("target/screens/dialog-UpdateVersionDialog.png");
        png.getParentFile().mkdirs();
        View root = dialog.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(1080, root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF808080);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
