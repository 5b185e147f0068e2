/*
 * Every lifecycle hook is an empty default. The public no-argument constructor lets a subclass be
 * instantiated from its class name.
 */
package com.pritatix.sdk.plug.base;

import android.content.Context;

import com.pritatix.sdk.callback.Callable;

/**
 * 插件基类，由 PlugManager 按类名创建
 */
public abstract class PlugBase {

    public PlugBase() {
    }

    /**
     * Application 阶段初始化
     */
    public void initOnApplication(Context context) {
    }

    /**
     * Activity 阶段初始化
     */
    public void init(Context context) {
    }

    public void setGlobalNotificationListener(Callable<Object> globalNotificationListener) {
    }
}
