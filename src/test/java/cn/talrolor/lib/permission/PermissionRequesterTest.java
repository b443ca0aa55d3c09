/*
 * Drives PermissionRequester.requestCamera on a plain FragmentActivity, granting or denying the
 * camera permission on the shadow application, and records each callback in events in arrival
 * order. On a denial AndPermission starts its BridgeActivity. The test builds that activity from
 * the recorded intent and answers its request with a denial, then checks the dialog fragment added
 * under a fixed tag and the settings intent that the dialog's button starts.
 */
package cn.talrolor.lib.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import cn.talrolor.lib.widget.R;
import com.yanzhenjie.permission.bridge.BridgeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** A camera permission asked through AndPermission on a screen of the started app, granted and denied. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
    /**
     * The tag under which the requester adds its dialog fragment; looking it up shows whether the
     * dialog exists.
     */
    private static final String DIALOG_TAG = "alertDialog_permission";
    private FragmentActivity activity;
    /**
     * Callback calls in arrival order, such as "result false" followed by "settings".
     */
    private final List<String> events = new ArrayList<>();
    private final PermissionCallback callback = new PermissionCallback() {
        @Override
        public void onResult(boolean result) {
            events.add("result " + result);
        }

        @Override
        public void onOpenSettings() {
            events.add("settings");
        }

        @Override
        public void onCancel() {
            events.add("cancel");
        }
    };

    @Before
    public void openScreen() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** The library answers from its own threads; the main looper is run until it has. */
    private static <T> T await(Callable<T> result) throws Exception {
        // Up to 1500 rounds of 10 ms, about 15 s in all. A null or Boolean false result means not
        // yet, and anything else is returned, so the same helper can wait for a flag, an intent or
        // a fragment.
        for (int i = 0; i < 1500; i++) {
            ShadowLooper.idleMainLooper();
            T value = result.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer");
    }

    @Test
    public void grantedCameraIsReportedWithoutDialog() throws Exception {
        // Granted beforehand, so the request resolves without the bridge activity or the dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionRequester.requestCamera(activity, callback);
        await(() -> !events.isEmpty());
        // One more idle lets anything queued after the result run, so a stray second event or
        // dialog would show up in the checks.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("result true"), events);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG));
    }

    @Test
    public void deniedCameraShowsTheDialogWhoseButtonOpensTheAppSettings() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        PermissionRequester.requestCamera(activity, callback);

        // AndPermission asks from its bridge activity, and the user refuses there
        Intent bridgeIntent = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(BridgeActivity.class.getName(), bridgeIntent.getComponent().getClassName());
        BridgeActivity bridge = Robolectric.buildActivity(BridgeActivity.class, bridgeIntent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(bridge).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
        // Denying the bridge's recorded request code reproduces the system's permission answer.
        bridge.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        // The fragment appears only after the denial; a null lookup casts without error and keeps
        // the wait going.
        DialogFragment dialog = await(() -> (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG));
        assertEquals(Arrays.asList("result false"), events);
        assertTrue(dialog.getDialog().isShowing());
        assertEquals("在设置中开启相机权限", ((TextView) dialog.getDialog().findViewById(R.id.lib_widget_alert_message)).getText().toString());
        assertEquals("取消", ((TextView) dialog.getDialog().findViewById(R.id.lib_widget_alert_button2)).getText().toString());
        TextView settings = (TextView) dialog.getDialog().findViewById(R.id.lib_widget_alert_button1);
        assertEquals("去设置", settings.getText().toString());

        // The first button must start the app-details settings for this package, add "settings"
        // after the false result, and remove the dialog fragment.
        settings.performClick();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:" + activity.getPackageName(), opened.getDataString());
        assertEquals(Arrays.asList("result false", "settings"), events);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG));
    }
}
