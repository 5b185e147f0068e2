package com.pritatix.sdk.util;

/**
 * sdk 常量
 */
public class ConstantUtil {

    /**
     * 日志 tag
     */
    public static final String TAG = "PritatixSdk";
}
