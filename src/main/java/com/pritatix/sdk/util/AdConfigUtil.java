/*
 * Fetches an ad configuration over HTTP, falls back to the last cached response when the request
 * returns a blank body, and hands the parsed data map to a callback; it also builds and sends ad
 * event reports. getConfigInfo builds a signed query and issues an async GET. Its callback picks
 * either the body or the cached copy and passes it to afterOperate, which validates the envelope,
 * notifies the caller and re-caches the raw JSON. makeAdReportLog and doAdReportLog are meant to
 * run in that order: the first builds a report map, the second sends it.
 */
package com.pritatix.sdk.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.pritatix.sdk.SdkConstant;
import com.pritatix.sdk.bean.NewBaseBean2;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.constant.AdStatusEnum;

import java.util.Map;

public class AdConfigUtil {

    /**
     * Preference key for the raw JSON of the last accepted config response; afterOperate writes it
     * only after validation passes, and getConfigInfo reads it when the network gives nothing.
     */
    private static final String CONFIG_INFO = "config_info";

    public interface AdconfigCallback {
        void success(Map<String, Object> map);
        void fail();
    }

    private AdConfigUtil() {

    }

    /**
     * Lazy holder: the instance is created when getInstance first touches this class, and class
     * initialization makes that creation happen once across threads.
     */
    private static class AdConfigUtilHolder {
        private static final AdConfigUtil instance = new AdConfigUtil();
    }

    public static AdConfigUtil getInstance() {
        return AdConfigUtilHolder.instance;
    }

    /**
     * Every rejection is raised as an exception so the single catch calls fail() once: a null
     * envelope, a status other than exactly "success", or null data. Example:
     * {"status":"success","data":{"k":1}} reaches success(data) and is cached, while
     * {"status":"error","message":"x"} goes to fail().
     */
    private void afterOperate(Context context, String result, AdconfigCallback callable) {
        try {
            NewBaseBean2<Map> baseBean = JsonUtil.getInstance().fromJson(result, new TypeToken<NewBaseBean2<Map>>(){}.getType());
            if (baseBean == null) {
                throw new Exception("");
            }
            if(!"success".equals(baseBean.getStatus())) {
                throw new Exception("" + baseBean.getMessage());
            }
            Map data = baseBean.getData();
            if (data == null) {
                throw new Exception("");
            }
            if (callable != null) {
                callable.success(data);
            }
            // Caching runs after the callback, so if success() throws, the result is not cached
            // and fail() is called as well.
            SharedPreferencesUtil.put(context, CONFIG_INFO, result);
        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logDebugMsg(AdConfigUtil.class.getName(), "");

            if (callable != null) {
                callable.fail();
            }
        }
    }

    /**
     * Overwrites the "status" entry of the caller's own map with the report code for the given
     * status (CLICK becomes "7", SDKREWARD "10"), serializes the whole map to JSON and lets
     * ExceptionReportUtil build the report map from it. Returns null for a null or empty map, or
     * when anything throws.
     */
    public Map<String, Object> makeAdReportLog(Context context, Integer status, Map<String, Object> logMap) {
        try {
            if (logMap != null && logMap.size() > 0) {
                AdStatusEnum statusEnum = AdStatusEnum.getByStatus(status);
                switch (statusEnum) {
                    case START:
                        logMap.put("status", "1");
                        break;
                    case LOAD:
                        logMap.put("status", "8");
                        break;
                    case LOADSUCCESS:
                        logMap.put("status", "9");
                        break;
                    case SHOW:
                        logMap.put("status", "2");
                        break;
                    case CLICK:
                        logMap.put("status", "7");
                        break;
                    case CLOSE:
                        logMap.put("status", "5");
                        break;
                    case ERROR:
                        logMap.put("status", "6");
                        break;
                    case COMPLETE:
                        logMap.put("status", "3");
                        break;
                    case SDKREWARD:
                        logMap.put("status", "10");
                        break;
                    case GAMEREWARD:
                        logMap.put("status", "4");
                        break;
                    // Statuses with no case keep whatever "status" value the map already had.
                    default:
                        break;
                }
                String jsonString = new Gson().toJson(logMap);
                return ExceptionReportUtil.makeEventReportAdLog(context, jsonString);
            } else {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "广告变现日志上报--参数不能为空！！！");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends a map built by makeAdReportLog; a null or empty map is only logged.
     */
    public void doAdReportLog(Map<String, Object> reportMap) {
        if (reportMap != null && reportMap.size() > 0) {
            ExceptionReportUtil.doReportAdLog(reportMap);
        } else {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "广告变现日志上报--参数不能为空！！！");
        }
    }

    public void getConfigInfo(final Context context, final AdconfigCallback callable) {
        if (callable == null) {
            BaseUtil.logErrorMsg(AdConfigUtil.class.getName(), "callable is null");
            return;
        }
        String gameCode = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);
        String channel = PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE);
        String media = PropertiesUtil.getPropertiesValue("media");
        String packageName = context.getPackageName();
        StringBuilder sb = new StringBuilder();
        sb.append("gameCode=");
        sb.append(gameCode);
        sb.append("&");
        sb.append("channel=");
        sb.append(channel);
        sb.append("&");
        sb.append("sign=");
        // The sign is the MD5 of gameCode, channel and a constant joined with no separator; none
        // of the appended values are URL-encoded.
        sb.append(MD5Util.getMD5(gameCode + channel + SdkConstant.G_2));
        sb.append("&");
        sb.append("m=");
        sb.append(media);
        sb.append("&");
        sb.append("packageName=");
        sb.append(packageName);
        String url = AesUtil.decrypt("");
        String params = sb.toString();
        HttpUtils.asyncGet(url, params, new Callable<String>() {
            @Override
            public void call(String s) {
                String result;
                // 请求无结果时使用本地缓存的配置
                if (PreCheck.isAnyBlank(s)) {
                    result = (String) SharedPreferencesUtil.get(context, CONFIG_INFO, "");
                } else {
                    result = s;
                }
                afterOperate(context, result, callable);
            }
        });
    }
}
