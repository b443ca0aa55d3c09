/*
 * Writes the messages of selected modules to Logan, a file log library, and starts it lazily on
 * the first print. It accepts every level but only the four listed modules, so calls made with
 * module ALL never reach it.
 */
package cn.talrolor.lib.util.log.impl;

import android.app.Application;
import android.os.Environment;

import cn.talrolor.lib.util.context.AppContextHolder;
import cn.talrolor.lib.util.log.LogPrinter;
import cn.talrolor.lib.util.model.LogModule;

import com.dianping.logan.Logan;
import com.dianping.logan.LoganConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LoganPrinter implements LogPrinter {


    private boolean initialized = false;

    private void init() {
        Application ctx = AppContextHolder.getApplication();
        // With no application context it returns uninitialized and the next print tries again;
        // past this check initialized is set even if Logan.init threw.
        if (ctx == null) {
            return;
        }
        if (initialized) {
            return;
        }
        try {
            String packageName = ctx.getPackageName();
            // Files go under the package name's logs folder on external storage, with Logan's
            // cache in the app's internal files directory.
            File logsDir = new File(Environment.getExternalStorageDirectory(), packageName + "/logs");
            //Initializing Logan
            Logan.init(new LoganConfig.Builder()
                    .setCachePath(ctx.getFilesDir().getAbsolutePath())
                    .setPath(logsDir.getAbsolutePath())
                    .setEncryptKey16("YOUR_16_BYTE_KEY".getBytes())
                    .setEncryptIV16("YOUR_16_BYTE_KEY".getBytes())
                    .build());

        } catch (Exception e) {

        }
        initialized = true;
    }

    @Override
    public List<Integer> getLevels() {
        return new ArrayList<>();
    }

    @Override
    public List<LogModule> getModules() {
        List<LogModule> modules = new ArrayList<>();
        modules.add(LogModule.WEBVIEW);
        modules.add(LogModule.WEBVIEW_TBS);
        modules.add(LogModule.SECURITY);
        modules.add(LogModule.TRANSACTION);
        return modules;
    }

    @Override
    public void print(int level, LogModule module, String tag, String message) {
        init();
        // Only the message and the module's numeric value are passed; level and tag are not
        // recorded.
        Logan.w("" + message, module.getValue());
    }
}
