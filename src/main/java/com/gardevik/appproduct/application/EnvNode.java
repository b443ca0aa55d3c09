/*
 * Sets the runtime environment when the main process is created. It turns the debug status off,
 * points the H5 and API domains at DomainManager's defaults and sets a fixed config domain. It
 * then logs how long these steps took.
 */
package com.gardevik.appproduct.application;

import android.app.Application;

import cn.talrolor.container.annotation.Priority;
import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.utils.DomainManager;
import cn.talrolor.lib.util.utils.EnvConfigLoader;

import com.sankuai.waimai.router.annotation.RouterService;

/**
 * 环境配置
 *
 */
@RouterService(interfaces = LifecycleNode.class)
@Priority(order = 0)
public class EnvNode extends EmptyLifecycleNode {

    @Override
    public void onCreate(Application application, String processName, boolean isMainProcess) {
        super.onCreate(application, processName, isMainProcess);
        if (!isMainProcess) {
            return;
        }
        Logger.info(LogModule.ENV, "EnvNode begin initialization");
        long startTime = System.currentTimeMillis();

        // Every main-process start applies these same fixed values, and nothing here reads them
        // from saved settings.
        EnvConfigLoader.setDebugStatus(false);
        DomainManager.setH5Domain(DomainManager.defaultH5Domain);
        DomainManager.setApiDomain(DomainManager.defaultApiDomain);
        DomainManager.setConfigDomain("test-config.service.example");

        long costTime = System.currentTimeMillis() - startTime;
        Logger.info(LogModule.ENV, "EnvNode complete initialization, it takes [%s] MS", costTime);
    }
}
