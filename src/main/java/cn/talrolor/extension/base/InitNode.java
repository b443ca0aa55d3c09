/*
 * Order-3 node that, in the main process only, calls ScreenUtils.initDisplay during the
 * synchronous onCreate stage, after the order-1 nodes and before NetworkNode at order 4.
 */
package cn.talrolor.extension.base;

import android.app.Application;

import cn.talrolor.container.annotation.Priority;
import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.util.utils.ScreenUtils;

import com.sankuai.waimai.router.annotation.RouterService;

/**
 * 应用公共初始化节点.
 */
@Priority(order = 3)
@RouterService(interfaces = LifecycleNode.class)
public class InitNode extends EmptyLifecycleNode {

  @Override
  public void onCreate(Application application, String process, boolean isMainProcess) {
    super.onCreate(application, process, isMainProcess);
    if (!isMainProcess) {
      return;
    }
    /**初始化屏幕信息*/
    ScreenUtils.initDisplay(application);
  }
}
