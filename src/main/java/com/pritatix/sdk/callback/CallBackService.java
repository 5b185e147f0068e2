/*
 * Internal hook for six kinds of result; each call gets the result text plus the game callback to
 * relay it to.
 */
package com.pritatix.sdk.callback;

/**
 * 服务内部的结果通知（登录、注册、登出、退出、支付、取消）
 */
public interface CallBackService {

    void loginCallBack(String msg, IPritaTixCallback notifier);

    void registerCallBack(String msg, IPritaTixCallback notifier);

    void logoutCallBack(String msg, IPritaTixCallback notifier);

    void quitCallBack(String msg, IPritaTixCallback notifier);

    void payCallBack(String msg, IPritaTixCallback notifier);

    void cancelCallBack(String msg, IPritaTixCallback notifier);
}
