package cn.talrolor.lib.util.system;

import android.app.ActivityManager;
import android.content.Context;

import cn.talrolor.lib.util.context.AppContextHolder;

/**
 * 设备与应用信息.
 */
public class DevicesUtils {

    /**
     * @return the name of the process with this pid, or null when it cannot be found
     */
    public static String getProcessName(int pid) {
        Context context = AppContextHolder.getContext();
        if (context == null) {
            return null;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || am.getRunningAppProcesses() == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }
}
