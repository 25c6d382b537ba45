/*
 * Typed get and set helpers over the "app_config" SharedPreferences file; readers fall back to the
 * given default when a key is missing.
 */
package com.mellevik.dushusheng.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用配置(SharedPreferences 文件 "app_config")
 */
public class UtilsSharePre {
    private static final String FILE_NAME = "app_config";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static int getPreferenceInt(Context context, String key, int defValue) {
        return getSp(context).getInt(key, defValue);
    }

    public static void setPreferenceInt(Context context, String key, int value) {
        // commit saves synchronously on the calling thread, so the value is on disk when this
        // returns; the boolean setter works the same way.
        getSp(context).edit().putInt(key, value).commit();
    }

    public static boolean getPreferenceBoolean(Context context, String key, boolean defValue) {
        return getSp(context).getBoolean(key, defValue);
    }

    public static void setPreferenceBoolean(Context context, String key, boolean value) {
        getSp(context).edit().putBoolean(key, value).commit();
    }
}
