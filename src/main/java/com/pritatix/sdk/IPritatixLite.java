/*
 * Contract for the lightweight account service. init receives the host activity, the game's result
 * callback and the internal CallBackService. The service also takes a map of channel SDKs keyed by
 * channel name. It then offers login, fast login, logout, account pages, channel-bind checks,
 * pay-order status queries, result forwarding and a Handler.
 */
package com.pritatix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.CallBackService;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.channel.ChannelSdkBase;

import java.util.Map;

/**
 * 轻量账号服务（PritatixServiceLite）
 */
public interface IPritatixLite {

    void init(Activity activity, IPritaTixCallback callback, CallBackService service);

    void setChannelMap(Map<String, ChannelSdkBase> channelMap);

    void setConnectCallback(Callable<Integer> connectCallback);

    void showBindAccountPage();

    void showSwitchAccountPage();

    void login();

    void fastLogin();

    void logout();

    UserBean getLoginUser();

    boolean isUserLogin();

    void pritatixLogin();

    void checkChannelBindStatus(UserBean user);

    void openSdkActivity(String fragmentType);

    void getPayOrderStatus(String cpOrder, Callable<String> callable);

    Handler getHandler();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void accountCenter();
}
