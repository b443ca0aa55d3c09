/*
 * Order-1 node that, during the synchronous onCreate stage, starts Stetho with its default
 * settings and logs how long that took.
 */
package cn.talrolor.extension.base;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import cn.talrolor.container.annotation.Priority;
import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;

import com.facebook.stetho.Stetho;
import com.sankuai.waimai.router.annotation.RouterService;

/**
 * Debug 工具节点.
 *
 */
@Priority(order = 1)
@RouterService(interfaces = LifecycleNode.class)
public class DevToolsNode extends EmptyLifecycleNode {

	@Override
	public void onCreate(Application application, String process, boolean isMainProcess) {
		super.onCreate(application, process, isMainProcess);
		// Stetho is set up only in debuggable builds, in the main process or when the process name is unknown.
		if (!isMainProcess || (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
			return;
		}
		// The debuggable check reads the ApplicationInfo flags at runtime rather than
		// BuildInfo.DEBUG, so it follows how the installed package was built.
		Logger.info(LogModule.UPLOAD, "DevToolsNodeExtension begin initialization");
		long startTimestamp = System.currentTimeMillis();
		Stetho.initializeWithDefaults(application);
		long takes = System.currentTimeMillis() - startTimestamp;
		Logger.info(LogModule.UPLOAD, "DevToolsNodeExtension complete initialization, it takes [%s] MS", takes);
	}
}
