/*
 * Forwards messages to Android logcat with the caller's class name as tag, accepting every level
 * and module because both lists are empty.
 */
package cn.talrolor.lib.util.log.impl;

import android.util.Log;

import cn.talrolor.lib.util.log.LogPrinter;
import cn.talrolor.lib.util.model.LogModule;

import java.util.ArrayList;
import java.util.List;

public class LogcatPrinter implements LogPrinter {
    @Override
    public List<Integer> getLevels() {
        return new ArrayList<>();
    }

    @Override
    public List<LogModule> getModules() {
        return new ArrayList<>();
    }

    @Override
    public void print(int level, LogModule module, String tag, String message) {
        // VERBOSE, ASSERT and any other level match no case and are dropped silently.
        switch (level) {
            case Log.DEBUG:
                Log.d(tag, message);
                break;
            case Log.INFO:
                Log.i(tag, message);
                break;
            case Log.WARN:
                Log.w(tag, message);
                break;
            case Log.ERROR:
                Log.e(tag, message);
                break;
        }
    }

}
