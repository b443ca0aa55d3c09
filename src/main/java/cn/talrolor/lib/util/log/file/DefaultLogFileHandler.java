/*
 * Treats each name as a file path and passes each existing file to the callback, in list order, on
 * the caller's thread; missing paths are skipped silently.
 */
package cn.talrolor.lib.util.log.file;

import java.io.File;
import java.util.List;

/**
 * Hands on each named file that exists.
 */
public class DefaultLogFileHandler implements LogFileHandler {

    @Override
    public void handle(List<String> files, LogFileCallback callback) {
        for (String name : files) {
            File file = new File(name);
            if (file.exists()) {
                callback.onFile(file);
            }
        }
    }
}
