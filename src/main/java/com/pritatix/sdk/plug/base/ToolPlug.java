/*
 * Defines tool plugs whose start, close and eventReport all do nothing by default; License
 * overrides start only.
 */
package com.pritatix.sdk.plug.base;

import android.content.Context;

import com.pritatix.sdk.callback.Callable;

/**
 * 工具类插件：以JSON数据启动，通过回调（可为null）返回结果
 */
public abstract class ToolPlug extends PlugBase {

    public void start(Context context, Callable<Object> callable, String data) {
    }

    public void close() {
    }

    public void eventReport(Context context, String tag, String data, Callable<Object> callable) {
    }
}
