/*
 * Startup lifecycle node, found through RouterService at priority 101, that sets up push in the
 * main process only. It reads app credentials from a JSON asset, initializes PushManager,
 * registers PushJSInterface for WebViews as "appPush", and reapplies the stored push switch.
 */
package cn.valvofen.lib.push;

import android.app.Application;

import cn.talrolor.container.annotation.Priority;
import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.asset.AssetUtils;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.valvofen.lib.push.jsinterface.PushJSInterface;
import cn.valvofen.lib.push.model.PushAssetConfig;

import com.sankuai.waimai.router.annotation.RouterService;

@RouterService(interfaces = {LifecycleNode.class})
@Priority(order = 101)
public class PushNode extends EmptyLifecycleNode {
    // Asset file name read at startup. It must parse into a valid PushAssetConfig.
    private static final String ASSET_CONFIG_PATH = "config_push.json";

    @Override
    public void onCreate(Application application, String currentProcessName, boolean isMainProcess) {
        super.onCreate(application, currentProcessName, isMainProcess);
        // Other processes skip push setup entirely.
        if (!isMainProcess) {
            return;
        }
        Logger.info(LogModule.PUSH, "PushNode begin initialization");
        long start = System.currentTimeMillis();

        // Throws when the asset is missing or invalid, so a bad config fails startup instead of
        // registering with empty credentials.
        PushAssetConfig assetConfig = getPushAssetConfig();
        PushConfig config = new PushConfig();
        config.setAppId(assetConfig.getAppId());
        config.setAppKey(assetConfig.getAppKey());
        // Registration comes before setPushEnabled below, which applies the stored preference
        // (on when nothing is stored) on every main-process start.
        PushManager.getInstance().initialize(config);
        WebViewRegistry.registerJsInterface("appPush", PushJSInterface.class);
        // 如果是主进程，按保存的开关激活推送服务
        PushManager.getInstance().setPushEnabled(PushManager.getInstance().isPushEnabled());
        long end = System.currentTimeMillis();
        // Logs the elapsed wall-clock time of setup in milliseconds.
        Logger.info(LogModule.PUSH, "PushNode complete initialization, it takes [%s] MS", String.valueOf(end - start));
    }

    // An empty asset, a parse failure or a failed isValid all end in the same
    // IllegalArgumentException, which names the asset path.
    private PushAssetConfig getPushAssetConfig() {
        PushAssetConfig assetConfig = null;
        String content = AssetUtils.readAsset(AppContextHolder.getContext(), ASSET_CONFIG_PATH);
        if (StringUtils.isNotEmpty(content)) {
            assetConfig = JsonUtils.parseObject(content, PushAssetConfig.class);
        }
        if (assetConfig == null || assetConfig.isValid() == false) {
            throw new IllegalArgumentException(String.format("Cannot find configuration file or configuration is illegal, filePath: [%s]", ASSET_CONFIG_PATH));
        }
        return assetConfig;
    }
}
