/*
 * Reads and writes SharedPreferences values, choosing the typed accessor from the Java type of the
 * value or default. Boolean and Integer keep their type, and anything else is stored as its string
 * form. The overloads without a file name use pritatix_sdk_data.
 */
package com.pritatix.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 读写，值类型为 Boolean、String、Integer
 */
public class SharedPreferencesUtil {

    /**
     * 默认文件名
     */
    private static final String DEFAULT_FILE = "pritatix_sdk_data";

    public static Object get(Context context, String key, Object defaultObject) {
        return get(context, DEFAULT_FILE, key, defaultObject);
    }

    public static Object get(Context context, String fileName, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        // The default value decides which getter is used. Reading a key stored under another type
        // throws ClassCastException; for example, get(key, 0) on a key holding a String.
        if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else {
            // Long, Float and any other object fall back to strings, so a default of 5L reads back
            // as "5".
            return sp.getString(key, defaultObject == null ? null : String.valueOf(defaultObject));
        }
    }

    public static void put(Context context, String key, Object object) {
        put(context, DEFAULT_FILE, key, object);
    }

    public static void put(Context context, String fileName, String key, Object object) {
        SharedPreferences.Editor editor = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else {
            // A null value goes to putString(key, null), which SharedPreferences treats as
            // removing the key.
            editor.putString(key, object == null ? null : String.valueOf(object));
        }
        // apply commits asynchronously and reports no failure back to the caller.
        editor.apply();
    }

    public static void remove(Context context, String fileName, String key) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().remove(key).apply();
    }
}
