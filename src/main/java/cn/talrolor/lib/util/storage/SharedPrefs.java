/*
 * Wraps one private SharedPreferences file shared by the whole app, with typed getters and setters
 * for strings, booleans, ints and longs. Each getInstance call builds a new light wrapper around
 * the same underlying preferences.
 */
package cn.talrolor.lib.util.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用级 SharedPreferences 封装, 整个应用共用一个文件.
 */
public class SharedPrefs {

    private static final String PREFS_NAME = "app_prefs";

    private final SharedPreferences prefs;

    /**
     * attachBaseContext 中应用上下文尚为 null, 这时用传入的上下文.
     */
    private SharedPrefs(Context context) {
        Context app = context.getApplicationContext();
        // Falls back to the passed context when getApplicationContext returns null; MODE_PRIVATE
        // keeps the file readable only by this app.
        prefs = (app != null ? app : context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 系统已缓存同名的 SharedPreferences, 这里不再另存实例.
     */
    public static SharedPrefs getInstance(Context context) {
        return new SharedPrefs(context);
    }

    public void putString(String key, String value) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // read right after sees the new value even before the write finishes.
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }
}
