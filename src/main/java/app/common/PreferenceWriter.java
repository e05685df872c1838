package app.common;

import android.content.SharedPreferences;

/**
 * Static helpers that write one preference and commit it, plus the small string helpers shared
 * with them.
 */
public final class PreferenceWriter {

    public static void putBoolean(SharedPreferences preferences, String key, boolean value) {
        // commit writes synchronously on the calling thread, and its success flag is not checked.
        preferences.edit().putBoolean(key, value).commit();
    }

    public static void putInt(SharedPreferences preferences, String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    /**
     * A panel is removed only when there is one; register adds every panel it is given.
     */
    public static boolean canRemove(Object panel) {
        // This only checks for null.
        return panel != null;
    }
}
