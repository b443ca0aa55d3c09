/*
 * Initialises payment support in the main process only. It reads a required asset config,
 * registers the WeChat app id in a new PayConfig on PayManager, installs the adapter provider that
 * PayManager calls, and registers the pay script interface and plugin for web views. It also
 * watches activity resumes: when the activity that started the latest payment returns, it asks
 * PayManager after one second to query any pending result. Startup throws if the asset is missing,
 * empty or invalid.
 */
package cn.valvofen.lib.pay;

import android.app.Activity;
import android.app.Application;

import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.util.activity.ActivityCallbacksAdapter;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.asset.AssetUtils;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.text.StringUtils;
import cn.talrolor.lib.webview.component.WebViewRegistry;
import cn.valvofen.lib.pay.valvofen.BSPayAdapterFactory;
import cn.valvofen.lib.pay.jsmethod.PayJSMethod;
import cn.valvofen.lib.pay.jsinterface.PayJSInterface;
import cn.valvofen.lib.pay.model.PayAssetConfig;
import cn.valvofen.lib.pay.model.PayChannel;
import cn.valvofen.lib.pay.model.PayConfig;

import com.sankuai.waimai.router.annotation.RouterService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 支付组件
 */
@RouterService(interfaces = {LifecycleNode.class})
public class PayModule extends EmptyLifecycleNode {
    private static final String ASSET_CONFIG_PATH = "config_pay.json";

    // Starts as an empty reference, so get() in the resume callback is safe to call before any
    // payment; PayManager replaces it on each payment.
    private static WeakReference<Activity> weakStartPayActivity = new WeakReference<>(null);

    /**
     * 保存当前支付的Activity弱引用
     *
     * @param activity 当前Activity
     */
    public static void setStartPayActivity(Activity activity) {
        weakStartPayActivity = new WeakReference<>(activity);
    }

    @Override
    public void onCreate(Application application, String curProcessName, boolean isMainProcess) {
        super.onCreate(application, curProcessName, isMainProcess);
        //业务模块仅初始化，不关注其他进程情况
        if (!isMainProcess) {
            return;
        }
        Logger.info(LogModule.VERIFY, "PayNode begin initialization");
        long start = System.currentTimeMillis();

        // Throws before anything is registered if the config is unusable, so a bad asset leaves no
        // partial setup behind.
        PayAssetConfig payAssetConfig = getPayAssetConfig();
        PayConfig config = new PayConfig();
        config.addChannel(PayChannel.WECHAT, payAssetConfig.getAppId());
        
        PayManager.getInstance().setPayConfig(config);
        // Must be set before any payment starts, because PayManager calls
        // getPayDelegate().createAdapter() without a null check.
        PaySessionHolder.setPayDelegate(new BSPayAdapterFactory());

        // JSInterface
        WebViewRegistry.registerJsInterface("pay", PayJSInterface.class);
        WebViewRegistry.registerPlugin(PayJSMethod.class);

        long duration = System.currentTimeMillis() - start;
        Logger.info(LogModule.VERIFY, "PayNode complete initialization, it takes [%s] MS", duration);
    }

    // Empty asset content, a null parse result, or a config that fails isValid all end in an
    // IllegalArgumentException naming the asset path.
    private PayAssetConfig getPayAssetConfig() {
        String assetConfig = AssetUtils.readAsset(AppContextHolder.getContext(), ASSET_CONFIG_PATH);
        PayAssetConfig payAssetConfig = null;
        if (StringUtils.isNotEmpty(assetConfig)) {
            payAssetConfig = JsonUtils.parseObject(assetConfig, PayAssetConfig.class);
        }
        if (payAssetConfig == null || !payAssetConfig.isValid()) {
            throw new IllegalArgumentException(String.format("Cannot find configuration file or configuration is illegal, filePath: [%s]", ASSET_CONFIG_PATH));
        }
        return payAssetConfig;
    }

    @Override
    public List<Application.ActivityLifecycleCallbacks> registerActivityLifecycleCallbacks() {
        List<Application.ActivityLifecycleCallbacks> callbacks = new ArrayList<>();
        callbacks.add(new ActivityCallbacksAdapter() {
            @Override
            public void onActivityResumed(Activity activity) {
                super.onActivityResumed(activity);
                // Identity comparison, so only the exact activity instance last passed to
                // setStartPayActivity qualifies.
                Activity payActivity = weakStartPayActivity.get();
                if (payActivity != null && payActivity == activity) {
                    // If the processor reports within that second, resultReceived is already set
                    // and retryPendingQuery returns without querying.
                    AppContextHolder.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PayManager.getInstance().retryPendingQuery();
                        }
                    }, 1000);
                }
            }
        });
        return callbacks;
    }
}
