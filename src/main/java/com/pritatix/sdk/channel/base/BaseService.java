/*
 * Base implementation of IChannelService that keeps the activity, the game's result and init
 * callbacks, and a global listener, and supplies the services that do not depend on a channel.
 * Plug-in work goes through the PlugManager singleton: share and start look up a plug by name,
 * while eventReport and the lifecycle hooks are forwarded unchanged. Device info and order status
 * are built from PropertiesUtil values and SdkConfigManager URLs. initSDK must run before calls
 * that use mActivity, such as getDeviceInfo, share and start, and destroy drops those references
 * again.
 */
package com.pritatix.sdk.channel.base;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.plug.PlugManager;
import com.pritatix.sdk.plug.base.SocialPlug;
import com.pritatix.sdk.plug.base.ToolPlug;
import com.pritatix.sdk.util.BaseConstantUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PropertiesUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务基类：保存Activity、回调和初始化状态，实现通用的服务方法
 */
public abstract class BaseService implements IChannelService {

    protected Activity mActivity;
    /**
     * 游戏的结果回调
     */
    protected IPritaTixCallback mIPritaTixCallback;
    /**
     * 游戏的初始化回调
     */
    protected Callable<Boolean> mCallback;
    /**
     * Nothing in this class sets this to true, so isInit returns false until a subclass changes
     * it.
     */
    protected boolean isServiceInit = false;
    /**
     * 游戏的全局通知监听
     */
    protected Callable<Object> mGlobalCallback;

    public BaseService() {
    }

    @Override
    public void initSDK(Activity activity, IPritaTixCallback callback, Callable<Boolean> initCallback) {
        this.mActivity = activity;
        this.mIPritaTixCallback = callback;
        this.mCallback = initCallback;
    }

    @Override
    public boolean isInit() {
        return isServiceInit;
    }

    @Override
    public void destroy() {
        mActivity = null;
        mIPritaTixCallback = null;
        mCallback = null;
    }

    @Override
    public void setGlobalNotificationListener(Callable<Object> globalCallback) {
        this.mGlobalCallback = globalCallback;
    }

    @Override
    public String getDeviceInfo() {
        Map<String, Object> info = new HashMap<>();
        try {
            info.put("deviceId", PhoneUtil.getAndroidId(mActivity));
            info.put("gaid", SdkConfigManager.getInstanse().getGaid());
            info.put("model", PhoneUtil.getDeviceMODEL());
            info.put("brand", PhoneUtil.getDeviceBrand());
            info.put("osVersion", PhoneUtil.getOsVersion());
            info.put("language", PhoneUtil.getLanguage(mActivity));
            info.put("game", PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME));
            info.put("channelNo", PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE));
            info.put("sdkVersion", PropertiesUtil.getPropertiesValue("sdkVersionName"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return JsonUtil.getInstance().toJson(info);
    }

    @Override
    public String getPropertiesValue(String key) {
        return PropertiesUtil.getPropertiesValue(key);
    }

    @Override
    public void eventReport(String plugName, String eventKey, String eventValue) {
        PlugManager.getInstance().eventReport(plugName, eventKey, eventValue);
    }

    @Override
    public void share(String plugName, String params, Callable<String> callback) {
        // When no social plug is registered under plugName, the error is only logged and callback
        // is never invoked, so callers should not wait on it in that case.
        SocialPlug socialPlug = PlugManager.getInstance().getSocialPlug(plugName, mActivity);
        if (socialPlug == null) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "未找到分享插件：" + plugName);
            return;
        }
        socialPlug.share(params, callback);
    }

    @Override
    public void start(String plugName, String params, Callable<Object> callback) {
        // Uses the same lookup rule as share, then hands the plug the activity together with the
        // callback and the raw params string.
        ToolPlug toolPlug = PlugManager.getInstance().getToolPlug(plugName, mActivity);
        if (toolPlug == null) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "未找到工具插件：" + plugName);
            return;
        }
        toolPlug.start(mActivity, callback, params);
    }

    @Override
    public void showBindAccountPage() {
    }

    @Override
    public void showSwitchAccountPage() {
    }

    @Override
    public void getPayOrderStatus(String outOrderNo, Callable<String> callback) {
        // 没有账号服务时直接向支付服务器查询订单状态
        Map<String, Object> params = new HashMap<>();
        params.put("gameOrder", outOrderNo);
        params.put("game", PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME));
        params.put("channelNo", PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE));
        HttpUtils.asyncPost(SdkConfigManager.getInstanse().getPayUrl() + BaseConstantUtil.get_pay_result, params, callback);
    }

    @Override
    public void dispatchTouchEvent(MotionEvent ev) {
    }

    @Override
    public void onResume() {
        PlugManager.getInstance().onResume();
    }

    @Override
    public void onStop() {
        PlugManager.getInstance().onStop();
    }

    @Override
    public void onPause() {
        PlugManager.getInstance().onPause();
    }

    @Override
    public void onStart() {
        PlugManager.getInstance().onStart();
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onDestroy() {
        PlugManager.getInstance().onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        PlugManager.getInstance().onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PlugManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PlugManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
