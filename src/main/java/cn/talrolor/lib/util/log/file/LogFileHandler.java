package cn.talrolor.lib.util.log.file;

import java.util.List;

/**
 * Turns log file names into files.
 */
public interface LogFileHandler {
    void handle(List<String> files, LogFileCallback callback);
}
