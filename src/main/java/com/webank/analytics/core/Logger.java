/*
 * Static logging facade over android.util.Log. Each level method builds a tag ("WALogger-" plus
 * the given tag, or "WALogger" for null) and writes to logcat only when no LogBackend is installed
 * and the level is at or below that method's priority, then hands any Throwable to the
 * LogCallback. The level starts above every priority, so nothing is written until setLevel lowers
 * it.
 */
package com.webank.analytics.core;

import android.util.Log;

/**
 * 日志打印类
 */
public class Logger {

    private static final String TAG_PREFIX = "WALogger-";
    private static final String DEFAULT_TAG = "WALogger";

    /**
     * Compared with android.util.Log priorities (VERBOSE 2 up to ASSERT 7); a message passes when
     * level <= its priority.
     */
    private static int level;

    public static final class NonInstantiable {
        private NonInstantiable() {
        }
    }

    public static final NonInstantiable getPlaceholder() {
        return placeholder;
    }

    /**
     * While null, logcat output is active; setting any backend makes every level method skip
     * output.
     */
    private static LogBackend logBackend;
    /**
     * Default callback prints the stack trace only when hasLogCat is false; the level methods
     * always pass true, so only logThrowable reaches printStackTrace through it.
     */
    private static LogCallback callback = new LogCallback() {
        @Override
        public final void log(boolean hasLogCat, Throwable e) {
            if (e != null && !hasLogCat) e.printStackTrace();
        }
    };
    /**
     * Assigned before the static block below runs, so getPlaceholder returns it once the class is
     * loaded.
     */
    private static NonInstantiable placeholder = new NonInstantiable();

    /**
     * 修改TAG命名规则
     */
    private static String tagFor(String tag) {
        // E.g. "e" becomes "WALogger-e".
        if (tag == null) {
            return DEFAULT_TAG;
        }
        return TAG_PREFIX + tag;
    }

    public static void setLevel(int level) {
        Logger.level = level;
    }

    public static void setLogBackend(LogBackend backend) {
        Logger.logBackend = backend;
    }

    /**
     * Stores into the same field as the LogBackend overload; the separate signature only picks the
     * more specific type at compile time.
     */
    public static void setLogBackend(ConsoleLogBackend backend) {
        Logger.logBackend = backend;
    }

    public static void setCallback(LogCallback callback) {
        Logger.callback = callback;
    }

    private static void dispatch(boolean android2Os, Throwable e) {
        // Nothing is forwarded when either the callback or the throwable is null.
        if (null != callback && null != e) {
            callback.log(android2Os, e);
        }
    }

    public static void verbose(String tag, String format, Object... args) {
        verbose(tag, null, format, args);
    }

    public static void verbose(String tag, Throwable out, String format, Object... args) {
        String tempTag = tagFor(tag);
        if (null == logBackend && level <= Log.VERBOSE) {
            // With no args the format is logged verbatim, so a stray % in a plain message cannot
            // throw; with args, a mismatched format throws from String.format.
            if (args.length > 0) {
                Log.v(tempTag, String.format(format, args), out);
            } else {
                Log.v(tempTag, format, out);
            }
            dispatch(true, out);
        }
    }

    public static void verbose(String format, Object... args) {
        verbose(null, null, format, args);
    }

    public static void logThrowable(Throwable t) {
        if (null == t) return;
        // Prints the stack trace itself when no callback is set.
        if (null != callback) callback.log(false, t);
        else t.printStackTrace();
    }

    public static void resetLevel() {
        // Log.ASSERT + 3 is 10, above every Log priority, so all level methods stay silent until
        // setLevel.
        Logger.level = Log.ASSERT + 3;
    }

    public static void useLogBackend(LogBackend logBackend) {
        Logger.logBackend = logBackend;
    }

    static {
        // Runs after the field initializers above, so the default level is set before any log
        // call.
        resetLevel();
    }

    public static void debug(String tag, String format, Object... args) {
        debug(tag, null, format, args);
    }

    /**
     * @param tag    TAG值，不属于必传参数，可传入null，方便做筛查
     * @param out    需要打印的内容，为Throwable类型，可传入null
     * @param format 参数为String.format样式的类型，format表示格式化输出，args表示打印的参数
     * @param args   占位符对应的参数，Object作为父类，可以接受任意类型
     */
    public static void debug(String tag, Throwable out, String format, Object... args) {
        String tempTag = tagFor(tag);
        if (null == logBackend && level <= Log.DEBUG) {
            if (args.length > 0) {
                Log.d(tempTag, String.format(format, args), out);
            } else {
                Log.d(tempTag, format, out);
            }
            dispatch(true, out);
        }
    }

    public static void debug(String format, Object... args) {
        debug(null, null, format, args);
    }

    public static void info(String tag, String format, Object... args) {
        info(tag, null, format, args);
    }

    public static void info(String tag, Throwable out, String format, Object... args) {
        String tempTag = tagFor(tag);
        if (null == logBackend && level <= Log.INFO) {
            if (args.length > 0) {
                Log.i(tempTag, String.format(format, args), out);
            } else {
                Log.i(tempTag, format, out);
            }
            dispatch(true, out);
        }
    }

    public static void info(String format, Object... args) {
        info(null, null, format, args);
    }

    public static void warn(String tag, String format, Object... args) {
        warn(tag, null, format, args);
    }

    public static void warn(String tag, Throwable out, String format, Object... args) {
        String tempTag = tagFor(tag);
        if (null == logBackend && level <= Log.WARN) {
            if (args.length > 0) {
                Log.w(tempTag, String.format(format, args), out);
            } else {
                Log.w(tempTag, format, out);
            }
            dispatch(true, out);
        }
    }

    public static void warn(String format, Object... args) {
        warn(null, null, format, args);
    }

    public static void error(String tag, String format, Object... args) {
        error(tag, null, format, args);
    }

    public static void error(String tag, Throwable out, String format, Object... args) {
        String tempTag = tagFor(tag);
        if (null == logBackend && level <= Log.ERROR) {
            if (args.length > 0) {
                Log.e(tempTag, String.format(format, args), out);
            } else {
                Log.e(tempTag, format, out);
            }
            dispatch(true, out);
        }
    }

    public static void error(String format, Object... args) {
        error(null, null, format, args);
    }

    public static void wtf(String tag, String format, Object... args) {
        wtf(tag, null, format, args);
    }

    public static void wtf(String tag, Throwable out, String format, Object... args) {
        String tempTag = tagFor(tag);
        // ASSERT (7) is the top priority, so wtf is the only level that passes when Analytics sets
        // level 7.
        if (null == logBackend && level <= Log.ASSERT) {
            if (args.length > 0) {
                Log.wtf(tempTag, String.format(format, args), out);
            } else {
                Log.wtf(tempTag, format, out);
            }
            dispatch(true, out);
        }
    }

    public static void wtf(String format, Object... args) {
        wtf(null, null, format, args);
    }

    public interface LogCallback {
        /**
         * The flag is true from the level methods after writing to logcat, false from
         * logThrowable.
         */
        void log(boolean android2Os, Throwable out);
    }

    /**
     * Declares no methods; installing any subclass only switches logcat output off.
     */
    public static abstract class LogBackend {

        public LogBackend() {
        }
    }

    public static abstract class ConsoleLogBackend extends Logger.LogBackend {

        public ConsoleLogBackend() {
        }
    }
}
