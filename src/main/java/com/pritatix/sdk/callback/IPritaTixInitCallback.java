/*
 * Receives the boxed initialization result, which as a Boolean may be null.
 */
package com.pritatix.sdk.callback;

/**
 * SDK初始化结果回调
 */
public interface IPritaTixInitCallback {

    void initCommplete(Boolean result);
}
