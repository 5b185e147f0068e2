/*
 * Builds and sends the activation report. getSDKParams assembles game, channel, device and
 * signature fields plus a JSON "extend" string. doReport posts a params string from a pooled
 * thread and marks the report as settled in shared preferences. A non-"success" status triggers a
 * resend until the static retry counter runs out, and after that the result is recorded anyway.
 * The counter and the executor are static, so all reports in the process share one retry budget.
 */
package com.pritatix.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.SdkConstant;
import com.pritatix.sdk.callback.Callable;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 激活上报
 */
public class LogReportHttpUtils {
    /**
     * Decremented on each failure and never reset. With 3, one failing report is sent four times:
     * failures at 3, 2 and 1 resend, and the failure at 0 records.
     */
    private static int TIMES_PUSH = 3;

    private static ThreadPoolExecutor mExecutor;

    /**
     * logMonitor上报
     *
     * @param context
     * @param url     请求url
     * @param params  请求参数
     * @param game    游戏类型
     */
    public static void doReport(final Context context, final String url, final String params, final String game) {

        if (mExecutor == null) {
            // Created lazily without synchronisation. It has zero core threads and no real thread
            // limit. The SynchronousQueue hands each task straight to an idle or new thread, and
            // idle threads end after 60 seconds.
            mExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                    60L, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>());
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {

                BaseUtil.logDebugMsg(ConstantUtil.TAG, "logMonitor param = " + params);

                HttpUtils.asyncPost(url, "params=" + params, new Callable<String>() {

                    @Override
                    public void call(String result) {
                        // A blank result returns without recording or retrying, so
                        // activate_reported_type is not written for this attempt.
                        if (PreCheck.isAnyBlank(result)) {
                            BaseUtil.logDebugMsg(ConstantUtil.TAG, "logMonitor report result is null ! ");
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(result);
                            // getString throws when "status" is missing. The catch below then
                            // swallows it, with no record and no retry.
                            String status = json.getString("status");
                            // Success writes activate_reported_type = 2 to "activate_report_file".
                            // The final failure writes the same value.
                            if ("success".equals(status)) {
                                BaseUtil.logDebugMsg(ConstantUtil.TAG, "logMonitor report success");
                                //成功结果记录
                                SharedPreferencesUtil.put(context, "activate_report_file", "activate_reported_type", 2);
                            } else {
                                // Post-decrement compares the old value. Starting at 3, the fourth
                                // failure sees 0 < 1 and stops resending.
                                if (TIMES_PUSH-- < 1) {
                                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "logMonitor report fail " + json.optString("message"));
                                    //失败也记录
                                    SharedPreferencesUtil.put(context, "activate_report_file", "activate_reported_type", 2);
                                } else {
                                    // Each resend queues a fresh task on the executor with the
                                    // same url and params.
                                    doReport(context, url, params, game);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * 生成激活上报参数
     */
    public static Map getSDKParams(Context context, String channelName, String gameName, String channel) {

        try {

            Map map = new HashMap();
            String format = "yyyy-MM-dd HH:mm:ss";
            String createDate = DateUtil.getTimeFormat(new Date(), format);
            // The sign is the MD5 of channelName + SdkConstant.G_2 + createDate. The same
            // createDate string is also put into the map below.
            String sign = MD5Util.getMD5(channelName + SdkConstant.G_2 + createDate);

            map.put("gameType", 1);//游戏类型
            map.put("gameCode", gameName);
            map.put("sign", sign);

            map.put("createDate", createDate);
            //游戏渠道
            map.put("channel", channel);

            //Android  系统版本
            map.put("osVer", PhoneUtil.getOsVersion());
            //手机机型名称
            map.put("terminInfo", PhoneUtil.getDeviceMODEL());

            // "wd" takes its IMEI and MAC from dedicated helpers. Other games use getImei, and
            // their MAC source depends on membership in SdkConstant.NEW_MAC_GAMES.
            if ("wd".equals(gameName)) {
                map.put("imei", PhoneUtil.getWdImei(context));
                map.put("mac", PhoneUtil.getLocalMacAddressFromWifiInfo(context));

            } else {

                map.put("imei", PhoneUtil.getImei(context));
                if (Arrays.asList(SdkConstant.NEW_MAC_GAMES).contains(gameName)) {
                    map.put("mac", PhoneUtil.getLogmonitorMac());
                } else {
                    map.put("mac", PhoneUtil.getMac(context));
                }
            }
            map.put("sidfa", gameName);


            /*************	扩展字段 start  ***************/
            Map extend = new HashMap();
            //上报激活扩展字段中增加一个字段，为已集成渠道枚举名称，以逗号隔开；
            StringBuffer plugsTemp = new StringBuffer();
            // Each listed plug that is also in SdkConstant.MONITOR_PLUGS is appended as name_value
            // followed by a full-width comma "，".
            String[] plugs = PropertiesUtil.getPropertiesValues("plugs", ",");
            if (plugs != null) {
                for (String t : plugs) {
                    if (Arrays.asList(SdkConstant.MONITOR_PLUGS).contains(t)) {
                        plugsTemp.append(t + "_" + PropertiesUtil.getPropertiesValue(t) + "，");
                    }
                }

                String plugsStr = plugsTemp.toString();

                if (!TextUtils.isEmpty(plugsStr)) {
                    // Drops the single trailing full-width comma. For example, "a_1，b_2，" becomes
                    // "a_1，b_2".
                    plugsStr = plugsStr.substring(0, plugsStr.length() - 1);
                    extend.put("plug", plugsStr);
                }
            }
            /*************	扩展字段 e n d  ***************/

            extend.put("oaid",SdkConfigManager.getInstanse().getOaid());

            // "extend" is sent as a JSON string. It always has "oaid", and it has "plug" only when
            // at least one plug matched.
            map.put("extend", JsonUtil.getInstance().toJson(extend));

            return map;
        } catch (Exception se) {
            se.printStackTrace();
        }
        // Any exception yields null instead of a partial map.
        return null;
    }

}
