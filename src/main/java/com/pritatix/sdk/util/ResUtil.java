/*
 * Looks up the app's resources by type and name at run time, and reads localized text from the
 * language pack.
 */
package com.pritatix.sdk.util;

import android.content.Context;

/**
 * 资源工具类：按名称查找资源
 */
public class ResUtil {

    /**
     * 当前语言包中 key 对应的文本，没有则返回 ""
     */
    public static String getLocalString(String key) {
        // The text comes from LocalLanguageUtil's language pack, not from Android string
        // resources.
        return LocalLanguageUtil.getInstance().getLanguageText(key);
    }

    public static int getResId(Context context, String type, String name) {
        // Searches the app's own package; an id of 0 means the resource was not found.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getString(Context context, String name) {
        int id = getResId(context, "string", name);
        // A missing string is logged and returned as "", so context.getString is never called with
        // id 0.
        if (id == 0) {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "string not found: " + name);
            return "";
        }
        return context.getString(id);
    }

    public static int getMipmapId(Context context, String name) {
        return getResId(context, "mipmap", name);
    }
}
