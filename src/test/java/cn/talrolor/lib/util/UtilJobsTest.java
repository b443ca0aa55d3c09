/*
 * Checks the util library after Robolectric has started the app: the encrypted Logan log file, the
 * activity stack, the session and env prefs, domain URLs, JSON helpers and screen metrics. Much of
 * this state lives in statics that outlast a single test, such as Logger's printers, the activity
 * stack and DomainManager fields. Tests therefore reset or set such state themselves before
 * asserting.
 */
package cn.talrolor.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.util.Base64;

import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.log.LogPrinter;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.log.impl.LoganPrinter;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.EnvAssetConfig;
import cn.talrolor.lib.util.utils.EnvConfigLoader;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.utils.ScreenUtils;
import cn.talrolor.lib.util.utils.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The util jobs after the app's start: Robolectric created BSApplication and its nodes ran. */
@RunWith(RobolectricTestRunner.class)
public class UtilJobsTest {

    @Test
    public void securityLogsAreWrittenToTheEncryptedLoganFileAndOtherModulesAreNot() throws Exception {
        // Robolectric keeps Logger's printers across tests but gives each test its own storage:
        // let Logan start afresh here, as it does once per process on a device.
        Field printers = Logger.class.getDeclaredField("printers");
        // printers is private, so it is reached through reflection and made accessible first.
        printers.setAccessible(true);
        for (Object printer : (List<?>) printers.get(null)) {
            if (printer instanceof LoganPrinter) {
                Field initialized = LoganPrinter.class.getDeclaredField("initialized");
                initialized.setAccessible(true);
                // Clearing the flag makes the printer set itself up again, against this test's
                // storage, on the next log call.
                initialized.set(printer, false);
            }
        }
        // The %s argument is formatted into the message, giving "cert of user-1 imported", which
        // is checked at the end.
        Logger.info(LogModule.SECURITY, "cert of %s imported", "user-1");
        Logger.info(LogModule.NETWORK, "not for the file");

        // The file sits under external storage, the package name and logs, named by today's date;
        // Locale.US keeps the date digits ASCII.
        File file = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getPackageName()
                + "/logs/" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        List<String> lines = Files.readAllLines(file.toPath());
        // Each line is one Base64 entry, decrypted with AES/CBC using the same bytes as key and
        // IV.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] key = "YOUR_16_BYTE_KEY".getBytes(StandardCharsets.UTF_8);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        // the X5 start (webview nodes, also written to the file) may log beside this test from a background thread
        String entry = null;
        for (String line : lines) {
            // One cipher serves every line, because doFinal returns it to its initialised state.
            String decrypted = new String(cipher.doFinal(Base64.decode(line, Base64.DEFAULT)), StandardCharsets.UTF_8);
            assertFalse(decrypted, decrypted.contains("not for the file"));
            // Only one non-webview entry is allowed: assertNull fails if a second one appears.
            if (!decrypted.contains("[WEBVIEW")) {
                assertNull(entry);
                entry = decrypted;
            }
        }
        // The fields are tab-separated: one field equal to 24, then the module tag followed by "
        // (", with the formatted message at the end.
        assertTrue(entry, entry.contains("\t24\t"));
        assertTrue(entry, entry.contains("\t[SECURITY] ("));
        assertTrue(entry, entry.endsWith(" - cert of user-1 imported"));
    }

    @Test
    public void theContainerKeepsTheActivityStack() {
        ActivityStack stack = ActivityStack.getInstance();
        // The stack is a singleton that outlives tests, so it is emptied first.
        stack.finishAll();
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityController<SubActivity> second = Robolectric.buildActivity(SubActivity.class).setup();
        // The newest activity is current and the first one created is at the bottom.
        assertEquals(second.get(), stack.currentActivity());
        assertEquals(first, stack.bottomActivity());
        // findActivitiesAssignable matches subclasses too, so Activity matches both entries and
        // SubActivity only the second.
        assertEquals(Arrays.asList(second.get()), stack.findActivitiesAssignable(SubActivity.class));
        assertEquals(2, stack.findActivitiesAssignable(Activity.class).size());

        // Destroying the second activity removes it, leaving the first as current.
        second.pause().stop().destroy();
        assertEquals(first, stack.currentActivity());
        ActivityStack.addToWhiteList(Activity.class.getName());
        // The first activity's class is whitelisted, so finishWhiteListed finishes it.
        stack.finishWhiteListed();
        assertTrue(first.isFinishing());
        stack.finishAll();
        assertTrue(stack.isEmpty());
    }

