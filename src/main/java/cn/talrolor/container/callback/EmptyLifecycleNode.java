/*
 * No-op LifecycleNode that nodes extend so they override only the hooks they need. Its
 * registerActivityLifecycleCallbacks returns null, which AppLifecycleDispatcher treats as nothing
 * to register, so subclasses calling super get no side effects.
 */
package cn.talrolor.container.callback;

import android.app.Application;
import android.content.res.Configuration;

import java.util.List;

/**
 * 对 LifecycleNode 进行默认实现.
 *
 */
public class EmptyLifecycleNode implements LifecycleNode {

  @Override
  public void onBaseContextAttached(Application application) {
  }

  @Override
  public void onCreate(Application application, String process, boolean isMainProcess) {
  }

  @Override
  public void asyncOnCreate(Application application, String process, boolean isMainProcess) {
  }

  @Override
  public List<Application.ActivityLifecycleCallbacks> registerActivityLifecycleCallbacks() {
    // Null, not an empty list; the dispatcher checks for null before registering anything.
    return null;
  }

  @Override
  public void onConfigurationChanged(Application application, Configuration configuration) {
  }

  @Override
  public void onLowMemory(Application application) {
  }

  @Override
  public void onTrimMemory(Application application, int level) {
  }

  @Override
  public void onTerminate(Application application) {
  }
}
