package com.calrito.lib.kit.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.calrito.lib.kit.data.PuzzEditor;
import com.google.gson.Gson;

/**
 * Application base: keeps the application context and calls init() when the app is created.
 * Its static preference API reads and writes the app preferences; objects are stored whole as
 * JSON.
 */
public abstract class PuzzApplication extends Application {

    public static Context context;

    private static final Gson GSON = new Gson();

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        init();
    }

    public abstract void init();

    public static Context context() {
        return context;
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * false when not set.
     */
    public static boolean getPref(String key) {
        return prefs().getBoolean(key, false);
    }

    public static String getPref(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    /**
     * 0 when not set.
     */
    public static long getLongPref(String key) {
        return prefs().getLong(key, 0L);
    }

    public static void setPrefValue(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static void setPrefValue(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public static void setPrefValue(String key, Long value) {
        prefs().edit().putLong(key, value).commit();
    }

    public static void setPrefObject(String key, Object value) {
        setPrefValue(key, GSON.toJson(value));
    }

    /**
     * null when nothing is stored under key.
     */
    public static <T> T getPrefObject(String key, Class<T> clazz) {
        String json = getPref(key, null);
        return json == null ? null : GSON.fromJson(json, clazz);
    }

    public static void removePref(String key) {
        prefs().edit().remove(key).commit();
    }

    public static Preferences getPreferences() {
        return new Preferences();
    }

    /**
     * The app preferences, edited in batches.
     */
    public static final class Preferences {

        public PuzzEditor edit() {
            return new PuzzEditor(prefs().edit());
        }
    }
}
