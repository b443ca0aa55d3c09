/*
 * Keeps a process-wide record of open activities in a singleton. activities holds them in push
 * order with the newest on top, and resumedActivities holds those reported through addResumed.
 * remove and the finish methods drop an activity from both stacks, while finishAll and
 * finishAllExcept clear the resumed stack entirely. Most methods are synchronized on the instance,
 * and getAllActivities hands out a copy. A static whiteList of class names picks the activities
 * that finishWhiteListed closes.
 */
package cn.talrolor.lib.util.activity;

import android.app.Activity;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class ActivityStack {
    /**
     * Static and shared by all callers; addToWhiteList appends without checking, so duplicates are
     * possible.
     */
    private static final List<String> whiteList = new ArrayList();
    private static final ActivityStack INSTANCE = new ActivityStack();
    private final Stack<Activity> activities = new Stack();
    private final Stack<Activity> resumedActivities = new Stack();

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isEmpty() {
        return this.activities.size() == 0;
    }

    /**
     * No duplicate check: pushing the same activity twice leaves two entries, and remove drops
     * only the first one.
     */
    public synchronized void push(Activity activity) {
        this.activities.add(activity);
    }

    public synchronized void remove(Activity activity) {
        if (activity != null) {
            this.activities.remove(activity);
            this.resumedActivities.remove(activity);
        }

    }

    /**
     * The most recently pushed activity, or null when empty; UMengJSInterface uses it as the
     * context for events and shares.
     */
    public synchronized Activity currentActivity() {
        return this.activities.size() > 0 ? (Activity) this.activities.lastElement() : null;
    }

    public synchronized Activity bottomActivity() {
        return this.activities.size() > 0 ? (Activity) this.activities.firstElement() : null;
    }

    /**
     * Unlike remove, this also calls finish on the activity.
     */
    public synchronized void finishActivity(Activity activity) {
        if (activity != null) {
            this.activities.remove(activity);
            this.resumedActivities.remove(activity);
            activity.finish();
        }

    }

    public synchronized void finishActivitiesOfClass(Class<?> cls) {
        // iterate over a copy, finishActivity removes from the stack
        Iterator iterator = new ArrayList<>(this.activities).iterator();

        while (iterator.hasNext()) {
            Activity activity = (Activity) iterator.next();
            // Exact class match only; subclasses of cls stay open.
            if (activity.getClass().equals(cls)) {
                this.finishActivity(activity);
            }
        }

    }

    /**
     * Finishes every non-null entry from bottom to top, then empties both stacks at once instead
     * of removing each entry.
     */
    public synchronized void finishAll() {
        Iterator iterator = this.activities.iterator();

        while (iterator.hasNext()) {
            Activity activity = (Activity) iterator.next();
            if (activity != null) {
                activity.finish();
            }
        }

        this.activities.clear();
        this.resumedActivities.clear();
    }

    /**
     * Matches by fully qualified class name; if several match, the top-most one is kept as the
     * only entry. Returns true when one was kept; the resumed stack is cleared either way.
     */
    public synchronized boolean finishAllExcept(@NonNull String excludeClass) {
        Activity keepActivity = null;
        Iterator iterator = this.activities.iterator();

        while (iterator.hasNext()) {
            Activity activity = (Activity) iterator.next();
            if (activity != null) {
                if (activity.getClass().getName().equals(excludeClass)) {
                    keepActivity = activity;
                } else {
                    activity.finish();
                }
            }
        }

        this.activities.clear();
        this.resumedActivities.clear();
        if (keepActivity != null) {
            this.activities.add(keepActivity);
        }

        return keepActivity != null;
    }

    /**
     * Searches from the top, so the most recently pushed exact-class match wins; null when none
     * matches.
     */
    public synchronized <T extends Activity> Activity findActivity(Class<?> cls) {
        if (this.activities.size() > 0) {
            for (int i = this.activities.size() - 1; i >= 0; --i) {
                Activity value = (Activity) this.activities.get(i);
                if (value != null && value.getClass().equals(cls)) {
                    return value;
                }
            }
        }

        return null;
    }

    /**
     * Results are ordered top to bottom, newest first.
     */
    public synchronized <T extends Activity> List<T> findActivities(Class<T> cls) {
        List resultList = new ArrayList();
        if (this.activities.size() > 0) {
            for (int i = this.activities.size() - 1; i >= 0; --i) {
                T value = (T) this.activities.get(i);
                if (value != null && value.getClass().equals(cls)) {
                    resultList.add(value);
                }
            }
        }

        return resultList;
    }

    /**
     * Like findActivities, but subclasses and implementers of cls also match.
     */
    public synchronized <T extends Activity> List<T> findActivitiesAssignable(Class<T> cls) {
        List resultList = new ArrayList();
        if (this.activities.size() > 0) {
            for (int i = this.activities.size() - 1; i >= 0; --i) {
                T value = (T) this.activities.get(i);
                if (value != null && cls.isAssignableFrom(value.getClass())) {
                    resultList.add(value);
                }
            }
        }

        return resultList;
    }

    public List<Activity> getAllActivities() {
        List<Activity> clonedList = new ArrayList();
        Iterator iterator = this.activities.iterator();

        while (iterator.hasNext()) {
            Activity activity = (Activity) iterator.next();
            clonedList.add(activity);
        }

        return clonedList;
    }

    public static List<String> getWhiteList() {
        return whiteList;
    }

    public static void addToWhiteList(String className) {
        whiteList.add(className);
    }

    /**
     * Walks a copy from the top and only calls finish; this method does not remove the entries
     * from either stack.
     */
    public void finishWhiteListed() {
        List<String> list = getWhiteList();
        List<Activity> activities = getInstance().getAllActivities();

        for (int index = activities.size() - 1; index >= 0; --index) {
            Activity activity = (Activity) activities.get(index);
            if (list.contains(activity.getClass().getName())) {
                activity.finish();
            }
        }

    }

    public synchronized void addResumed(Activity activity) {
        if (activity != null) {
            this.resumedActivities.add(activity);
        }

    }

    public synchronized void removeResumed(Activity activity) {
        if (activity != null) {
            this.resumedActivities.remove(activity);
        }

    }

    public synchronized int resumedCount() {
        return this.resumedActivities.size();
    }

    public synchronized Activity lastResumed() {
        return this.resumedActivities.size() > 0 ? (Activity) this.resumedActivities.lastElement() : null;
    }

    /**
     * The activity just under currentActivity; null when fewer than two are held.
     */
    public synchronized Activity previousActivity() {
        int size = this.activities.size();
        return size > 1 ? (Activity) this.activities.elementAt(size - 2) : null;
    }

    public synchronized int size() {
        return this.activities != null ? this.activities.size() : 0;
    }

    /**
     * Index 0 is the bottom: with three entries, positions 0 to 2 return activities, and 3 or -1
     * return null.
     */
    public synchronized Activity getActivityAt(int realPosition) {
        int size = this.activities.size();
        return realPosition >= 0 && realPosition < size ? (Activity) this.activities.elementAt(realPosition) : null;
    }
}
