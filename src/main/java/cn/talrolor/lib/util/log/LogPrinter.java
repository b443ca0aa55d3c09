/*
 * Contract for one log output that declares which levels and modules it accepts and prints them.
 */
package cn.talrolor.lib.util.log;

import cn.talrolor.lib.util.model.LogModule;

import java.util.List;

public interface LogPrinter {


    List<Integer> getLevels();

    List<LogModule> getModules();

    void print(int level, LogModule module, String tag, String message);

}
