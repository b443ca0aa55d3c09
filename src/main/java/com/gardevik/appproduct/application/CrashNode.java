/*
 * Installs, in the main process only, a process-wide handler for uncaught exceptions. The handler
 * logs the crash, counts it in SharedPrefs and then ends the process. While the stored count is
 * below MAX_CRASH_COUNT, it first asks AlarmManager to reopen NativeSplashActivity about 1.5
 * seconds later.
 */
package com.gardevik.appproduct.application;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.talrolor.container.annotation.Priority;
import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.storage.SharedPrefs;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;

import com.gardevik.appproduct.splash.NativeSplashActivity;
import com.sankuai.waimai.router.annotation.RouterService;

@RouterService(interfaces = LifecycleNode.class)
@Priority(order = 200)
public class CrashNode extends EmptyLifecycleNode {
    @Override
    public void onCreate(Application application, String processName, boolean isMainProcess) {
        super.onCreate(application, processName, isMainProcess);
        if (!isMainProcess) {
            return;
        }
        Logger.info(LogModule.CRASH, "CrashNode begin initialization");
        long startTime = System.currentTimeMillis();
        // Any earlier default handler is replaced, not chained, so it no longer runs for uncaught
        // exceptions.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(application));
        long costTime = System.currentTimeMillis() - startTime;
        Logger.info(LogModule.CRASH, "CrashNode complete initialization, it takes [%s] MS", costTime);
    }

    private static class CrashHandler implements Thread.UncaughtExceptionHandler {

        /**
         * 最多闪退次数
         */
        private static final int MAX_CRASH_COUNT = 3;

        private static final String CRASH_COUNT_KEY = "crash_count";

        private Application application;

        public CrashHandler(Application application) {
            this.application = application;
        }

        @Override
        public void uncaughtException(Thread t, Throwable ex) {
            Logger.error(LogModule.CRASH, ex, "App crash, kill process.");
            // 计算闪退次数
            incrementCrashCount();
            // The count is incremented before it is read, so it includes this crash. A stored 0
            // becomes 1 and, since 1 < 3, a restart is scheduled. A stored 2 becomes 3 and no
            // restart is scheduled.
            int crashCount = getCrashCount();
            Logger.info(LogModule.CRASH, "crashCount: [%s]", crashCount);
            if (crashCount < MAX_CRASH_COUNT) {
                AlarmManager mgr = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
                try {
                    Intent intent = new Intent(application, NativeSplashActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // FLAG_ONE_SHOT lets the pending intent fire once. RTC uses wall-clock time
                    // and does not wake a sleeping device, so the relaunch may wait until the
                    // device wakes.
                    PendingIntent restartIntent = PendingIntent.getActivity(application, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1500, restartIntent); // 1.5秒钟后重启应用
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Open activities are finished first, then the process is killed and System.exit(0) is
            // called.
            ActivityStack.getInstance().finishAll();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }

        public void incrementCrashCount() {
            // A read-modify-write on the stored count. With nothing stored, getInt's default of 0
            // makes the first crash save 1.
            int crashCount = getCrashCount() + 1;
            saveCrashCount(crashCount);
        }

        public void saveCrashCount(int crashCount) {
            SharedPrefs.getInstance(application).putInt(CRASH_COUNT_KEY, crashCount);
        }

        public int getCrashCount() {
            return SharedPrefs.getInstance(application).getInt(CRASH_COUNT_KEY, 0);
        }
    }
}
