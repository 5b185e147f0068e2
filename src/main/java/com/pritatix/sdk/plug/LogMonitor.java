/*
 * On Activity-stage init, sends the activation report unless the stored flag already reads "2",
 * the log monitor URL is blank or the SDK params cannot be built.
 */
package com.pritatix.sdk.plug;

import android.content.Context;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.plug.base.MonitorPlug;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.LogReportHttpUtils;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;

import java.util.Map;

/**
 * 激活上报（每次安装上报一次）
 */
public class LogMonitor extends MonitorPlug {

    @Override
    public void init(Context context) {
        // The flag defaults to 0 and is read here but not written.
        Object reported = SharedPreferencesUtil.get(context, "activate_report_file", "activate_reported_type", 0);
        // Comparing through String.valueOf lets both a stored Integer 2 and a String "2" skip the
        // report.
        if ("2".equals(String.valueOf(reported))) {
            return;
        }
        String url = SdkConfigManager.getInstanse().getLogmonitorUrl();
        if (PreCheck.isAnyBlank(url)) {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "logMonitor url is null !");
            return;
        }
        String game = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);
        String channelNo = PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE);
        Map params = LogReportHttpUtils.getSDKParams(context, channelNo, game, channelNo);
        if (params == null) {
            return;
        }
        // The params map is serialised to JSON before it is posted.
        LogReportHttpUtils.doReport(context, url, JsonUtil.getInstance().toJson(params), game);
    }
}
