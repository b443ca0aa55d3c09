/*
 * Robolectric tests of the app lifecycle container. The recording nodes log every callback they
 * receive into a shared static list. The tests read that log to check three things: the dispatcher
 * reaches the nodes in priority order, the loader sorts the build's nodes by @Priority order, and
 * the main-process flag follows the current process name. The log outlives each application and
 * test, and async callbacks may land late, so tests clear it and read only the newest
 * application's calls.
 */
package cn.talrolor.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Process;

import cn.talrolor.container.annotation.Priority;
import cn.talrolor.container.callback.LifecycleNode;
import cn.talrolor.container.constant.PriorityConstants;
import cn.talrolor.container.comparator.ClassOrderComparator;
import cn.talrolor.extension.base.DexNode;
import cn.talrolor.lib.util.activity.ActivityStack;
import cn.talrolor.lib.util.system.DevicesUtils;

import com.gardevik.appproduct.application.BSApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleDispatcherTest {
    /**
     * The async create calls may arrive after the application is created, so the test polls for
     * them and checks only that all three arrive, in any order.
     */
    private static final List<String> ASYNC = Arrays.asList("EarlyNode.async", "LateNode.async", "UnorderedNode.async");

    private List<String> names(List<?> nodes) {
        List<String> names = new ArrayList<>();
        for (Object node : nodes) {
            names.add(node.getClass().getSimpleName());
        }
        return names;
    }

    /**
     * Copies the live log first, so appends from late callbacks cannot disturb the view. It then
     * keeps everything from the last EarlyNode.attach, which is the newest application's start. If
     * no attach was logged, lastIndexOf gives -1 and subList throws.
     */
    private static List<String> callsOfThisApp() {
        List<String> calls = new ArrayList<>(RecordingNodes.CALLS);
        return calls.subList(calls.lastIndexOf("EarlyNode.attach"), calls.size());
    }

    @After
    public void clear() {
        // CALLS is static and shared by every application and test, so it is emptied after each
        // test.
        RecordingNodes.CALLS.clear();
    }

    @Test
    public void appStartDispatchesEachCallbackToTheNodesInPriorityOrder() throws Exception {
        // Robolectric created the manifest's BSApplication, attached and created it, before this test.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BSApplication);
        // Earlier tests' applications (other classes too) left their calls before this one's attach.
        for (int i = 0; i < 750 && !callsOfThisApp().containsAll(ASYNC); i++) {
            Thread.sleep(20);
        }
        List<String> calls = callsOfThisApp();
        // The order is EarlyNode (order -5), then LateNode (order 2), then the unannotated node.
        // attach reaches all three before any create, and each create reports the main process.
        assertEquals(Arrays.asList("EarlyNode.attach", "LateNode.attach", "UnorderedNode.attach",
                "EarlyNode.create main=true", "LateNode.create main=true", "UnorderedNode.create main=true"),
                calls.subList(0, 6));
        // The async calls fill the next three slots, in any order.
        assertTrue(calls.subList(6, 9).containsAll(ASYNC));
        // Cleared so the callbacks triggered below are checked against an empty log.
        RecordingNodes.CALLS.clear();
        app.onConfigurationChanged(new Configuration());
        app.onLowMemory();
        // The level passes through unchanged, so 15 appears in every trim entry.
        app.onTrimMemory(15);
        app.onTerminate();
        // Each callback reaches all three nodes in priority order before the next callback starts.
        assertEquals(Arrays.asList("EarlyNode.config", "LateNode.config", "UnorderedNode.config",
                "EarlyNode.lowMemory", "LateNode.lowMemory", "UnorderedNode.lowMemory",
                "EarlyNode.trim 15", "LateNode.trim 15", "UnorderedNode.trim 15",
                "EarlyNode.terminate", "LateNode.terminate", "UnorderedNode.terminate"), RecordingNodes.CALLS);
        // In the main process the container keeps the activity stack.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        assertEquals(activity, ActivityStack.getInstance().currentActivity());
    }

    @Test
    public void nodesOfTheBuildAreFoundAndSortedWithUnannotatedLast() {
        List<LifecycleNode> nodes = NodeLoader.loadNodes();
        List<String> names = names(nodes);
        // order -5 first, then by @Priority order (ties keep router order), the unannotated ones last
        assertEquals("EarlyNode", names.get(0));
        // Walks the sorted list and checks that orders never decrease, counting an unannotated
        // node as PriorityConstants.DEFAULT_ORDER.
        int order = Integer.MIN_VALUE;
        for (LifecycleNode node : nodes) {
            Priority priority = node.getClass().getAnnotation(Priority.class);
            int next = priority != null ? priority.order() : PriorityConstants.DEFAULT_ORDER;
            assertTrue(node.getClass().getName(), next >= order);
            order = next;
        }
        // The build's own nodes sort among the test nodes by order as well.
        assertTrue(names.indexOf("DexNode") < names.indexOf("LateNode"));
        assertTrue(names.indexOf("NetworkNode") < names.indexOf("UnorderedNode"));
        assertTrue(names.containsAll(Arrays.asList("DevToolsNode", "InitNode", "LeakCanaryNode", "SafeControlNode",
                "UploadNode", "WebViewNode", "WebViewInitService", "SecurityNode", "ConfigExtension", "EnvNode", "AppNode",
                "CrashNode", "VersionNode")));
        List<Class<?>> classes = new ArrayList<>(Arrays.<Class<?>>asList(RecordingNodes.UnorderedNode.class,
                DexNode.class, RecordingNodes.EarlyNode.class));
        // Sorting the three classes directly gives EarlyNode first, DexNode next and UnorderedNode
        // last, whatever order they start in.
        Collections.sort(classes, new ClassOrderComparator());
        assertEquals(Arrays.<Class<?>>asList(RecordingNodes.EarlyNode.class, DexNode.class,
                RecordingNodes.UnorderedNode.class), classes);
    }

    @Test
    public void anotherProcessIsNotMainAndANamelessOneIs() {
        // Makes the shadowed activity manager list this pid under a secondary process name, which
        // DevicesUtils then reports.
        ShadowActivityManager am = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE));
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = Process.myPid();
        info.processName = "com.gardevik.xzhyz:push";
        am.setProcesses(Collections.singletonList(info));
        assertEquals("com.gardevik.xzhyz:push", DevicesUtils.getProcessName(Process.myPid()));
        // After init and dispatchCreate under that name, EarlyNode's create is flagged non-main.
        AppLifecycleDispatcher dispatcher = new AppLifecycleDispatcher();
        dispatcher.init(RuntimeEnvironment.getApplication());
        dispatcher.dispatchCreate();
        assertTrue(RecordingNodes.CALLS.contains("EarlyNode.create main=false"));
        RecordingNodes.CALLS.clear();

        // only another process is listed (the system never lists none while the app runs)
        info.pid = Process.myPid() + 1;
        // With only another pid listed, the current process has no name, and the dispatcher then
        // treats it as the main process.
        am.setProcesses(Collections.singletonList(info));
        dispatcher = new AppLifecycleDispatcher();
        dispatcher.init(RuntimeEnvironment.getApplication());
        dispatcher.dispatchCreate();
        assertTrue(RecordingNodes.CALLS.contains("EarlyNode.create main=true"));
        assertFalse(RecordingNodes.CALLS.contains("EarlyNode.create main=false"));
    }
}
