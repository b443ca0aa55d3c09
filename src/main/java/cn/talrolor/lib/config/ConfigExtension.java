/*
 * Hooks configuration setup into app startup, and only in the main process. It registers a
 * "config" JavaScript interface and a web-view plugin. It then configures the ConfigManager
 * singleton with the local directory, index file name, extension and remote base URL. After that
 * it seeds the local config directory from assets when that directory is empty, and starts the
 * remote version, common-config and md5-index sync requests. init has to run first, because every
 * later ConfigManager call reads the fields it sets.
 */
package cn.talrolor.lib.config;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.config.plugin.ConfigPlugin;
import cn.talrolor.lib.config.jsinterface.ConfigJSInterface;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.webview.component.WebViewRegistry;

import com.sankuai.waimai.router.annotation.RouterService;

import java.util.ArrayList;
import java.util.List;

/**
 * The annotation publishes this class as a LifecycleNode implementation, so it can be found as a
 * service instead of being constructed by hand.
 */
@RouterService(interfaces = LifecycleNode.class)
public class ConfigExtension extends EmptyLifecycleNode {

    private static final String        ASSET_ROOT_DIR  = "config";
    /**
     * Name of the md5 index file that sits at the root and inside each subdirectory.
     */
    private static final String        MD5_CONFIG_FILE_NAME  = "dir.config";
    private static final String        FILE_EXTENSION  = ".config";
    /**
     * The URL is resolved once, when the class is initialized, and ends with "/". ConfigManager
     * appends file names directly to it, with no separator.
     */
    private static final String        REMOTE_URL      = DomainManager.getConfigUrl("/ali-test-1/business/shared/");

    @Override
    public void onCreate(Application application, String processName, boolean mainProcess) {
        super.onCreate(application, processName, mainProcess);

        // Secondary processes stop here, so they neither register web-view components nor start a
        // second set of downloads into the same files directory.
        if (!mainProcess) {
            return;
        }
        Logger.info(LogModule.CONFIG, "ConfigNodeExtension begin initialization");
        long start = System.currentTimeMillis();

        WebViewRegistry.registerJsInterface("config", ConfigJSInterface.class);
        WebViewRegistry.registerPlugin(ConfigPlugin.class);

        ConfigManager.getInstance().init(ASSET_ROOT_DIR, MD5_CONFIG_FILE_NAME,
                FILE_EXTENSION, REMOTE_URL);
        // Seeding from assets runs before the sync, so the first comparison can use the bundled
        // index instead of treating every remote entry as new.
        ConfigManager.getInstance().copyAssetsIfMissing();
        ConfigManager.getInstance().requestVersionAndCommonConfig();
        ConfigManager.getInstance().requestRootMd5Config();

        // Measures only the synchronous part of the setup. The requests are still running
        // asynchronously when this is taken.
        long duration = System.currentTimeMillis() - start;
        Logger.info(LogModule.CONFIG, "ConfigNodeExtension complete initialization, it takes [%s] MS",
                String.valueOf(duration));
    }

    @Override
    public List<Application.ActivityLifecycleCallbacks> registerActivityLifecycleCallbacks() {
        // Contributes a single callback whose methods are all empty, so activity events cause no
        // work here.
        List<Application.ActivityLifecycleCallbacks> callbacks = new ArrayList<>();
        callbacks.add(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
        return callbacks;
    }
}