    public static class SubActivity extends Activity {
    }

    @Test
    public void theSessionIsStoredInPrefsAndReadBackNullSafe() {
        UserSession.setAuthToken("token-1");
        // A null id reads back as an empty string, as do values that were never stored, such as
        // the reg id.
        UserSession.setUserId(null);
        assertEquals("token-1", UserSession.getAuthToken());
        assertTrue(UserSession.hasAuthToken());
        assertEquals("", UserSession.getUserId());
        assertEquals("", UserSession.getRegId());
        // Malformed extra JSON still reads back as non-null.
        UserSession.setExtraData("{broken");
        assertTrue(UserSession.getExtraData() != null);
        UserSession.setAuthToken("");
        assertFalse(UserSession.hasAuthToken());
    }

    @Test
    public void everyDomainPointsAtThisMachineThroughTheOneSetting() {
        // Every domain is built from the app.host system property.
        assertEquals("http://" + System.getProperty("app.host") + "/api/app/user/info", DomainManager.getApiUrl("/user/info"));
        assertEquals("http://" + System.getProperty("app.host") + "/uiview/#/login?wv_immersive=true", DomainManager.getH5LoginUrl());
        assertEquals("http://" + System.getProperty("app.host") + "/api/common.config", DomainManager.settingFile);
        // as the app's EnvNode sets it
        DomainManager.setConfigDomain("test-config.service.example");
        // Even after the config domain is set, config and image URLs still resolve to app.host.
        assertEquals("http://" + System.getProperty("app.host") + "/a/b.config", DomainManager.getConfigUrl("/a/b.config"));
        assertEquals("http://" + System.getProperty("app.host") + "/x.png", DomainManager.getImageUrl("/x.png"));
        assertTrue(DomainManager.getApiUrl("/x").contains(DomainManager.defaultApiDomain));

        // /login/code with a query counts as a login URL, while another path under /login does
        // not.
        assertTrue(DomainManager.isLoginUrl(DomainManager.getH5Url("/login/code?from=app")));
        assertFalse(DomainManager.isLoginUrl(DomainManager.getH5Url("/login/other")));
    }

    @Test
    public void theEnvFileIsReadFromAssetsAndTheDemoFlagFromPrefs() {
        // The assets env file leaves beifa false, and the debug flag from prefs starts false.
        EnvAssetConfig config = EnvConfigLoader.loadEnvConfig();
        assertFalse(config.isBeifa());
        assertFalse(EnvConfigLoader.isDebugStatus());
        // The setter stores the flag, and the getter reads it back.
        EnvConfigLoader.setDebugStatus(true);
        assertTrue(EnvConfigLoader.isDebugStatus());
    }

    @Test
    public void jsonRoundTripsAndBadInputGivesNull() {
        EnvAssetConfig config = JsonUtils.fromJson("{\"beifa\":true,\"showTestPage\":true}", EnvAssetConfig.class);
        assertTrue(config.isBeifa() && config.isShowTestPage());
        // Serialising adds "valid": true next to the two fields that were parsed.
        assertEquals("{\"beifa\":true,\"showTestPage\":true,\"valid\":true}", JsonUtils.toJsonString(config));
        // An empty object still counts, so two elements give a list of size 2.
        assertEquals(2, JsonUtils.parseArray("[{},{\"beifa\":true}]", EnvAssetConfig.class).size());
        // Malformed JSON gives null instead of throwing, and so does an empty string.
        assertNull(JsonUtils.parseObject("{beifa:", EnvAssetConfig.class));
        assertNull(JsonUtils.parseArray("", EnvAssetConfig.class));
    }

    @Test
    public void initNodeFilledTheScreenHelpers() {
        // Screen helpers mirror the application's display metrics.
        assertEquals(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels,
                ScreenUtils.screenWidth);
        assertTrue(ScreenUtils.density > 0);
        // dpToPx adds 0.5 and truncates: at density 1.5, 10 dp gives 15 + 0.5 = 15.5, which
        // becomes 15. The next line expects scaleToScreen(160) to equal half the screen width in
        // dp converted to px.
        assertEquals((int) (10 * ScreenUtils.density + 0.5f), ScreenUtils.dpToPx(10));
        // sizes are given for a 320dp wide screen
        assertEquals(ScreenUtils.dpToPx(ScreenUtils.screenWidthDp / 2f), ScreenUtils.scaleToScreen(160));
    }
}
