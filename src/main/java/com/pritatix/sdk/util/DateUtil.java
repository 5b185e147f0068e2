/*
 * Formats a date with a new SimpleDateFormat per call, so no formatter is shared between threads.
 */
package com.pritatix.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
public class DateUtil {

    /**
     * 按 pattern 格式化为本地时间文本
     */
    public static String getTimeFormat(Date date, String pattern) {
        // Locale.US keeps digits and month names in ASCII, while the time zone is the device
        // default.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
