/*
 * Contract between the game and a channel's SDK service, covering setup and teardown, account
 * actions, payment, reports, plug-in access, language handling, and forwarding of Activity
 * lifecycle and result callbacks. BaseService implements the members that do not depend on a
 * channel and leaves the account, payment, report and language members to concrete channel
 * classes. Account and payment results arrive through IPritaTixCallback, and other queries return
 * through a Callable of the stated result type.
 */
package com.pritatix.sdk.channel.base;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IPritaTixCallback;

/**
 * 游戏调用的SDK服务接口
 */
public interface IChannelService {

    boolean isInit();

    void destroy();

    /**
     * Call this first: BaseService keeps the activity from here and uses it in getDeviceInfo,
     * share and start.
     */
    void initSDK(Activity activity, IPritaTixCallback callback, Callable<Boolean> initCallback);

    void setChannel(String channelName);

    /**
     * The listener is kept apart from the per-call callbacks and is not cleared by
     * BaseService.destroy.
     */
    void setGlobalNotificationListener(Callable<Object> globalCallback);

    void activate(IPritaTixCallback callback);

    String getDeviceInfo();

    void login(IPritaTixCallback callback);

    boolean logout(IPritaTixCallback callback);

    boolean quit(IPritaTixCallback callback);

    void pay(String params, IPritaTixCallback callback);

    void accountCenter(IPritaTixCallback callback);

    String getPropertiesValue(String key);

    void eventReport(String plugName, String eventKey, String eventValue);

    void share(String plugName, String params, Callable<String> callback);

    void start(String plugName, String params, Callable<Object> callback);

    void showBindAccountPage();

    void showSwitchAccountPage();

    void helper(String plugName, String uid, String callName, IPritaTixCallback callback);

    void switchAccount(IPritaTixCallback callback);

    void switchAccount(String channelName, IPritaTixCallback callback);

    void bindAccount(IPritaTixCallback callback);

    void unbindAccount(IPritaTixCallback callback);

    void fastRegister(IPritaTixCallback callback);

    void wxLogin(IPritaTixCallback callback);

    void qqLogin(IPritaTixCallback callback);

    void levelUpReport(String data, IPritaTixCallback callback);

    void createRoleReport(String data, IPritaTixCallback callback);

    void loginReport(String data, IPritaTixCallback callback);

    /**
     * These mirror the Activity callbacks of the same names; BaseService forwards all of them
     * except dispatchTouchEvent and onRestart to PlugManager.
     */
    void dispatchTouchEvent(MotionEvent ev);

    void onResume();

    void onStop();

    void onPause();

    void onStart();

    void onRestart();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    String getCurrentLanguage();

    String getSystemLanguage();

    void switchLanguage(String languageCode, Callable<String> callback);

    void getLanguageTypes(Callable<String> callback);

    /**
     * BaseService answers this straight from the pay server, without the account service.
     */
    void getPayOrderStatus(String outOrderNo, Callable<String> callback);

    void getChannelExtInfo(String channelName, String key, Callable<String> callback);

    void register(IPritaTixCallback callback);

    void findPwd(IPritaTixCallback callback);

    void pritatixLogin(IPritaTixCallback callback);

    void loginNotify(String loginResult);

    void connect(String channelName, Callable<Integer> callback);

    void disconnect(String channelName, Callable<Integer> callback);
}
