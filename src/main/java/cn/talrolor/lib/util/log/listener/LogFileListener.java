/*
 * Callback interface: each onFile call hands the listener one log File.
 */
package cn.talrolor.lib.util.log.listener;

import java.io.File;

public interface LogFileListener {
    void onFile(File file);
}
