/*
 * Loads one SDK object per configured channel name by reflection and routes the game's calls
 * (login, pay, account, reports, lifecycle) to a single current channel or to an optional
 * IPritatixLite service. The constructor only keeps the names and registers this object with the
 * connect service. The channels are built in update() when that service notifies. The current
 * channel starts as the last one loaded and is replaced by pay proxies, connect, disconnect and
 * setChannel. Several methods replace the shared mIPritaTixCallback whenever they get a non-null
 * callback. update() reads the inherited mActivity, mCallback and mIPritaTixCallback, so these
 * must be set before the notification.
 */
package com.pritatix.sdk.channel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.google.gson.Gson;

import com.pritatix.sdk.IPritatixLite;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.CallBackService;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.channel.base.BaseService;
import com.pritatix.sdk.constant.ResId;
import com.pritatix.sdk.plug.PlugManager;
import com.pritatix.sdk.shushu.ShushuLogHelper;
import com.pritatix.sdk.util.BaseConstantUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.LocalLanguageUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ProgressUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.view.ActivateDialog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * 海外渠道SDK后台服务
 */
public class ChannelService extends BaseService implements Observer {
    /**
     * Minimum gap in milliseconds between two accepted login() calls, measured with
     * System.currentTimeMillis().
     */
    private static final int FAST_CLICK_DELAY_TIME = 1000;
    /**
     * 海外服务渠道SDK 实例map，key 是对应的 英文首字母大写
     */
    private Map<String, ChannelSdkBase> mChannelMap;
    /**
     * 自动登陆渠道,调用{@link ChannelService#setChannel(String)} 设置
     */
    private ChannelSdkBase mChannelSdkBase = null;
    /**
     * Built at most once in update(), and only when a fast-login channel loads. It is otherwise
     * null, so register, findPwd, fastRegister, pritatixLogin and connect then do nothing.
     */
    private IPritatixLite mPritatixServiceLite;
    /**
     * Holds the trimmed, non-empty names in the given order. update() loads them in this order, so
     * the last one that loads becomes the default channel.
     */
    private List<String> mChannels;
    /**
     * The same instance is handed to every channel and to the lite service.
     */
    private CallBackService mCallBackService;
    /**
     * True only after an onResume() reached a current channel. While it is false, update() calls
     * onResume on each new channel itself.
     */
    private boolean isOnResume = false;
    /**
     * Set by login() when it is called before init finishes. update() clears it and replays the
     * login once.
     */
    private boolean isStartLogin = false;
    /**
     * Created on the first activate() with that call's callback and reused afterwards. Later
     * callbacks are therefore never handed to the dialog.
     */
    private ActivateDialog activateDialog;
    /**
     * Zero lets the first login through. It is updated only when a login is accepted.
     */
    private long lastLoginClickTime = 0; //上一次点击登录按钮的时间毫秒值

    /**
     * Instantiates a new Channel service.
     *
     * @param channels         the channels
     * @param connectService   the connect service
     * @param callBackService  the callback service
     */
    public ChannelService(String[] channels, Observable connectService,
                          CallBackService callBackService) {
        super();
        // A null array leaves the list empty. For example {" facebook ", "", "google"} becomes
        // ["facebook", "google"].
        mChannels = new ArrayList<String>();
        if (channels != null) {
            for (String channel : channels) {
                channel = channel.trim();
                if (TextUtils.isEmpty(channel)) {
                    continue;
                }
                mChannels.add(channel);
            }
        }
        // inject
        connectService.addObserver(this);
        this.mCallBackService = callBackService;
        // Stays empty until update() runs, so lookups made before then return null.
        mChannelMap = new HashMap<String, ChannelSdkBase>();
    }

    @Override
    public void initSDK(Activity activity, IPritaTixCallback callback, Callable<Boolean> initCallback) {
        // Only delegates to the base class. The channels are created later, in update().
        super.initSDK(activity, callback, initCallback);
    }

