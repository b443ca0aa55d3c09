/*
 * Every level method leads into print, which checks the enabled flag, writes to logcat under the
 * tag "name-tag" and, when a file name is set, appends a timestamped line to a file. Settings are
 * static and shared by all callers; the long-named methods only forward to the one-letter ones.
 */
package com.webank.common.log;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK 日志: 打开时写 logcat, 设了文件名时另写到外部存储 webank/ 下的同名文件.
 */
public class Logger {

    private static boolean enabled = true;
    private static String name = "webank";
    private static String fileName;

    public static void setEnabled(boolean enable, String logName) {
        enabled = enable;
        // This also replaces the tag prefix; a null name makes logcat tags start with "null-".
        name = logName;
    }

    public static void setFileName(String file) {
        fileName = file;
    }

    public static void v(String tag, String msg) {
        print(Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        print(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        w(tag, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    private static void print(int priority, String tag, String msg) {
        if (!enabled) {
            return;
        }
        // String.valueOf turns a null message into "null" for logcat.
        Log.println(priority, name + "-" + tag, String.valueOf(msg));
        if (fileName != null) {
            File dir = new File(Environment.getExternalStorageDirectory(), "webank");
            // Time of day only, e.g. 14:03:07.215; no date is written.
            String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
            try {
                // The result of mkdirs is ignored; if the folder can't be made, the FileWriter
                // throws and the catch below skips the file line.
                dir.mkdirs();
                // Append mode, so lines from every call build up in the same "fileName.log"; the
                // file is reopened on each call.
                FileWriter writer = new FileWriter(new File(dir, fileName + ".log"), true);
                try {
                    writer.write(time + " " + tag + " " + msg + "\n");
                } finally {
                    writer.close();
                }
            } catch (Exception e) {
                // 写文件失败时只保留 logcat
            }
        }
    }
}
