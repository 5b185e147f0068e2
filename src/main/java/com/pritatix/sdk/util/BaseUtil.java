/*
 * Wraps android.util.Log so every w, e, i and d overload funnels into one private log method,
 * which prints nothing unless debug output is on. The switch is read lazily: the first log call
 * runs configLog, which turns output on only when the LOG_SWITCH property equals ON ignoring case.
 * setDebug overrides that only if it is called after that first read. The class also matches tribe
 * ids against fixed lists and offers isFastClick, which times repeat calls per calling source line
 * in a shared map of timestamps.
 */
package com.pritatix.sdk.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 类描述：通用工具类,主要用于优化日志打印
 */

public class BaseUtil {

    /**
     * Substituted when a caller passes a null tag or message, so Log never receives null for
     * either.
     */
    private static final String DEFAULT_TAG = "BaseUtil";
    private static final String DEFAULT_MSG = "The message is null!";
    /**
     * 是否debug
     */
    private static boolean DEBUG = false;
    /**
     * False until configLog runs; while false, each log call runs configLog first, so a setDebug
     * made before that first call is overwritten by the property value.
     */
    private static boolean inited = false;

    /**
     * Last call time keyed by the caller's file name plus line number; filled by isFastClick and
     * cleared once it holds more than 1000 keys.
     */
    private static Map<String,Long> records = new HashMap<>();

    /**
     * 是否打开debug信息
     */
    public static void setDebug(boolean isDebug) {
        DEBUG = isDebug;
    }

    /**
     * 配置log
     */
    public static void configLog() {
        // The value is upper-cased before the comparison, so "on" and "On" both enable logging and
        // any other value disables it.
        String logSwitch = PropertiesUtil.getPropertiesValue(PropertiesUtil.LOG_SWITCH).toUpperCase();
        DEBUG = "ON".equals(logSwitch);
        inited = true;
    }

    /**
     * When withStack is set and no throwable is given, a new Throwable is made here so the printed
     * trace shows the path that reached this method.
     */
    private static void log(int priority, String tag, String msg, boolean withStack, Throwable tr) {
        if (!inited) {
            configLog();
        }
        if (!DEBUG) {
            return;
        }
        if (tag == null) {
            tag = DEFAULT_TAG;
        }
        if (msg == null) {
            msg = DEFAULT_MSG;
        }
        // ASSERT shares the error branch; a priority that matches no case reaches default and
        // prints nothing.
        switch (priority) {
            case Log.VERBOSE:
                if (withStack) {
                    Log.v(tag, msg, tr == null ? new Throwable() : tr);
                } else {
                    Log.v(tag, msg);
                }
                break;
            case Log.DEBUG:
                if (withStack) {
                    Log.d(tag, msg, tr == null ? new Throwable() : tr);
                } else {
                    Log.d(tag, msg);
                }
                break;
            case Log.INFO:
                if (withStack) {
                    Log.i(tag, msg, tr == null ? new Throwable() : tr);
                } else {
                    Log.i(tag, msg);
                }
                break;
            case Log.WARN:
                if (withStack) {
                    Log.w(tag, msg, tr == null ? new Throwable() : tr);
                } else {
                    Log.w(tag, msg);
                }
                break;
            case Log.ERROR:
            case Log.ASSERT:
                if (withStack) {
                    Log.e(tag, msg, tr == null ? new Throwable() : tr);
                } else {
                    Log.e(tag, msg);
                }
                break;
            default:
                break;
        }
    }

    public static boolean isOfficial(String tribeId) {
        // Compares the literal against the id, so a null id returns false instead of throwing.
        return "110001".equals(tribeId) || "610001".equals(tribeId) || "610002".equals(tribeId) || "710001".equals(tribeId);
    }

    /**
     * 直接使用谷歌登录
     * @param tribeId
     * @return
     */
    public static boolean userGpLogin(String tribeId) {
        // Same literal-first comparison as isOfficial, so null yields false; an id can match
        // neither list.
        return "310001".equals(tribeId) || "310006".equals(tribeId) || "310012".equals(tribeId);
    }


