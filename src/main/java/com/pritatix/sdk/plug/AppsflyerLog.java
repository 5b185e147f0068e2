/*
 * Connects the SDK's monitoring plug to the AppsFlyer library. init reads the "appsflyer" plug
 * config, then sets up and starts the library and stores the device's AppsFlyer ID. eventReport
 * forwards game events with fixed game, channel and device values plus the fields of a JSON
 * payload, and getData hands the stored ID to a callback. init must run first, since both other
 * methods use the context and ID it stores; the activity lifecycle hooks it registers for do
 * nothing.
 */
package com.pritatix.sdk.plug;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.plug.base.MonitorPlug;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PropertiesUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AppsflyerLog extends MonitorPlug implements PlugManager.IActivityActionListener {

    /**
     * Set by init and passed to the library and to the Android ID lookup, so it is null until init
     * runs.
     */
    private Context mContext;
    /**
     * Filled only when init gets through the library start without an exception; otherwise getData
     * reports null.
     */
    private String mAppsFlyerId;
    /**
     * Sends one event named by key. When value parses as a JSON object, each of its keys is copied
     * in as a string, and a type of "5" also adds revenue and currency fields; when parsing fails,
     * the raw value is stored under key instead.
     */
    @Override
    public void eventReport(String key, String value) {
        try {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "游戏上报 Appsflyer key：" + key + "，value：" + value);
            Map<String, Object> eventValues = new HashMap<>();
            eventValues.put("gameCode",PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME));
            eventValues.put("channel",PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE));
            eventValues.put("Androidid", PhoneUtil.getAndroidId(mContext));
            if(!TextUtils.isEmpty(value)){
                try {
                    JSONObject jsonObject = new JSONObject(value);
                    if("5".equals(jsonObject.optString("type"))){
                        String price = jsonObject.getString("price");
                        String currency = jsonObject.getString("currency");
                        // Price is read in hundredths: a price of "1999" gives af_revenue 19.99. A
                        // missing price or currency, or a price that is not a number, throws into
                        // the catch below, which keeps whatever was already put.
                        eventValues.put("af_revenue", Double.parseDouble(price) / 100);
                        eventValues.put("af_currency",currency);
                    }
                    // Values are copied through optString, so numbers and nested objects arrive as
                    // strings, and a payload key equal to a fixed key above (or af_revenue)
                    // replaces the earlier value.
                    Iterator<String> iterator = jsonObject.keys();
                    while (iterator.hasNext()){
                        String jsonKey = iterator.next();
                        Object jsonValue = jsonObject.optString(jsonKey);
                        eventValues.put(jsonKey, jsonValue);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "游戏上报 AppsFlyer 解析参数失败；");
                    // The unparsed text is kept, so the event still carries the payload.
                    eventValues.put(key, value);
                }
            }
            // The listener only logs the outcome; nothing is passed back to the caller.
            AppsFlyerLib.getInstance().logEvent(mContext, key, eventValues,
                    new AppsFlyerRequestListener() {
                        @Override
                        public void onSuccess() {
                            BaseUtil.logDebugMsg(ConstantUtil.TAG, "AppsFlyerEvent sent successfully");
                        }

                        @Override
                        public void onError(int i, String s) {
                            BaseUtil.logDebugMsg(ConstantUtil.TAG, "AppsFlyerEvent failed to be sent:\n" +
                                    "Error code: " + i + "\n"
                                    + "Error description: " + s);
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Answers at once with the stored ID, so before a successful init the callback receives null.
     */
    @Override
    public void getData(String openAction, Callable callable) {
        super.getData(openAction, callable);
        if (null != callable){
            callable.call(mAppsFlyerId);
        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public boolean onNewIntent(Intent intent) {
        return false;
    }

    /**
     * The listener is registered before the config check, so it is added even when the plug is not
     * configured.
     */
    @Override
    public void init(Context context) {
        mContext = context;
        PlugManager.getInstance().registerActivityActionListener(this);
        Map<String, Object> appsflyerConfig = SdkConfigManager.getInstanse().getPlugConfig("appsflyer");
        if (appsflyerConfig != null && !appsflyerConfig.isEmpty()) {
            //添加您的 AppsFlyer 开发键。
            String AF_DEV_KEY = String.valueOf(appsflyerConfig.get("authKey"));
            // An empty key stops setup here, so the library is never started and the ID stays
            // null.
            if(AF_DEV_KEY.equals("")){
                BaseUtil.logDebugMsg(ConstantUtil.TAG,"appsflyer key is null !!!");
                return;
            }
            //此命令启用 AppsFlyer 调试日志
            try {
                String debug = String.valueOf(appsflyerConfig.get("isSandbox"));
                if(debug.length() > 0){
                    // Only an isSandbox value of "2" turns on the library's debug logging; any
                    // other value leaves it unchanged.
                    if(debug.equals("2")){
                        AppsFlyerLib.getInstance().setDebugLog(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Conversion and attribution results are only logged as JSON; nothing else in this
                // class reads them.
                AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
                    @Override
                    public void onConversionDataSuccess(Map<String, Object> conversionData) {
                        BaseUtil.logDebugMsg(ConstantUtil.TAG, "conversionData: " + new Gson().toJson(conversionData));
                    }
                    @Override
                    public void onConversionDataFail(String errorMessage) {
                        BaseUtil.logDebugMsg(ConstantUtil.TAG, "error getting conversion data: " + errorMessage);
                    }

                    @Override
                    public void onAppOpenAttribution(Map<String, String> attributionData) {
                        BaseUtil.logDebugMsg(ConstantUtil.TAG, "attributionData: " + new Gson().toJson(attributionData));
                    }

                    @Override
                    public void onAttributionFailure(String errorMessage) {
                        BaseUtil.logDebugMsg(ConstantUtil.TAG, "error onAttributionFailure : " + errorMessage);
                    }
                };
                // The library is initialised with the key and listener before start, and the ID is
                // read after start; an exception at any step skips the steps after it.
                AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionDataListener,context);
                AppsFlyerLib.getInstance().start(mContext);
                mAppsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else {
            Log.e(ConstantUtil.TAG,"appsflyer params 未配置!");
        }
    }


}
