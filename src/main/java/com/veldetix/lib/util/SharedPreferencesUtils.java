package com.veldetix.lib.util;

import android.content.Context;

/**
 * One preferences file, shared by the Live2D screen and the live wallpaper.
 */
public class SharedPreferencesUtils {
    private static final String FILE_NAME = "live2d";

    public static void saveString(Context context, String key, String value) {
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