    // 创建SDK类，并传递Activity
    private ChannelSdkBase createChannelInstance(String className) {
        String packageName = "com.pritatix.sdk.channel.";
        // The lower-case form becomes the package segment, and className is used unchanged as the
        // class-name prefix.
        String channelName = className.toLowerCase();
        // Example: "Facebook" loads com.pritatix.sdk.channel.facebook.FacebookSdkUser. That class
        // must have a public (Activity, String) constructor, and it receives the capitalised name.
        String delegateName = packageName + channelName + "." + className + "SdkUser";
        try {
            Class delegate = Class.forName(delegateName);
            Class[] parameterTypes = {Activity.class, String.class};
            Object[] parameterValues = {mActivity, className};
            Constructor cons = delegate.getConstructor(parameterTypes);
            return (ChannelSdkBase) cons.newInstance(parameterValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Called by the connect service's notification; the data argument is not read.
     */
    @Override
    public void update(Observable observable, Object data) {
        try {
            for (String channelName : mChannels) {
                // Normalises the name to its map-key form, e.g. "FACEBOOK" or "facebook" to
                // "Facebook". Names are never empty here because the constructor drops empty ones.
                channelName = channelName.substring(0, 1).toUpperCase() + channelName.substring(1).toLowerCase();
                ChannelSdkBase channelSdkBase = createChannelInstance(channelName);
                if (channelSdkBase != null) {
                    channelSdkBase.setCallBackService(mCallBackService);
                    // Both callbacks are attached before init(), so the channel can report through
                    // them while it initialises.
                    channelSdkBase.setPritaTixCallback(mIPritaTixCallback);
                    // 放入map中
                    mChannelMap.put(channelName, channelSdkBase);
                    // 默认登陆接口走最后创建的SDK
                    mChannelSdkBase = channelSdkBase;
                    // 初始化SDK
                    channelSdkBase.init(mCallback);
                    // 设置默认onResume
                    if (!isOnResume) {
                        // Covers an onResume() that arrived before any channel existed, because
                        // the host's resume would otherwise never reach this channel.
                        mChannelSdkBase.onResume();
                    }
                    // fastLogin 渠道需要创建 IPritatixLite 服务
                    if (mChannelSdkBase.isFastLogin() && mPritatixServiceLite == null) {
                        // Loads the lite service class named in ResId through its no-argument
                        // constructor. If that throws, the catch below reports false and any
                        // channels after this one are not loaded.
                        Class delegate = Class.forName(ResId.clazz.pritatix_service_lite);
                        mPritatixServiceLite = (IPritatixLite) delegate.newInstance();
                        mPritatixServiceLite.init(mActivity, mIPritaTixCallback, mCallBackService);
                    }
                }
            }
            // Success is reported even when no channel loaded, in which case the map is empty.
            if (mCallback != null) {
                mCallback.call(true); // 回调
            }
            // The per-channel init callbacks fire after the overall callback, in HashMap order
            // rather than configured order.
            if (mChannelMap != null && mChannelMap.size() > 0) { // 遍历所有的sdk，如果有回调方法，就触发
                Set<Entry<String, ChannelSdkBase>> entrySet = mChannelMap.entrySet();
                for (Entry<String, ChannelSdkBase> entry : entrySet) {
                    ChannelSdkBase channelSdkBase = entry.getValue();
                    if (channelSdkBase != null) {
                        channelSdkBase.initSuccessCallback();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "海外渠道初始化异常");
            // A failure anywhere in the loop reports false. The map keeps the channels loaded
            // before the failure.
            if (mCallback != null) {
                mCallback.call(false);// 回调
            }
        }
        // This runs on success and on failure, so the lite service gets whatever channels reached
        // the map.
        if (mPritatixServiceLite != null) {
            mPritatixServiceLite.setChannelMap(mChannelMap);
        }
        // Set even after a failure, so later logins run at once instead of being deferred.
        isServiceInit = true;
        //==打点
        ShushuLogHelper.getInstance().initStartReport(mActivity, null);
        ShushuLogHelper.getInstance().initReport(mActivity, null);
        // Replays, once, a login that came in before init finished; see login().
        if (isStartLogin) {
            isStartLogin = false;
            login(mIPritaTixCallback);
        }
    }

    @Override
    public void login(IPritaTixCallback callback) {
        BaseUtil.logDebugMsg(ConstantUtil.TAG, "游戏调用登录接口 login");
        //==打点
        ShushuLogHelper.getInstance().doSdkLoginReport(mActivity, new Callable() {
            @Override
            public void call(Object data) {
            }
        });
        long currentClickTime = System.currentTimeMillis();
        // Example: a call at 5000 ms is accepted; one at 5600 is dropped (600 < 1000); one at 6000
        // is accepted because 1000 is not below the limit.
        if ((currentClickTime - lastLoginClickTime) < FAST_CLICK_DELAY_TIME) {
            //两次点击间隔小于1秒
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "游戏调用登录接口 login 一秒内重复点击");
            return;
        }
        lastLoginClickTime = currentClickTime;
        // A non-null callback replaces the shared one used for later replies. Null keeps the
        // previous callback, but doSdkLogin still receives the null.
        if (callback != null) {
            if (mIPritaTixCallback != callback) { // 不是同一个对象报出来
                Log.d(ConstantUtil.TAG, "login callback 与 init中传入的不是同一个");
            }
            mIPritaTixCallback = callback; // 用登录的回调作为统一回调
        }
        if (mChannelSdkBase != null) {
            // Fast-login channels hand login to the lite service. If that service is missing,
            // nothing happens.
            if (mChannelSdkBase.isFastLogin()) {
                if (mPritatixServiceLite != null) {
                    mPritatixServiceLite.login();
                }
            } else {
                mChannelSdkBase.doSdkLogin(callback);
            }
        } else {
            // No channel yet: before init the request is only flagged, so update() can replay it
            // once; it does not count as accepted, so the 1000 ms check lets the replay through.
            // After init with no loaded channel, nothing happens.
            if (!isServiceInit) {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "未初始化完成，调用了登录");
                isStartLogin = true;
                lastLoginClickTime = 0;
            }
        }
    }

    @Override
    public void dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        // Only the current channel receives touch events; the other loaded channels do not.
        if (mChannelSdkBase != null) {
            mChannelSdkBase.dispatchTouchEvent(ev);
        }
    }

    @Override
    public boolean logout(IPritaTixCallback callback) {
        BaseUtil.logDebugMsg(ConstantUtil.TAG, "channelService logout");
        // Fast-login channels are logged out through the lite service. The method returns true
        // whether or not anything handled the call.
        if (mChannelSdkBase != null) {
            if (mChannelSdkBase.isFastLogin()) {
                if (mPritatixServiceLite != null) {
                    mPritatixServiceLite.logout();
                }
            } else {
                mChannelSdkBase.doSdkLogout(callback);
            }
        }
        return true;
    }

    @Override
    public boolean quit(IPritaTixCallback callback) {
        // 退出游戏
        if (mChannelSdkBase != null) {
            // Returns true even when there is no channel to quit.
            mChannelSdkBase.doSdkQuit(callback);
        }
        return true;
    }

    @Override
    public void accountCenter(IPritaTixCallback callback) {
        // 进入个人中心
        if (mPritatixServiceLite != null) {
            mPritatixServiceLite.accountCenter();
        }
        // The shared callback is left unchanged when no channel is loaded.
        if (mChannelSdkBase == null) {
            return;
        }
        if (callback != null) {
            mIPritaTixCallback = callback;
        }
        mChannelSdkBase.doSdkAccountCenter();
    }

    @Override
    public void pay(final String params, IPritaTixCallback callback) {
        BaseUtil.logDebugMsg(ConstantUtil.TAG, "channelService pay");
        // 支付
        if (callback != null) {
            mIPritaTixCallback = callback;
        }
        if (mChannelSdkBase != null) {
            // A channel can name another map key to take over payment. The swap stays in place, so
            // later login, report and lifecycle calls also go to that channel. An empty proxy, or
            // one that is not a loaded channel, keeps the current channel.
            String channelSdkName = mChannelSdkBase.getPayProxy();
            if (!TextUtils.isEmpty(channelSdkName) && mChannelMap.get(channelSdkName) != null) {
                mChannelSdkBase = mChannelMap.get(channelSdkName);
            }
            // doSdkPay receives the caller's callback as given, even when it is null.
            mChannelSdkBase.doSdkPay(params, callback);
        }
    }

    @Override
    public void wxLogin(IPritaTixCallback callback) {

        if (mChannelSdkBase != null) {
            // Shows a wait dialog whose cancel listener does nothing, then hands off to the
            // channel. This method never dismisses the dialog.
            ProgressUtil.show(mActivity,
                    ResUtil.getString(mActivity, ResId.string.lt_hint_text),
                    ResUtil.getString(mActivity,
                            ResId.string.lt_wait_login_msg),
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
            mChannelSdkBase.doSdkWxLogin(callback);
        }
    }

    @Override
    public void qqLogin(IPritaTixCallback callback) {
        if (mChannelSdkBase != null) {
            // Same pattern as wxLogin, but for the channel's QQ login.
            ProgressUtil.show(mActivity,
                    ResUtil.getString(mActivity, ResId.string.lt_hint_text),
                    ResUtil.getString(mActivity,
                            ResId.string.lt_wait_login_msg),
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
            mChannelSdkBase.doSdkQqLogin(callback);
        }
    }

    @Override
    public void switchAccount(String channelName, IPritaTixCallback callback) {
        // The channel name is ignored; the switch always goes to the current channel.
        switchAccount(callback);
    }

    @Override
    public void switchAccount(IPritaTixCallback callback) {
        // 切换账号
        if (mChannelSdkBase == null) {
            return;
        }
        if (callback != null) {
            mIPritaTixCallback = callback;
        }
        mChannelSdkBase.doSdkSwitchAccount(callback);
    }

    @Override
    public void fastRegister(IPritaTixCallback callback) {
        // The callback is stored even when there is no lite service to act on it.
        if (callback != null) { // 设置回调
            mIPritaTixCallback = callback;
        }
        if (mPritatixServiceLite != null) {
            mPritatixServiceLite.fastLogin();
        }
    }

    @Override
    public void bindAccount(IPritaTixCallback callback) {
        // 绑定账号
        if (callback != null) {
            mIPritaTixCallback = callback;
        }
        // Binding needs both the current channel and the lite service. The shared callback is
        // updated either way.
        if (mChannelSdkBase != null && mPritatixServiceLite != null) {
            mChannelSdkBase.doSdkBindAccount(callback);
        }
    }

    @Override
    public void unbindAccount(IPritaTixCallback callback) {

    }

    @Override
    public void helper(String plugName, String uid, String callName, IPritaTixCallback callback) {
        // All four parameters are unused. The first supported plugin name wins, and with neither
        // plugin present a localised toast is shown instead.
        if (PlugManager.getInstance().isPlugSupport("Aihelp")) {
            PlugManager.getInstance().getToolPlug("Aihelp", mActivity).start(mActivity, null, null);
        } else if (PlugManager.getInstance().isPlugSupport("Sobot")) {
            PlugManager.getInstance().getToolPlug("Sobot", mActivity).start(mActivity, null, null);
        } else {
            String text = ResUtil.getLocalString("lt_android_no_helper_util_tips");
            // Falls back to fixed English text when the localised string is missing or blank.
            if (PreCheck.isAnyBlank(text)) {
                text = "Customer service tool not integrated";
            }
            Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showSwitchAccountPage() {
        super.showSwitchAccountPage();

        // The base class handles the page first, then the lite service gets the same request.
        if (mPritatixServiceLite != null) {
            mPritatixServiceLite.showSwitchAccountPage();
        }
    }

    @Override
    public void showBindAccountPage() {
        super.showBindAccountPage();

        if (mPritatixServiceLite != null) {
            mPritatixServiceLite.showBindAccountPage();
        }
    }

    @Override
    public void levelUpReport(String data, IPritaTixCallback callback) {
        // Forwarded only to the current channel, with the raw data string. The callback parameter
        // is unused, and the log entry is written after forwarding.
        if (mChannelSdkBase != null) {
            mChannelSdkBase.levelUpReport(data);
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "levelUpReport params=" + data);
        }
    }

    @Override
    public void createRoleReport(String data, IPritaTixCallback callback) {
        // Follows the same rule as levelUpReport: current channel only, callback unused.
        if (mChannelSdkBase != null) {
            mChannelSdkBase.createRoleReport(data);
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "createRoleReport params=" + data);
        }
    }

    @Override
    public void loginReport(String data, IPritaTixCallback callback) {
        // Follows the same rule as levelUpReport: current channel only, callback unused.
        if (mChannelSdkBase != null) {
            mChannelSdkBase.loginReport(data);
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "loginReport params=" + data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records whether a channel actually received the resume, which update() reads for
        // channels loaded later.
        if (mChannelSdkBase != null) {
            mChannelSdkBase.onResume();
            isOnResume = true;
        } else {
            isOnResume = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop and the lifecycle forwards below run the base class first, then reach only the
        // current channel.
        if (mChannelSdkBase != null) {
            mChannelSdkBase.onStop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mChannelSdkBase != null) {
            mChannelSdkBase.onPause();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mChannelSdkBase != null) {
            mChannelSdkBase.onStart();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (mChannelSdkBase != null) {
            mChannelSdkBase.onRestart();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mChannelSdkBase != null) {
            mChannelSdkBase.onDestroy();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mChannelSdkBase != null) {
            mChannelSdkBase.onNewIntent(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mChannelSdkBase != null) {
            // Unlike the other lifecycle forwards, the result also goes to the lite service, since
            // its own screens may have started activities.
            mChannelSdkBase.onActivityResult(requestCode, resultCode, data);
        }

        if (mPritatixServiceLite != null) {
            mPritatixServiceLite.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mChannelSdkBase != null) {
            mChannelSdkBase.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public String getCurrentLanguage() {
        // Each language method re-attaches the global listener first, so the util reports to
        // whatever mGlobalCallback holds at that moment.
        LocalLanguageUtil.getInstance().setGlobalListener(mGlobalCallback);
        return LocalLanguageUtil.getInstance().getCurrentLanguage();
    }

    @Override
    public String getSystemLanguage() {
        LocalLanguageUtil.getInstance().setGlobalListener(mGlobalCallback);
        return LocalLanguageUtil.getInstance().getSystemLanguage();
    }

    @Override
    public void switchLanguage(String languageCode, Callable<String> callback) {
        LocalLanguageUtil.getInstance().setGlobalListener(mGlobalCallback);
        LocalLanguageUtil.getInstance().switchLanguage(mActivity, languageCode, callback);
    }

    @Override
    public void getLanguageTypes(Callable<String> callback) {
        LocalLanguageUtil.getInstance().setGlobalListener(mGlobalCallback);
        LocalLanguageUtil.getInstance().getLanguageCodeList(callback);
    }

    @Override
    public void getPayOrderStatus(String outOrderNo, Callable<String> callback) {
        // The lite service answers when present; otherwise the base class handles the query.
        if (mPritatixServiceLite != null) {
            mPritatixServiceLite.getPayOrderStatus(outOrderNo, callback);
        } else {
            super.getPayOrderStatus(outOrderNo, callback);
        }
    }

    @Override
    public void getChannelExtInfo(String channelName, String key, Callable<String> callback) {
        // channelName must be non-null and non-empty for the substring calls. An unknown channel
        // means the callback is never called.
        channelName = channelName.substring(0, 1).toUpperCase() + channelName.substring(1).toLowerCase();
        if (mChannelMap.get(channelName) != null) {
            mChannelMap.get(channelName).getChannelExtInfo(key, callback);
        }
    }

    @Override
    public void register(final IPritaTixCallback callback) {
        if (mPritatixServiceLite != null) {
            // The callback is unused; the named screen opens only through the lite service.
            mPritatixServiceLite.openSdkActivity("register");
        }
    }

    @Override
    public void findPwd(IPritaTixCallback callback) {
        if (mPritatixServiceLite != null) {
            // The callback is unused; the named screen opens only through the lite service.
            mPritatixServiceLite.openSdkActivity("findPwd");
        }
    }

    @Override
    public void pritatixLogin(final IPritaTixCallback callback) {
        if (callback != null) {
            // The callback is stored even when there is no lite service to start the login.
            mIPritaTixCallback = callback;
        }
        if (mPritatixServiceLite != null) {
            mPritatixServiceLite.pritatixLogin();
        }
    }

    @Override
    public void loginNotify(String loginResult) {
        if (mChannelSdkBase == null) {
            return;
        }
        // Parses the JSON result. Bad JSON, and empty input (for which Gson returns null), both
        // take the parse-failure branch below.
        UserBean userBean = null;
        try {
            userBean = new Gson().fromJson(loginResult, UserBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (userBean == null) {
            mChannelSdkBase.loginFailNotify(BaseConstantUtil.STATUS_LOGIN_DATA_PARSE_EXCEPTION, ResUtil.getString(mActivity, ResId.string.lt_data_format_msg), loginResult);
            return;
        }
        // Only the exact success status counts as success. Any other status is passed on as a
        // failure together with the raw string.
        if (BaseConstantUtil.STATUS_SUCCESS.equals(userBean.getStatus())) {
            Bundle bundle = new Bundle();
            bundle.putString("token", userBean.getToken());
            bundle.putString("status", userBean.getStatus());
            bundle.putString("userId", userBean.getUserId());
            mChannelSdkBase.loginSuccessNotify(bundle);
        } else {
            mChannelSdkBase.loginFailNotify(userBean.getStatus(), "登录失败", loginResult);
        }
    }

    @Override
    public void activate(IPritaTixCallback callback) {
        if (mChannelSdkBase == null) {
            return;
        }
        // The channel's user may be null and is handed to the dialog unchanged.
        UserBean userBean = mChannelSdkBase.getLoginUser();
        if (activateDialog == null) {
            activateDialog = new ActivateDialog(mActivity, callback);
        }
        activateDialog.setUserBean(userBean);
        activateDialog.showActivatePage();
    }

    @Override
    public void connect(String channelName, Callable<Integer> callback) {
        if (mPritatixServiceLite == null) {
            return;
        }
        channelName = channelName.substring(0, 1).toUpperCase() + channelName.substring(1).toLowerCase();
        // The current channel is replaced by the lookup result even when it is null. After an
        // unknown name, calls that need a current channel do nothing until one is set again.
        mChannelSdkBase = mChannelMap.get(channelName);
        if (mChannelSdkBase == null) {
            Toast.makeText(mActivity, ResUtil.getString(mActivity, ResId.string.lt_login_fail_msg), Toast.LENGTH_SHORT).show();
            return;
        }
        mPritatixServiceLite.setConnectCallback(callback);
        UserBean currentUser = mPritatixServiceLite.getLoginUser();
        // With no logged-in user the flow goes straight to switchAccount.
        if (currentUser == null) {
            switchAccount(mIPritaTixCallback);
        } else {
            // If the user's comma-separated bind list holds this channel's type, the account is
            // already linked and the flow switches to it. Otherwise it binds. Example: bind "2,5"
            // and type 5 lead to switchAccount; bind "12" and type 1 lead to bindAccount.
            if (!TextUtils.isEmpty(currentUser.getBind()) && Arrays.asList(currentUser.getBind().split(",")).contains(String.valueOf(mChannelSdkBase.getChannelType()))) {
                switchAccount(mIPritaTixCallback);
            } else {
                bindAccount(mIPritaTixCallback);
            }
        }
    }

    @Override
    public void disconnect(String channelName, Callable<Integer> callback) {
        // A null callback works here only when no channel matches, because a match calls it.
        channelName = channelName.substring(0, 1).toUpperCase() + channelName.substring(1).toLowerCase();
        ChannelSdkBase channelSdkBase = mChannelMap.get(channelName);
        // The current channel is replaced even when the name is unknown, in which case it becomes
        // null.
        mChannelSdkBase = channelSdkBase;
        if (channelSdkBase != null) {
            // Logs out with no callback, then reports 0 to the caller without waiting for the
            // logout to finish.
            mChannelSdkBase.doSdkLogout(null);
            callback.call(0);
        }
    }

    @Override
    public void setGlobalNotificationListener(Callable<Object> globalCallback) {
        // Works only after update() has put at least one channel in the map. Before that the
        // listener is only logged about, not stored, not even in the base class.
        if (mChannelMap != null && mChannelMap.size() >= 1) {
            super.setGlobalNotificationListener(globalCallback);
            try {
                Iterator<Map.Entry<String, ChannelSdkBase>> iterator = mChannelMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, ChannelSdkBase> next = iterator.next();
                    ChannelSdkBase value = next.getValue();
                    if (value != null) {
                        // Each channel gets mGlobalCallback, the value the base class just stored,
                        // not the raw argument.
                        value.setGlobalNotificationListener(mGlobalCallback);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "=============setGlobalNotificationListener 调用时机过早，请在初始化完成后再调用该方法=============");
        }
    }

    public ChannelSdkBase getChannel(String channelName) {
        // The name is not normalised, so it must already be in map-key form, e.g. "Facebook".
        return mChannelMap.get(channelName);
    }

    public void resetChannelContext(ChannelSdkBase channelSdkBase) {
        // Hands the current activity to the given channel, which must be non-null.
        channelSdkBase.changeContext(mActivity);
    }

    @Override
    public void setChannel(String channelName) {
        // An unknown name sets the current channel to null instead of keeping the old one.
        channelName = channelName.substring(0, 1).toUpperCase() + channelName.substring(1).toLowerCase();
        mChannelSdkBase = mChannelMap.get(channelName);
    }
}
