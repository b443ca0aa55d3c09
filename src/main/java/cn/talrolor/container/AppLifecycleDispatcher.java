/*
 * Fans the Application's lifecycle events out to an ordered list of LifecycleNode plugins. init
 * stores the Application, publishes it through AppContextHolder and loads the nodes sorted by
 * priority. Each dispatch method then walks that list in order, calls the matching node hook and
 * logs the elapsed wall-clock milliseconds. dispatchCreate also registers the nodes' activity
 * callbacks, tracks the activity stack in the main process, and hands each node's asyncOnCreate to
 * background threads. init must run before any dispatch call, because nodes stays null until then.
 */
package cn.talrolor.container;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Process;

import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.util.activity.ActivityCallbacksAdapter;
import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.system.DevicesUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 应用生命周期分发.
 *
 */
public class AppLifecycleDispatcher {
  /**
   * Set once by init; being non-null is what marks the dispatcher as initialised.
   */
  private Application                application;
  /**
   * Sorted ascending by Priority order; every dispatch method reads this same list and none of
   * them changes it.
   */
  private List<LifecycleNode> nodes;

  // 非线程安全，只初始化一次，后续不会改变.
  public void init(Application application) {
    // A second call returns here, so the first Application and node list are kept.
    if (this.application != null) {
      return;
    }
    this.application = application;
    // 将 Application 保存到 AppContextHolder 中.
    AppContextHolder.set(application);
    nodes = NodeLoader.loadNodes();
    for (LifecycleNode node : nodes) {
      Logger.info(LogModule.NODE_CONTAINER, "Discovery node: [%s]", node.getClass().getName());
    }
  }

  public void dispatchBaseContextAttached() {
    long startTimestamp = System.currentTimeMillis();
    Logger.info(LogModule.NODE_CONTAINER, "Application onBaseContextAttached begin");
    for (LifecycleNode lifecycleNode : nodes) {
      lifecycleNode.onBaseContextAttached(application);
    }
    long takes = System.currentTimeMillis() - startTimestamp;
    Logger.info(LogModule.NODE_CONTAINER, "Application onBaseContextAttached end, it takes [%s] MS", takes);
  }

  public void dispatchCreate() {
    final long startTimestamp = System.currentTimeMillis();
    final String processName = DevicesUtils.getProcessName(Process.myPid());
    // A process name that cannot be resolved (null) counts as the main process, so
    // main-process-only nodes still start when the name is unknown.
    final boolean isMainProcess = processName == null || processName.equals(this.application.getPackageName());
    Logger.info(LogModule.NODE_CONTAINER,
        "Application onCreate begin, processName: [%s], isMainProcess: [%s]", processName, isMainProcess);
    // Fast Stage.
    for (LifecycleNode lifecycleNode : nodes) {
      lifecycleNode.onCreate(this.application, processName, isMainProcess);
      // Each node's callbacks are registered right after its own onCreate, so they are added in
      // node order and only during this call; a null list registers nothing.
      List<Application.ActivityLifecycleCallbacks> callbacksList = lifecycleNode.registerActivityLifecycleCallbacks();
      if (callbacksList != null) {
        for (Application.ActivityLifecycleCallbacks callbacks : callbacksList) {
          this.application.registerActivityLifecycleCallbacks(callbacks);
        }
      }
    }
    // 主进程中记录 Activity 栈.
    if (isMainProcess) {
      // Added after every node's callbacks; it pushes each created activity onto ActivityStack and
      // removes it on destroy.
      application.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter());
    }
    // Slow Stage.
    ExecutorService executor = Executors.newFixedThreadPool(2);
    for (final LifecycleNode lifecycleNode : nodes) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          lifecycleNode.asyncOnCreate(AppLifecycleDispatcher.this.application, processName, isMainProcess);
        }
      });
    }
    // shutdown accepts no new tasks but does not wait for them, so dispatchCreate returns while
    // async work may still run, and the logged time covers only the synchronous stage and task
    // submission.
    executor.shutdown();
    long takes = System.currentTimeMillis() - startTimestamp;
    Logger.info(LogModule.NODE_CONTAINER,
        "Application onCreate end, processName: [%s], isMainProcess: [%s], it takes [%s] MS", processName,
        isMainProcess, takes);
  }

  public void dispatchConfigurationChanged(Configuration configuration) {
    long startTimestamp = System.currentTimeMillis();
    Logger.info(LogModule.NODE_CONTAINER, "Application onConfigurationChanged begin");
    for (LifecycleNode lifecycleNode : nodes) {
      lifecycleNode.onConfigurationChanged(application, configuration);
    }
    long takes = System.currentTimeMillis() - startTimestamp;
    Logger.info(LogModule.NODE_CONTAINER, "Application onConfigurationChanged end, it takes [%s] MS", takes);
  }

  public void dispatchLowMemory() {
    long startTimestamp = System.currentTimeMillis();
    Logger.info(LogModule.NODE_CONTAINER, "Application onLowMemory begin");
    for (LifecycleNode lifecycleNode : nodes) {
      lifecycleNode.onLowMemory(application);
    }
    long takes = System.currentTimeMillis() - startTimestamp;
    Logger.info(LogModule.NODE_CONTAINER, "Application onLowMemory end, it takes [%s] MS", takes);
  }

  public void dispatchTrimMemory(int level) {
    long startTimestamp = System.currentTimeMillis();
    Logger.info(LogModule.NODE_CONTAINER, "Application onTrimMemory begin");
    for (LifecycleNode lifecycleNode : nodes) {
      lifecycleNode.onTrimMemory(application, level);
    }
    long takes = System.currentTimeMillis() - startTimestamp;
    Logger.info(LogModule.NODE_CONTAINER, "Application onTrimMemory end, it takes [%s] MS", takes);
  }

  public void dispatchTerminate() {
    long startTimestamp = System.currentTimeMillis();
    Logger.info(LogModule.NODE_CONTAINER, "Application onTerminate begin");
    for (LifecycleNode lifecycleNode : nodes) {
      lifecycleNode.onTerminate(application);
    }
    long takes = System.currentTimeMillis() - startTimestamp;
    Logger.info(LogModule.NODE_CONTAINER, "Application onTerminate end, it takes [%s] MS", takes);
  }

  /**
   * Keeps ActivityStack in step with live activities; it is registered only in the main process.
   */
  private static class ActivityLifecycleAdapter extends ActivityCallbacksAdapter {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      super.onActivityCreated(activity, savedInstanceState);
      ActivityStack.getInstance().push(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
      super.onActivityDestroyed(activity);
      ActivityStack.getInstance().remove(activity);
    }
  }
}
