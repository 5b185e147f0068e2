/*
 * Game-side receiver; each SDK result arrives as one JSON string.
 */
package com.pritatix.sdk.callback;

/**
 * 游戏接收SDK结果的回调
 */
public interface IPritaTixCallback {

    void loginCallBack(String json);

    void loginOutCallBack(String json);

    void payCallBack(String json);

    void quitCallBack(String json);
}
