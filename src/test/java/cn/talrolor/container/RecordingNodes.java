/*
 * Test lifecycle nodes registered with the router under LifecycleNode, so the container loads them
 * together with the app's own nodes. Each node appends an entry for every callback it receives to
 * CALLS. The entry is the node's simple class name plus the event, and the tests compare these
 * entries with expected sequences.
 */
package cn.talrolor.container;

import android.app.Application;
import android.content.res.Configuration;

import cn.talrolor.container.annotation.Priority;
import cn.talrolor.container.callback.EmptyLifecycleNode;
import cn.talrolor.container.callback.LifecycleNode;

import com.sankuai.waimai.router.annotation.RouterService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Nodes found by the router like the app's own, recording each callback they get. */
public class RecordingNodes {
    /**
     * A CopyOnWriteArrayList lets late async callbacks append while tests copy or iterate it.
     * Nothing here clears it; the tests do.
     */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    static class Recorder extends EmptyLifecycleNode {
        /**
         * Uses the concrete subclass's simple name, so one recorder body serves all three nodes.
         */
        String name() {
            return getClass().getSimpleName();
        }

        @Override
        public void onBaseContextAttached(Application application) {
            CALLS.add(name() + ".attach");
        }

        @Override
        public void onCreate(Application application, String process, boolean isMainProcess) {
            // The flag is logged as main=true or main=false, which the process test matches
            // exactly.
            CALLS.add(name() + ".create main=" + isMainProcess);
        }

        @Override
        public void asyncOnCreate(Application application, String process, boolean isMainProcess) {
            CALLS.add(name() + ".async");
        }

        @Override
        public void onConfigurationChanged(Application application, Configuration configuration) {
            CALLS.add(name() + ".config");
        }

        @Override
        public void onLowMemory(Application application) {
            CALLS.add(name() + ".lowMemory");
        }

        @Override
        public void onTrimMemory(Application application, int level) {
            // The level is appended after a space, for example "trim 15".
            CALLS.add(name() + ".trim " + level);
        }

        @Override
        public void onTerminate(Application application) {
            CALLS.add(name() + ".terminate");
        }
    }

    @RouterService(interfaces = LifecycleNode.class)
    public static class UnorderedNode extends Recorder {
    }

    @Priority(order = 2)
    @RouterService(interfaces = LifecycleNode.class)
    public static class LateNode extends Recorder {
    }

    /**
     * Order -5 puts it first among all loaded nodes, as the loader test asserts.
     */
    @Priority(order = -5)
    @RouterService(interfaces = {LifecycleNode.class})
    public static class EarlyNode extends Recorder {
    }
}
