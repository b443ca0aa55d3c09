/*
 * Hook contract a plugin implements to receive Application lifecycle events from
 * AppLifecycleDispatcher, one node after another in priority order.
 */
package cn.talrolor.container.callback;

import android.app.Application;
import android.content.res.Configuration;

import java.util.List;

/**
 * 生命周期节点.
 *
 */
public interface LifecycleNode {
  /**
   * Application 绑定 BaseContext 时调用.
   */
  void onBaseContextAttached(Application application);

  /**
   * Application onCreate 时按优先级顺序同步调用.
   */
  void onCreate(Application application, String process, boolean isMainProcess);

  /**
   * 异步触发.
   */
  void asyncOnCreate(Application application, String process, boolean isMainProcess);

  /**
   * Note: 该回调只会在 onCreate 时注册一次.
   */
  List<Application.ActivityLifecycleCallbacks> registerActivityLifecycleCallbacks();

  /**
   * Called synchronously for each node in order with the new Configuration.
   */
  void onConfigurationChanged(Application application, Configuration configuration);

  void onLowMemory(Application application);

  /**
   * level is passed through from dispatchTrimMemory unchanged.
   */
  void onTrimMemory(Application application, int level);

  void onTerminate(Application application);
}
