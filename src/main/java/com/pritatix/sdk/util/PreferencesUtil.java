/*
 * Reads and writes single string values in a named private SharedPreferences file.
 */
package com.pritatix.sdk.util;

import android.content.Context;

/**
 * 简单的字符串配置读写
 */
public class PreferencesUtil {

    public static void savePreferences(Context context, String fileName, String key, String value) {
        // apply writes to disk asynchronously, but a read in the same process right after still
        // sees the new value.
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getPreferences(Context context, String fileName, String key) {
        // A missing key reads as "", so an absent key cannot be told apart from a stored empty
        // string.
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, "");
    }
}
