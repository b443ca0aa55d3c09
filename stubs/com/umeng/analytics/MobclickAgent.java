package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Umeng analytics' MobclickAgent (Umeng is not served): events are recorded in this process
 * (and logged), nothing is sent anywhere; page statistics are not kept.
 */
public class MobclickAgent {

    /**
     * One recorded event.
     */
    public static final class Event {
        public final String id;
        public final Map<String, String> attributes;

        Event(String id, Map<String, String> attributes) {
            this.id = id;
            this.attributes = Collections.unmodifiableMap(new HashMap<>(attributes));
        }

        @Override
        public String toString() {
            return id + attributes;
        }
    }

    private static final List<Event> EVENTS = new CopyOnWriteArrayList<>();

    /**
     * The events recorded so far, oldest first.
     */
    public static List<Event> getEvents() {
        return Collections.unmodifiableList(EVENTS);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
        Event event = new Event(eventId, attributes != null ? attributes : Collections.<String, String>emptyMap());
        EVENTS.add(event);
        Log.i("MobclickAgent", "event " + event);
    }

    public static void onEvent(Context context, String eventId) {
        onEvent(context, eventId, (Map<String, String>) null);
    }

    public static void onEvent(Context context, String eventId, String label) {
        onEvent(context, eventId, Collections.singletonMap("label", label));
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
