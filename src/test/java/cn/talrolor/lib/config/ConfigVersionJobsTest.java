/*
 * Runs the config and version-update flows of an already started app under Robolectric, against a
 * local portal server that is seeded with config files once for the class. Each test waits on the
 * app's background fetches by idling the main looper and polling files under the app's config
 * directory, then compares those files with what the portal serves over plain HTTP. Static state
 * that survives between tests in one JVM is reset through reflection before each test:
 * ConfigManager's sync flag and pending lists, UpdateManager's instance and FileProvider's path
 * cache. The version tests publish a release, fetch the version file again and re-initialise
 * UpdateManager. They then drive its dialog, the download through a bound FileDownloader service,
 * and the installer intent.
 */
package cn.talrolor.lib.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.talrolor.lib.config.jsinterface.ConfigJSInterface;
import cn.talrolor.lib.config.plugin.ConfigPlugin;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.version.R;
import cn.talrolor.lib.version.update.UpdateManager;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.talrolor.lib.webview.core.activity.AbstractWebViewActivity;
import cn.talrolor.lib.webview.core.activity.DefaultWebViewActivity;
import cn.talrolor.lib.webview.core.fragment.WebViewFragment;
import cn.talrolor.lib.webview.tbs.BaseWebView;

import com.gardevik.appproduct.model.GotoMainPageEvent;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import portal.ConfigHandlers;
import portal.PortalServer;

