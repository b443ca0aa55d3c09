package com.gardevik.appproduct;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.UserSession;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import quatetix.saas.mobileshield.sdk.SdkConfig;
import shield.server.CaServer;
import shield.server.PostInfoServer;
import portal.AppHandlers;
import portal.ConfigHandlers;
import portal.PortalServer;

/**
 * The app's start under Robolectric as its host (README): Robolectric creates the manifest's
 * BSApplication, then the launcher activity runs, and each screen it reaches is written to
 * target/screens as a PNG and a text dump. The stand-in servers start first. Not a test:
 * surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {

    @BeforeClass
    public static void servers() throws Exception {
        PortalServer.start();
        // -Dapp.version (a version name, as 1.0.3): a newer release (version code 4; the app is 3) on the portal
        // stand-in, which the start fetches and VersionNode offers in the update dialog
        if (System.getProperty("app.version") != null) {
            ConfigHandlers.publish(4, System.getProperty("app.version"), "新版本", "<p>1. 修复已知问题</p>", false);
        }
    }

    @Test
    public void start() throws Exception {
        // The mobile-shield SDK's CA and post-info stand-ins (stubs/shield/server), on loopback.
        CaServer ca = new CaServer(0);
        SdkConfig.port = ca.getPort();
        SdkConfig.postUrl = new PostInfoServer(ca).getUrl();
        com.webank.server.WebankServer.start();
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // -Dapp.user (default u1001, "" for a guest): the portal stand-in's user, logged in on this device as the
        // H5 login page leaves it
        String user = System.getProperty("app.user", "u1001");
        if (!user.isEmpty()) {
            UserSession.setAuthToken(AppHandlers.login(user, UserSession.getDeviceId(), Build.MODEL));
            UserSession.setUserId(user);
            UserSession.setLogin("login");
        }
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        String url = System.getProperty("app.url");
        if (intent == null && url != null) {
            // no launcher activity yet: -Dapp.url (an H5 path or URL) opens an H5 page screen through the launcher
            WebViewRegistry.getLauncher().open(RuntimeEnvironment.getApplication(), url.startsWith("/") ? DomainManager.getH5Url(url) : url);
            intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Dialog drawn = null;
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            settle();
            String name = "target/screens/" + screen + "-" + activity.getClass().getSimpleName();
            save(activity, new File(name));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog != drawn) {
                drawn = dialog;
                save(dialog.getWindow().getDecorView(), new File(name + "-" + dialog.getClass().getSimpleName()));
            }
            // -Dapp.tap (default home_tab_me): a view the screen has with this id is tapped, and the result saved
            int tap = activity.getResources().getIdentifier(System.getProperty("app.tap", "home_tab_me"), "id", activity.getPackageName());
            if (tap != 0 && activity.findViewById(tap) != null) {
                activity.findViewById(tap).performClick();
                settle();
                save(activity, new File(name + "-" + System.getProperty("app.tap", "home_tab_me")));
            }
            intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
    }

    /**
     * Runs the app for 4 s of its time, while the stand-ins answer.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static void save(Activity activity, File name) throws Exception {
        save(activity.getWindow().getDecorView(), name);
    }

    private static void save(View root, File name) throws Exception {
        name.getParentFile().mkdirs();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(name + ".txt", "UTF-8")) {
            dump(root, "", out);
        }
        System.out.println("Screen: " + name + ".png");
    }

    private static void dump(View view, String indent, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
