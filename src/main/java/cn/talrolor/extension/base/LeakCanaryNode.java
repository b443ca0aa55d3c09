/*
 * Node without Priority, so it sorts with the default order. In onCreate it compares the process
 * name with the package name joined to ":leakcanary" and does nothing else.
 */
package cn.talrolor.extension.base;

import android.app.Application;

import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.util.text.StringUtils;

import com.sankuai.waimai.router.annotation.RouterService;

/**
 * LeakCanary 节点.
 *
 */
@RouterService(interfaces = LifecycleNode.class)
public class LeakCanaryNode extends EmptyLifecycleNode {

  @Override
  public void onCreate(Application application, String process, boolean isMainProcess) {
    super.onCreate(application, process, isMainProcess);
    // 判断是否为 LeakCanary 进程，结果未使用.
    StringUtils.join(new String[]{application.getPackageName(), ":leakcanary"}).equals(process);
  }
}
