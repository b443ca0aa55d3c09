/*
 * Installs MultiDex when the Application attaches its base context, then logs how long the install
 * took.
 */
package cn.talrolor.extension.base;

import android.app.Application;
import android.support.multidex.MultiDex;

import cn.talrolor.container.annotation.Priority;
import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;

import com.sankuai.waimai.router.annotation.RouterService;

/**
 * Dex 节点.
 *
 */
@Priority(order = 1)
@RouterService(interfaces = LifecycleNode.class)
public class DexNode extends EmptyLifecycleNode {

  @Override
  public void onBaseContextAttached(Application application) {
    super.onBaseContextAttached(application);
    // Runs in dispatchBaseContextAttached, the earliest hook. Order 1 puts it ahead of nodes with
    // higher orders; DevToolsNode shares order 1 but overrides only onCreate.
    Logger.info(LogModule.DEX, "DexNode onBaseContextAttached begin");
    long startTimestamp = System.currentTimeMillis();
    // 安装 MultiDex，加载其余 dex 分包。
    MultiDex.install(application);
    long takes = System.currentTimeMillis() - startTimestamp;
    Logger.info(LogModule.DEX, "DexNode onBaseContextAttached end, it takes [%s] MS", takes);
  }
}
