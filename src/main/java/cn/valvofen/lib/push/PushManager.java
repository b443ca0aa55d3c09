/*
 * Process-wide singleton that registers the app with MiPushClient and keeps the user's push on/off
 * switch. setPushEnabled applies the switch to the SDK and persists it in SharedPrefs.
 * isPushEnabled reads it lazily and caches it. initialize must run before the switch is applied.
 */
package cn.valvofen.lib.push;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.Logger;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.storage.SharedPrefs;
import cn.valvofen.lib.push.receiver.PushCallback;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class PushManager {

    private static final String KEY_PUSH_ENABLE = "key_push_enable";

    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static final PushManager INSTANCE = new PushManager();

    /**
     * null means the switch has not been read from SharedPrefs yet. volatile makes a written value
     * visible to other threads.
     */
    private volatile Boolean pushEnabled = null;
    private PushCallback receiver;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void setReceiver(PushCallback receiver) {
        this.receiver = receiver;
    }

    public PushCallback getReceiver() {
        return receiver;
    }

    /**
     * Registers with the configured app id and key, then routes the SDK's log output to Logger.
     * The main-process check is only logged.
     */
    public void initialize(PushConfig config) {
        boolean b = isMainProcess(AppContextHolder.getContext());
        Log.d("是否是主线程", b+"::");
        MiPushClient.registerPush(AppContextHolder.getContext(), config.getAppId(), config.getAppKey());
        //打开log
        final LoggerInterface loggerInterface = new LoggerInterface() {
            @Override
            public void setTag(String content) {
            }

            @Override
            public void log(String content, Throwable t) {
                // SDK messages that carry a Throwable go out as errors, and plain messages go out
                // as info.
                Logger.error(LogModule.PUSH, t, content);
            }

            @Override
            public void log(String content) {
                Logger.info(LogModule.PUSH, content);
            }
        };
        //设置自定义的LoggerInterface为log函数
        com.xiaomi.mipush.sdk.Logger.setLogger(AppContextHolder.getContext(),loggerInterface);
    }

    /**
     * Updates the cache, toggles the SDK and stores the choice, so the next start reapplies it.
     */
    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
        if (pushEnabled) {
            MiPushClient.enablePush(AppContextHolder.getContext());
        } else {
            MiPushClient.disablePush(AppContextHolder.getContext());
        }
        SharedPrefs.getInstance(AppContextHolder.getContext()).putBoolean(KEY_PUSH_ENABLE, pushEnabled);
    }

    public boolean isPushEnabled() {
        if (this.pushEnabled == null) {
            // With nothing stored yet, push defaults to enabled (true), and that value is cached.
            this.pushEnabled = SharedPrefs.getInstance(AppContextHolder.getContext()).getBoolean(KEY_PUSH_ENABLE, true);
        }
        return this.pushEnabled;
    }

    /**
     * True only when the process with the current pid is running under the package name itself. A
     * secondary process such as "pkg:push" does not match.
     */
    private boolean isMainProcess(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int mypid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == mypid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
