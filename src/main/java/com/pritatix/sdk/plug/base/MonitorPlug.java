/*
 * Every event hook is an empty default, so a subclass overrides only the events it reports;
 * LogMonitor overrides only init.
 */
package com.pritatix.sdk.plug.base;

import com.pritatix.sdk.callback.Callable;

/**
 * 统计类插件：上报登录、登出、支付、注册和自定义事件
 */
public abstract class MonitorPlug extends PlugBase {

    public void login(String params) {
    }

    public void logout(String params) {
    }

    public void pay(String params) {
    }

    public void register(String params) {
    }

    public void eventReport(String eventName, String eventData) {
    }

    public void getData(String openAction, Callable<?> callable) {
    }
}