    /**
     * 使用指定tag记录warn日志信息
     *
     * @param tag
     *            tag标签
     * @param msg
     *            日志信息
     */
    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg, false, null);
    }

    /**
     * 使用指定tag记录warn日志信息
     *
     * @param tag
     *            tag标签
     * @param msg
     *            日志信息
     * @param withStack
     *            是否打印堆栈
     */
    public static void w(String tag, String msg, boolean withStack) {
        log(Log.WARN, tag, msg, withStack, null);
    }

    /**
     * The trace follows the throwable: passing null logs the message alone, while the boolean
     * overload can create a trace of its own.
     */
    public static void w(String tag, String msg, Throwable tr) {
        log(Log.WARN, tag, msg, tr != null, tr);
    }

    /**
     * 使用指定tag记录error日志信息
     *
     * @param tag
     *            tag标签
     * @param msg
     *            日志信息
     */
    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, false, null);
    }

    /**
     * 使用指定tag记录error日志信息
     *
     * @param tag
     *            tag标签
     * @param msg
     *            日志信息
     * @param withStack
     *            是否打印堆栈
     */
    public static void e(String tag, String msg, boolean withStack) {
        log(Log.ERROR, tag, msg, withStack, null);
    }

    /**
     * As with the warn overload, a null throwable logs the message without a trace.
     */
    public static void e(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr != null, tr);
    }

    /**
     * 使用指定tag记录info日志信息
     *
     * @param tag
     *            tag标签
     * @param msg
     *            日志信息
     */
    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg, false, null);
    }

    /**
     * 使用指定tag记录info日志信息
     *
     * @param tag
     *            tag标签
     * @param msg
     *            日志信息
     * @param withStack
     *            是否打印堆栈
     */
    public static void i(String tag, String msg, boolean withStack) {
        log(Log.INFO, tag, msg, withStack, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        log(Log.INFO, tag, msg, tr != null, tr);
    }

    /**
     * 使用指定tag记录debug日志信息
     *
     * @param tag
     *            tag标签
     * @param msg
     *            日志信息
     */
    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, false, null);
    }

    /**
     * 使用指定tag记录debug日志信息
     *
     * @param tag
     *            tag标签
     * @param msg
     *            日志信息
     * @param withStack
     *            是否打印堆栈
     */
    public static void d(String tag, String msg, boolean withStack) {
        log(Log.DEBUG, tag, msg, withStack, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        log(Log.DEBUG, tag, msg, tr != null, tr);
    }


    /**
     * These aliases pass straight to e and d, so they follow the same debug switch and null
     * substitution.
     */
    public static void logErrorMsg(String tag, String msg) {
        e(tag, msg);
    }

    public static void logErrorMsg(String tag, String msg, Exception e) {
        e(tag, msg, e);
    }

    public static void logDebugMsg(String tag, String msg) {
        d(tag, msg);
    }

    public static void logDebugMsg(String tag, String msg, Exception e) {
        d(tag, msg, e);
    }


    /**
     * Reports whether the same call site ran under 1000 ms ago. Every call stores its own time, so
     * with calls at 5000, 5600 and 6400 ms the second and third return true; a site's first call
     * compares against 0 and returns false.
     */
    public static boolean isFastClick() {
        boolean isFast = false;
        try {
            // Clearing drops every site's history, so the call that triggers the clear returns
            // false.
            if (records.size() > 1000) {
                records.clear();
            }
            // Index 0 is this method's own frame, so index 1 is the caller; its file name and line
            // number, joined with no separator, form the key.
            StackTraceElement element = new Throwable().getStackTrace()[1];
            String methodName = element.getFileName() + element.getLineNumber();
            Long lastTime = records.get(methodName);
            lastTime = lastTime == null ? 0 : lastTime;
            long thisTime = System.currentTimeMillis();
            records.put(methodName,thisTime);
            long delta = thisTime - lastTime;
            // Delta must be above 0, so two calls in the same millisecond, or a clock that moved
            // backwards, count as not fast.
            if (0 < delta && delta < 1000) {
                isFast = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while building the key or timing the call makes the result not fast.
            isFast = false;
        }
        return isFast;
    }
}
