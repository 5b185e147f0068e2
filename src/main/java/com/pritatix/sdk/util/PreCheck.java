/*
 * Null-safe blank checks over a varargs list of strings.
 */
package com.pritatix.sdk.util;

/**
 * 参数检查
 */
public class PreCheck {

    /**
     * 任意一个参数为 null、空串或只有空白时返回 true
     */
    public static boolean isAnyBlank(String... values) {
        // A null array counts as blank. An empty array, from a call with no arguments, counts as
        // not blank because the loop finds nothing.
        if (values == null) {
            return true;
        }
        for (String value : values) {
            if (value == null || value.trim().length() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 同 isAnyBlank，文本 "null" 也算空
     */
    public static boolean isAnyBlankOrNull(String... values) {
        if (isAnyBlank(values)) {
            return true;
        }
        for (String value : values) {
            // Trim needs no null check here because isAnyBlank already returned true for any null
            // element. The comparison is case-sensitive, so "NULL" does not count.
            if ("null".equals(value.trim())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNoneBlank(String... values) {
        return !isAnyBlank(values);
    }
}
