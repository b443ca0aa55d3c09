/*
 * Receives each log file that a LogFileHandler passes on, one call per file.
 */
package cn.talrolor.lib.util.log.file;

import java.io.File;

public interface LogFileCallback {
    void onFile(File file);
}
