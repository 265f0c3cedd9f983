/*
 * Keeps every value as the text that String.valueOf gives it, in one private preferences file, so
 * get returns a String whatever type was put: put(ctx, "n", 5) followed by get reads back "5".
 */
package tv.ifvod.www.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's small key-value store, kept as strings in one private preferences file.
 */
public class SPUtils {
    private static final String FILE_NAME = "share_data";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        preferences(context).edit().putString(key, String.valueOf(value)).apply();
    }

    public static Object get(Context context, String key, Object defaultValue) {
        // With a null default, a missing key reads as the text "null".
        return preferences(context).getString(key, String.valueOf(defaultValue));
    }

    public static void remove(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }
}
