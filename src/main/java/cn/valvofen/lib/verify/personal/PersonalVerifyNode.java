/*
 * Sets up personal verification once, in the main app process only, when the app starts. It reads
 * the verification configuration from a bundled asset and installs it into the shared verifier, so
 * later calls to getConfiguration() there find the endpoint URLs. It then exempts three
 * upload-flow activities through ActivityStack's whitelist, and registers the "verify_personal" JS
 * interface and the JS method plugin with the WebView registry. A missing or invalid configuration
 * throws from onCreate, so none of the registration steps after it run.
 */
package cn.valvofen.lib.verify.personal;

import android.app.Application;

import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.asset.AssetUtils;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.valvofen.lib.verify.personal.jsmethod.PersonalVerifyJSMethod;
import cn.valvofen.lib.verify.personal.api.VerifierHolder;
import cn.valvofen.lib.verify.personal.jsinterface.PersonalVerifyJSInterface;
import cn.valvofen.lib.verify.personal.model.Configuration;
import cn.valvofen.lib.verify.personal.upload.FaceResultActivity;
import cn.valvofen.lib.verify.personal.upload.FaceSureActivity;
import cn.valvofen.lib.verify.personal.upload.UploadFaceIDActivity;

import com.sankuai.waimai.router.annotation.RouterService;

/**
 * 个人认证组件入口
 */
@RouterService(interfaces = LifecycleNode.class)
public class PersonalVerifyNode extends EmptyLifecycleNode {
    private static final String ASSET_CONFIG_PATH = "config_verify.json";

    @Override
    public void onCreate(Application application, String processName, boolean isAppProcess) {
        super.onCreate(application, processName, isAppProcess);
        // Other processes stop here after the base lifecycle call, so in those processes the
        // verifier keeps no configuration and no WebView bridges are registered.
        if (!isAppProcess) {
            // 只在主进程初始化
            return;
        }
        Logger.info(LogModule.VERIFY_PERSONAL, "PersonalVerifyNode begin initialization");
        long currentTime = System.currentTimeMillis();

        // 认证配置(商户信息和接口地址)
        VerifierHolder.getVerifier().setConfiguration(getConfiguration(application));

        // 白名单处理
        ActivityStack.addToWhiteList(UploadFaceIDActivity.class.getName());
        ActivityStack.addToWhiteList(FaceResultActivity.class.getName());
        ActivityStack.addToWhiteList(FaceSureActivity.class.getName());

        // 注册JSInterface
        WebViewRegistry.registerJsInterface("verify_personal", PersonalVerifyJSInterface.class);
        // 注册插件
        WebViewRegistry.registerPlugin(PersonalVerifyJSMethod.class);

        // The elapsed milliseconds cover the configuration parse as well as all the registrations,
        // because the start time is taken before getConfiguration runs.
        long cost = System.currentTimeMillis() - currentTime;
        Logger.info(LogModule.VERIFY_PERSONAL,
                "PersonalVerifyNode complete initialization, it takes [%s] MS", cost);
    }

    /**
     * Returns a parsed configuration only when the asset text is non-empty, parses to a
     * Configuration and passes isValid(). An empty asset skips parsing and leaves the value null,
     * which ends in the same IllegalArgumentException as an invalid file.
     */
    private Configuration getConfiguration(Application application) {
        String assetConfig = AssetUtils.readAsset(application, ASSET_CONFIG_PATH);
        Configuration configuration = null;
        if (StringUtils.isNotEmpty(assetConfig)) {
            configuration = JsonUtils.parseObject(assetConfig, Configuration.class);
        }
        if (configuration == null || !configuration.isValid()) {
            throw new IllegalArgumentException(String.format("Cannot find configuration file or configuration is illegal, filePath: [%s]", ASSET_CONFIG_PATH));
        }
        return configuration;
    }
}
