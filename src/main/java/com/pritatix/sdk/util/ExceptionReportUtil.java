/*
 * Builds an ad-event log map from the game's JSON plus game, channel and device fields, then posts
 * it to the log server. makeEventReportAdLog must run first, and doReportAdLog then sends its map.
 */
package com.pritatix.sdk.util;

import android.content.Context;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.callback.Callable;

import java.util.Date;
import java.util.Map;

/**
 * 广告变现事件日志上报
 */
public class ExceptionReportUtil {

    /**
     * 广告日志上报接口（日志服务器 SdkConfig.logUrl 下）
     */
    private static final String AD_LOG_REPORT_API = "/log/adLogReport.do";

    /**
     * 由游戏传入的广告事件 json 生成上报参数，并补充游戏、渠道和设备信息；json 非法时返回 null
     */
    public static Map<String, Object> makeEventReportAdLog(Context context, String json) {
        Map<String, Object> logMap = JsonUtil.fromJson(json);
        if (logMap == null) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "广告变现日志上报--参数格式错误：" + json);
            return null;
        }
        // These puts overwrite any key of the same name that the game's JSON already held.
        logMap.put("game", PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME));
        logMap.put("channelNo", PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE));
        logMap.put("media", PropertiesUtil.getPropertiesValue("media"));
        logMap.put("androidId", PhoneUtil.getAndroidId(context));
        logMap.put("osVersion", PhoneUtil.getOsVersion());
        logMap.put("deviceModel", PhoneUtil.getDeviceMODEL());
        // This pattern gives a 19-character local time in the device's time zone.
        logMap.put("createTime", DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss"));
        return logMap;
    }

    /**
     * 表单 POST 上报广告日志
     */
    public static void doReportAdLog(Map<String, Object> reportMap) {
        // The endpoint path is appended to the configured log URL.
        String url = SdkConfigManager.getInstanse().getLogUrl() + AD_LOG_REPORT_API;
        // The post is asynchronous, and its result is only logged, not returned.
        HttpUtils.asyncPost(url, reportMap, new Callable<String>() {
            @Override
            public void call(String result) {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "广告变现日志上报结果：" + result);
            }
        });
    }
}
