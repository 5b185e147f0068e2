/*
 * Single-method callback that receives one value of type T.
 */
package com.pritatix.sdk.callback;

/**
 * 通用单方法回调
 */
public interface Callable<T> {

    void call(T data);
}
