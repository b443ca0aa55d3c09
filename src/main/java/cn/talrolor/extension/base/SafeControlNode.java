/*
 * Main-process node that logs the start and end of its setup along with the time taken. It
 * contributes one activity lifecycle callback that only runs the adapter's base behaviour when an
 * activity is created. A private helper reads config_safe_control.json from assets and parses it
 * into SafeControlAssetConfig. With no Priority it takes the default order, after nodes that
 * declare a smaller one.
 */
package cn.talrolor.extension.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.extension.base.model.SafeControlAssetConfig;
import cn.talrolor.lib.util.activity.ActivityCallbacksAdapter;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.asset.AssetUtils;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.utils.JsonUtils;
import cn.talrolor.lib.util.text.StringUtils;

import com.sankuai.waimai.router.annotation.RouterService;

import java.util.ArrayList;
import java.util.List;

/**
 * 安全管控节点.
 *
 */
@RouterService(interfaces = LifecycleNode.class)
public class SafeControlNode extends EmptyLifecycleNode {
	private static final String ASSET_CONFIG_PATH = "config_safe_control.json";
	private SafeControlAssetConfig assetConfig;

	@Override
	public void onCreate(Application application, String process, boolean isMainProcess) {
		super.onCreate(application, process, isMainProcess);
		if (!isMainProcess) {
			return;
		}
		Logger.info(LogModule.SAFELY_CONTROL, "SafelyControlNodeExtension begin initialization");
		long startTimestamp = System.currentTimeMillis();

		long takes = System.currentTimeMillis() - startTimestamp;
		Logger.info(LogModule.SAFELY_CONTROL,
				"SafelyControlNodeExtension complete initialization, it takes [%s] MS", takes);
	}

	@Override
	public List<Application.ActivityLifecycleCallbacks> registerActivityLifecycleCallbacks() {
		List<Application.ActivityLifecycleCallbacks> callbackList = new ArrayList<>();
		callbackList.add(new ActivityCallbacksAdapter() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				super.onActivityCreated(activity, savedInstanceState);
			}
		});
		return callbackList;
	}

	/**
	 * 获取安全管控资产配置数据.
	 */
	private SafeControlAssetConfig getSafeControlAssetConfig() {
		// Missing or empty asset content skips parsing and leaves assetConfig null.
		String assetContent = AssetUtils.readAsset(AppContextHolder.get(), ASSET_CONFIG_PATH);
		SafeControlAssetConfig assetConfig = null;
		if (StringUtils.isNotEmpty(assetContent)) {
			assetConfig = JsonUtils.parseObject(assetContent, SafeControlAssetConfig.class);
		}
		// A null parse result, or one whose isValid is false, throws IllegalArgumentException
		// naming the asset path, so callers get either a valid config or an exception.
		if (assetConfig == null || !assetConfig.isValid()) {
			throw new IllegalArgumentException(
					String.format("Cannot find configuration file or configuration is illegal, filePath: [%s]",
							ASSET_CONFIG_PATH));
		}
		return assetConfig;
	}
}
