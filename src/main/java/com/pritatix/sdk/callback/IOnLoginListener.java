/*
 * Receives login and logout results as JSON text.
 */
package com.pritatix.sdk.callback;

/**
 * 登录/登出监听
 */
public interface IOnLoginListener {

    void onLogin(String loginJson);

    void onLogout(String json);
}
