/*
 * Routes log calls through a static list of printers and puts a header with module, calling class,
 * method, line and thread before each message. Every public overload ends in the private log. That
 * method checks whether some printer accepts the level and module, walks the stack to find the
 * user's call site, builds the text once and hands it to each accepting printer. A printer accepts
 * when its level list is empty or holds the level, and its module list is empty or holds the
 * module. Log files go to a replaceable file handler through processFiles.
 */
package cn.talrolor.lib.util.log;

import android.os.Looper;
import android.util.Log;

import cn.talrolor.lib.util.collection.CollectionUtils;
import cn.talrolor.lib.util.log.file.DefaultLogFileHandler;
import cn.talrolor.lib.util.log.file.LogFileCallback;
import cn.talrolor.lib.util.log.file.LogFileHandler;
import cn.talrolor.lib.util.log.impl.LogcatPrinter;
import cn.talrolor.lib.util.log.impl.LoganPrinter;
import cn.talrolor.lib.util.log.listener.LogFileListener;
import cn.talrolor.lib.util.model.LogModule;
import cn.talrolor.lib.util.text.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class Logger {


    public static final int LIMIT = 100;

    /**
     * Shared by all callers. Printing follows insertion order, with the logcat and Logan printers
     * registered first by the static block.
     */
    private static List<LogPrinter> printers = new ArrayList<>();

    private static LogFileHandler fileHandler = new DefaultLogFileHandler();

    static {
        printers.add(new LogcatPrinter());
        printers.add(new LoganPrinter());
    }

    public static void processFiles(List<String> files, final LogFileListener listener) {
        // Wraps the listener so each file the current handler reports reaches it; the listener
        // must be non-null once a file is reported.
        fileHandler.handle(files, new LogFileCallback() {
            @Override
            public void onFile(File file) {
                listener.onFile(file);
            }
        });
    }

    public static void setFileHandler(LogFileHandler fileHandler) {
        Logger.fileHandler = fileHandler;
    }


    public static void addPrinter(LogPrinter printer) {
        printers.add(printer);
    }


    public static void log(String verb, String emoji) {

    }

    public static void debug() {
        // With an empty message only the header is printed, marking that the caller reached this
        // point. Module ALL is not in LoganPrinter's list, so that printer never sees it.
        log(LogModule.ALL, Log.DEBUG, "", "");
    }

    public static void info() {
        log(LogModule.ALL, Log.INFO, "", "");
    }


    public static void warn() {
        log(LogModule.ALL, Log.WARN, "", "");
    }


    public static void error() {
        log(LogModule.ALL, Log.ERROR, "", "");
    }

    public static void debug(String message, Object... args) {
        log(LogModule.ALL, Log.DEBUG, message, args);
    }

    public static void info(String message, Object... args) {
        log(LogModule.ALL, Log.INFO, message, args);
    }


    public static void warn(String message, Object... args) {
        log(LogModule.ALL, Log.WARN, message, args);
    }


    public static void error(String message, Object... args) {
        log(LogModule.ALL, Log.ERROR, message, args);
    }


    public static void debug(LogModule module, String message, Object... args) {
        log(module, Log.DEBUG, message, args);
    }

    public static void info(LogModule module, String message, Object... args) {
        log(module, Log.INFO, message, args);
    }


    public static void warn(LogModule module, String message, Object... args) {
        log(module, Log.WARN, message, args);
    }


    public static void warn(LogModule module, Throwable e, String message, Object... args) {
        // e must be non-null; its trace goes to standard error on its own, not through the
        // printers.
        e.printStackTrace();
        log(module, Log.WARN, message, args);
    }


    public static void error(LogModule module, Throwable e, String message, Object... args) {
        e.printStackTrace();
        log(module, Log.ERROR, message, args);
    }

    private static void log(LogModule module, int level, String message, Object... args) {
        // Exceptions from filtering, building or printing are caught and traced here, so they
        // never reach the caller.
        try {
            // 如果打印器都没添加这个类型的或者没添加这个module的。直接返回跳过
            boolean flag = false;
            // This first pass only decides whether any printer would take the call, so the stack
            // walk and string building are skipped when none would. For example, WARN in NETWORK
            // passes LogcatPrinter's empty lists even though LoganPrinter does not list NETWORK.
            for (LogPrinter printer : printers) {
                // 打印器里面的级别是空的或者包括这种级别的日志
                boolean levelFlag = CollectionUtils.isEmpty(printer.getLevels()) ||
                        printer.getLevels().contains(level) ? true : false;
                // 打印器里面下的日志module是空的或者包括当前的日志module
                boolean moduleFlag = CollectionUtils.isEmpty(printer.getModules()) ||
                        printer.getModules().contains(module) ? true : false;
                if (levelFlag && moduleFlag) {
                    flag = true;
                    break;
                }
            }
            if (flag == false) {
                return;
            }
            StackTraceElement caller = getCaller();
            if (caller == null) {
                return;
            }
            // 拼接日志并规范化
            String msg = buildLogMessage(module, caller, message, args);
            // tag
            String tag = getClassSimpleName(caller);
            for (LogPrinter printer : printers) {
                // 打印器里面的级别是空的或者包括这种级别的日志
                boolean levelFlag = CollectionUtils.isEmpty(printer.getLevels()) ||
                        printer.getLevels().contains(level) ? true : false;

                // 打印器里面下的日志module是空的或者当前的日志module包含在打印器中
                boolean moduleFlag = CollectionUtils.isEmpty(printer.getModules()) ||
                        printer.getModules().contains(module) ? true : false;
                if (levelFlag && moduleFlag) {
                    printer.print(level, module, tag, msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static String getClassSimpleName(StackTraceElement caller) {
        String callingClassName = caller.getClassName();
        // lastIndexOf gives -1 when there is no package, so +1 keeps the whole name; nested
        // classes keep their $ part, e.g. a.b.Home$1 gives Home$1.
        return callingClassName.substring(callingClassName.lastIndexOf(".") + 1);
    }


    private static String buildLogMessage(LogModule module, StackTraceElement caller, String message, Object... args) {

        String callingClassName = caller.getClassName();
        int index = callingClassName.lastIndexOf(".");
        if (index > 0)
            callingClassName = callingClassName.substring(index + 1, callingClassName.length());
        StringBuilder msg = new StringBuilder();
        msg.append("[");
        msg.append(module.name());
        msg.append("] ");
        msg.append("(");
        msg.append(callingClassName);
        msg.append(".");
        msg.append(caller.getMethodName());
        msg.append(":");
        msg.append(caller.getLineNumber());
        boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
        if (isMainThread) {
            msg.append(":");
            msg.append("MainThread");
        } else {
            msg.append(":");
            msg.append("WorkThread");
        }
        msg.append(")");
        // 消息体
        if (StringUtils.isNotEmpty(message)) {
            msg.append(" - ");
            if (args != null && args.length > 0) {
                try {
                    // Formatting runs only when args are given; a pattern that does not match,
                    // such as %d with a string, falls back to the raw message.
                    msg.append(String.format(message, args));
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.append(message);
                }
            } else {
                msg.append(message);
            }
        }
        // 释放
        String s = msg.toString();
        msg.setLength(0);
        return s;
    }

    /**
     * @return the element that called this method, or null
     */
    public static StackTraceElement getDirectCaller() {
        StackTraceElement[] callStack = Thread.currentThread().getStackTrace();
        if (callStack.length > 3) {
            return callStack[3];
        } else {
            return null;
        }
    }

    /**
     * @return the element that called one of the public logging methods, or null
     */
    public static StackTraceElement getCaller() {
        StackTraceElement[] callStack = Thread.currentThread().getStackTrace();
        // Index 5 is a fixed frame count. It assumes each public overload calls the private log
        // directly and log calls getCaller, so an added layer between them would report the wrong
        // frame.
        if (callStack.length > 5) {
            return callStack[5];
        } else {
            return null;
        }
    }

}