/**
 * Config download and the version update after the app's start (ConfigExtension fetched the version and common
 * config and synced the config directory), against the portal stand-in. The first version test goes through
 * VersionNode's check after the splash; the others call the check as it does.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigVersionJobsTest {
    /**
     * Relative path of the version file. It is used both to find the file under the config
     * directory and as the key passed to UpdateManager.checkUpdate.
     */
    private static final String VERSION = "huijiaoyi/version.config";
    /**
     * The Robolectric application. Its files directory holds the synced config, and its external
     * downloads directory receives the APKs.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** The download service's process outlives the app's starts in the host, as it would on a device. */
    private static IBinder downloadService;

    @BeforeClass
    public static void portal() throws Exception {
        // Seeded before the server starts, so the app's very first sync already sees these three
        // files. The sanwei content carries a newline and a tab, which the readConfigFile
        // assertion later shows removed.
        ConfigHandlers.putConfig("ca/sanwei.config", "{\"caId\":\"10002\",\n\t\"name\":\"sanwei\"}");
        ConfigHandlers.putConfig("ca/cfca.config", "{\"caId\":\"10003\"}");
        ConfigHandlers.putConfig("pay.config", "{\"channels\":[\"wx\"]}");
        PortalServer.start();
    }

    /**
     * The host keeps statics from one app start to the next, where a new process has them fresh: a sync of an
     * earlier app whose answers were dropped with its main queue is forgotten, UpdateManager starts anew, and
     * FileProvider finds this app's directories.
     */
    @Before
    public void freshProcess() throws Exception {
        // The private requesting flag, read by reflection; while it is true, a sync begun by an
        // earlier test's app is still in flight.
        Field requesting = ConfigManager.class.getDeclaredField("requesting");
        requesting.setAccessible(true);
        // Gives that sync up to 8 s, draining the main looper every 20 ms so that its answers can
        // be handled and the flag can drop.
        for (long end = System.currentTimeMillis() + 8000; requesting.getBoolean(ConfigManager.getInstance())
                && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Still set after the wait: the queued subdirectories and files are dropped and the flag
        // is cleared before a new root sync starts, so this test's sync begins from empty lists.
        if (requesting.getBoolean(ConfigManager.getInstance())) {
            for (String list : new String[]{"pendingSubDirs", "pendingFiles"}) {
                Field f = ConfigManager.class.getDeclaredField(list);
                f.setAccessible(true);
                ((List<?>) f.get(ConfigManager.getInstance())).clear();
            }
            requesting.setBoolean(ConfigManager.getInstance(), false);
            ConfigManager.getInstance().requestRootMd5Config();
        }
        newUpdateManager();
        // FileProvider keeps its resolved path roots in the static sCache. Clearing it makes the
        // next lookup build roots from this test's application directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private static void newUpdateManager() throws Exception {
        Field instance = UpdateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the static instance makes the next getInstance create a new UpdateManager, as a
        // new process would. Callers must then call init again, as release and the ignored-version
        // test do.
        instance.set(null, null);
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked before any idling, so a true condition returns at once.
        // Otherwise each round gives the main looper 20 ms of time, sleeps 20 ms and retries,
        // failing with the waited-for name after 15 s.
        for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(20)) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    private File config(String name) {
        // For example, ca/cfca.config maps to files/config/ca/cfca.config under the app.
        return new File(app.getFilesDir(), "config/" + name);
    }

    private String read(File file) throws Exception {
        // Returns null for a missing file instead of throwing, so await conditions can be
        // evaluated before the file appears. A null result never equals the expected string.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private static byte[] fetch(String path) throws Exception {
        // The host comes from the app.host system property; the loop copies 8 KB chunks until read
        // signals the end of the stream.
        try (InputStream in = new URL("http://" + System.getProperty("app.host") + path).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String remote(String name) throws Exception {
        // The portal's current content of a shared config file, which is the reference each synced
        // copy must match as text.
        return new String(fetch("/ali-test-1/business/shared/" + name), StandardCharsets.UTF_8);
    }

    private List<String> configCalls(int from) {
        List<String> calls = new ArrayList<>();
        // Walks the call log from index from onward and keeps only shared config fetches. The
        // second space-separated field of an entry is its path, so "GET
        // /ali-test-1/business/shared/ca/dir.config …" yields ca/dir.config.
        for (String call : PortalServer.STATE.calls.subList(from, PortalServer.STATE.calls.size())) {
            if (call.contains("/ali-test-1/business/shared/")) {
                calls.add(call.split(" ")[1].substring("/ali-test-1/business/shared/".length()));
            }
        }
        return calls;
    }

    @Test
    public void theStartFetchesTheConfigFilesAndASyncFetchesOnlyWhatChanged() throws Exception {
        // At start, the config library has registered its JS bridge under the name config and its
        // plugin with the web view registry.
        assertEquals(ConfigJSInterface.class, WebViewRegistry.getJsInterfaces().get("config"));
        assertTrue(WebViewRegistry.getPlugins().contains(ConfigPlugin.class));
        // the bundled config is there before any answer, with the md5 lists of its directories
        assertTrue(read(config("huijiaoyi/dir.config")).contains("\"version\""));
        // The app's copy of common.config must end up equal to the body the portal serves at
        // /api/common.config.
        String common = new String(fetch("/api/common.config"), StandardCharsets.UTF_8);
        await("common.config", () -> common.equals(read(config("huiqian/common.config"))));
        await("version.config", () -> config(VERSION).exists());
        // Only the root list is awaited. The subdirectory list and the files are then asserted
        // without waiting, so they must already be written once the root list matches.
        String root = remote("dir.config");
        await("the synced root list", () -> root.equals(read(config("dir.config"))));
        assertEquals(remote("ca/dir.config"), read(config("ca/dir.config")));
        for (String name : new String[]{"ca/sanwei.config", "ca/cfca.config", "pay.config"}) {
            assertEquals(remote(name), read(config(name)));
        }
        // read back without line breaks and tabs; a missing file reads as ""
        assertEquals("{\"caId\":\"10002\",\"name\":\"sanwei\"}", ConfigManager.getInstance().readConfigFile("ca/sanwei.config"));
        assertEquals("", ConfigManager.getInstance().readConfigFile("ca/missing.config"));

        // Only cfca.config changes, which alters the md5 in ca/dir.config and, through it, the
        // root dir.config.
        ConfigHandlers.putConfig("ca/cfca.config", "{\"caId\":\"10004\"}");
        String changed = remote("dir.config");
        int mark = PortalServer.STATE.calls.size();
        ConfigManager.getInstance().requestRootMd5Config();
        await("the second sync", () -> changed.equals(read(config("dir.config"))));
        assertEquals("{\"caId\":\"10004\"}", read(config("ca/cfca.config")));
        // The call log since the mark must show exactly the root list, the ca list and the changed
        // file, in that order, so the unchanged sanwei and pay files are not fetched again.
        assertEquals(java.util.Arrays.asList("dir.config", "ca/dir.config", "ca/cfca.config"), configCalls(mark));
    }

    /** Publishes a release on the stand-in and fetches the version file again, as the next start does. */
    private void release(int code, String name, boolean force) throws Exception {
        ConfigHandlers.publish(code, name, "新版本", "<p>1. 修复已知问题</p><p>2. 优化开标大厅</p>", force);
        // Fetches version.config again. The await looks for the quoted version name so that the
        // older copy does not satisfy it; String.valueOf turns a missing file into the text
        // "null".
        ConfigManager.getInstance().requestVersionAndCommonConfig();
        await("version " + name, () -> String.valueOf(read(config(VERSION))).contains("\"" + name + "\""));
        // init runs on the instance created after freshProcess cleared the previous one, and only
        // once the new version file is on disk.
        UpdateManager.getInstance().init(app, android.R.drawable.stat_sys_download, "Security", null);
    }

    /**
     * Android starts FileDownloader's service when the app binds it, and reports the storage's free space; the host
     * does neither unless told, so the test does.
     */
    private void serveDownloads() {
        // Registers 1024 total, free and available blocks for the downloads directory, so a
        // free-space check there does not come back empty.
        ShadowStatFs.registerStats(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), 1024, 1024, 1024);
        Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
        if (downloadService == null) {
            // The service is created and bound once per JVM and kept in the static field; every
            // later test hands out the same binder.
            downloadService = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent).create()
                    .get().onBind(intent);
        }
        // Makes bindService with this intent connect straight to that binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), downloadService);
    }

    /**
     * Taps the dialog's download button and waits for the installer; then lets FileDownloader hand over its last
     * messages, which the host would otherwise drop with this app's main queue.
     */
    private Intent download(Dialog dialog) throws Exception {
        serveDownloads();
        // The right button starts the download; the test then waits until an activity start, the
        // installer, has been recorded.
        dialog.findViewById(R.id.lib_version_banner_right_btn).performClick();
        await("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // getNextStartedActivity consumes the intent peeked above, so a later call sees only newer
        // starts.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A view that is not VISIBLE yields null, so a hidden button is checked with assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void aNewerVersionShowsTheDialogAndItsButtonDownloadsTheApkForTheInstaller() throws Exception {
        // Code 4 counts as newer than the installed app, while code 3 in the badge test does not.
        release(4, "1.0.3", false);
        Robolectric.buildActivity(FragmentActivity.class).setup();
        // the splash's event: VersionNode checks a second later on the activity on top
        EventBus.getDefault().post(new GotoMainPageEvent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // getLatestDialog is the last dialog created in this test.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("发现v1.0.3新版本", text(dialog, R.id.lib_version_title_iv));
        // The HTML paragraphs of the release notes come out as text separated by a blank line;
        // trim removes the whitespace around it.
        assertEquals("1. 修复已知问题\n\n2. 优化开标大厅", text(dialog, R.id.content_textview).trim());
        assertEquals("暂不升级", text(dialog, R.id.lib_version_banner_left_btn));
        assertEquals("马上升级", text(dialog, R.id.lib_version_banner_right_btn));

        Intent install = download(dialog);
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "1.0.3.apk");
        // The APK is saved in the external downloads directory as the version name plus .apk and
        // must equal the portal's file byte for byte.
        assertArrayEquals(fetch("/apk/1.0.3.apk"), Files.readAllBytes(apk.toPath()));
        // An ACTION_VIEW of the package-archive MIME type is how the installer is opened.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // After a non-forced download the dialog closes and the version is marked ignored, so an
        // automatic check will not offer it again.
        assertFalse(dialog.isShowing());
        assertTrue(UpdateManager.getInstance().isVersionIgnored("1.0.3"));
    }

    @Test
    public void aForcedUpdateCannotBeDismissedNotEvenAfterItsDownload() throws Exception {
        // Code 5, version 1.1.0, forced.
        release(5, "1.1.0", true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The last argument 0 is the automatic check, as opposed to 1 for a manual one. The dialog
        // is read right after the call, with no looper idling.
        UpdateManager.getInstance().checkUpdate(activity, VERSION, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("发现v1.1.0新版本", text(dialog, R.id.lib_version_title_iv));
        assertEquals("立即更新", text(dialog, R.id.lib_version_banner_right_btn));
        // A forced update hides the left button, and neither back nor an outside touch closes the
        // dialog.
        assertNull(text(dialog, R.id.lib_version_banner_left_btn));
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());

        download(dialog);
        assertTrue(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "1.1.0.apk").exists());
        // After its download the forced dialog stays open, and its right button switches to a
        // different label.
        assertTrue(dialog.isShowing());
        assertEquals("立即安装", text(dialog, R.id.lib_version_banner_right_btn));
    }

    @Test
    public void anIgnoredVersionIsNotShownOnAnAutomaticCheckButIsOnAManualOne() throws Exception {
        release(4, "1.0.3", false);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        UpdateManager.getInstance().checkUpdate(activity, VERSION, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The left button closes the dialog without downloading and marks 1.0.3 as ignored.
        dialog.findViewById(R.id.lib_version_banner_left_btn).performClick();
        assertFalse(dialog.isShowing());

        // the next start
        newUpdateManager();
        // The new instance has nothing in memory from before, so the ignore mark it honours below
        // must come from stored state.
        UpdateManager.getInstance().init(app, android.R.drawable.stat_sys_download, "Security", null);
        UpdateManager.getInstance().checkUpdate(activity, VERSION, 0);
        // No new dialog was made: the latest is still the dismissed one.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        // Mode 1, the manual check, shows the ignored version anyway, with its own title and
        // button labels.
        UpdateManager.getInstance().checkUpdate(activity, VERSION, 1);
        Dialog manual = ShadowDialog.getLatestDialog();
        assertTrue(manual.isShowing());
        assertEquals("v1.0.3新版本发布", text(manual, R.id.lib_version_title_iv));
        assertEquals("取消", text(manual, R.id.lib_version_banner_left_btn));
        assertEquals("更新", text(manual, R.id.lib_version_banner_right_btn));
    }

    @Test
    public void aReleasePublishedAfterADismissedDialogGetsItsOwnDialog() throws Exception {
        release(4, "1.0.3", false);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        UpdateManager.getInstance().checkUpdate(activity, VERSION, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.lib_version_banner_left_btn).performClick();
        assertFalse(dialog.isShowing());

        // A higher code, 1.1.0, is not covered by the ignore mark of 1.0.3, so the automatic check
        // shows it.
        release(5, "1.1.0", true);
        UpdateManager.getInstance().checkUpdate(activity, VERSION, 0);
        Dialog next = ShadowDialog.getLatestDialog();
        assertTrue(next.isShowing());
        assertEquals("发现v1.1.0新版本", text(next, R.id.lib_version_title_iv));
    }

    @Test
    public void theBadgeMarksANewerVersionUntilItIsReadAndNoDialogComesForTheInstalledOne() throws Exception {
        release(4, "1.0.3", false);
        // hasNewVersion stays true for a newer code until markRead is given that version name.
        assertTrue(UpdateManager.getInstance().hasNewVersion());
        UpdateManager.getInstance().markRead("1.0.3");
        assertFalse(UpdateManager.getInstance().hasNewVersion());

        // Code 3 is not newer than the installed app, so neither the badge nor a manual check
        // reports it. getLatestDialog stays null because no dialog was created in this test.
        release(3, "1.0.2", false);
        assertFalse(UpdateManager.getInstance().hasNewVersion());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        UpdateManager.getInstance().checkUpdate(activity, VERSION, 1);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPageReadsAConfigFileThroughTheConfigBridge() throws Exception {
        // Waits for the start's sync to write common.config, whose content the portal serves as {}
        // in this test.
        await("common.config", () -> "{}".equals(read(config("huiqian/common.config"))));
        // Opening through the registry's launcher only records the activity start; the page is
        // then built from that recorded intent.
        WebViewRegistry.getLauncher().open(app, DomainManager.getH5Url("/home"));
        Activity page = Robolectric.buildActivity(DefaultWebViewActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        WebViewFragment fragment = (WebViewFragment) ((AbstractWebViewActivity) page).getSupportFragmentManager()
                .findFragmentById(cn.talrolor.lib.webview.core.R.id.lib_webview_component_activity_fragment_container);
        // The first child of the fragment's container is the BaseWebView wrapper, and its getView
        // is the platform WebView whose shadow records the bridge and scripts.
        WebView webView = (WebView) ((BaseWebView) fragment.getContainer().getChildAt(0)).getView();
        ((ConfigJSInterface) shadowOf(webView).getJavascriptInterface("config")).readConfigFile("huiqian/common.config");
        // The bridge's reply is only evaluated once the main looper runs, which is why the looper
        // is idled before the script is checked.
        ShadowLooper.idleMainLooper();
        // The reply is a call into the page's lib.config.onReadConfigFileCallback, carrying the
        // file name and the file's contents.
        assertEquals("lib.config.onReadConfigFileCallback(\"huiqian/common.config\", \"{}\");",
                shadowOf(webView).getLastEvaluatedJavascript());
    }
}
