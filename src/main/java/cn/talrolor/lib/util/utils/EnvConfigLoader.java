/*
 * Loads environment flags from the config_env.json asset and keeps a debug switch in SharedPrefs.
 * The switch reads as false until setDebugStatus stores a value.
 */
package cn.talrolor.lib.util.utils;

import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.asset.AssetUtils;
import cn.talrolor.lib.util.storage.SharedPrefs;
import cn.talrolor.lib.util.text.StringUtils;

public class EnvConfigLoader {

    private static final String keyDebugStatus = "key_debug_status";

    private static String configFileName = "config_env.json";

    public static void setDebugStatus(boolean status) {
        SharedPrefs.getInstance(AppContextHolder.getContext()).putBoolean(keyDebugStatus, status);
    }

    public static boolean isDebugStatus() {
        return SharedPrefs.getInstance(AppContextHolder.getContext()).getBoolean(keyDebugStatus, false);
    }


    /**
     * Returns a parsed EnvAssetConfig or throws IllegalArgumentException naming the file. An empty
     * asset skips parsing, and JsonUtils.parseObject yields null on a parse error; both end in the
     * exception.
     */
    public static EnvAssetConfig loadEnvConfig() {
        String configContent = AssetUtils.readAsset(AppContextHolder.getContext(), configFileName);
        EnvAssetConfig assetConfig = null;
        if (StringUtils.isNotEmpty(configContent)) {
            assetConfig = JsonUtils.parseObject(configContent, EnvAssetConfig.class);
        }
        if (assetConfig == null || !assetConfig.isValid()) {
            throw new IllegalArgumentException(String.format(
                    "Cannot find configuration file or configuration is illegal, filePath: [%s]", configFileName));
        }
        return assetConfig;
    }

}
