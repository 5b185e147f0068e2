/*
 * Collects analytics events from the game and from the SDK, adds account, device and build fields
 * to them, and posts them to the report endpoints. initShushu reads the "shushu" plugin config,
 * the properties and device values into instance fields, then calls pushGameReport to send events
 * that gameReport saved to a local file while the game endpoint was blank. Single events go
 * through eventReport and the saved list goes through batchReport. Both run on a shared thread
 * pool, build their payload from getPublicParams and getCommonParams, and hand it to doReport,
 * which posts and retries. The SDK-side helpers build a small JSON object and route it through
 * sdkReport, which is gated by sdkReportSwitch.
 */
package com.pritatix.sdk.shushu;

import android.app.Activity;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.DateUtil;
import com.pritatix.sdk.util.FileUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ShushuLogHelper {

    private static final String TAG = "com.pritatix.sdk.shushu";

    /**
     * Set in initShushu. It becomes false only when the config value "sdkReportSwitch" is "2".
     * While it is false, sdkReport sends nothing and answers false to its callback.
     */
    private boolean sdkReportSwitch = true;
    /**
     * Starts true and is set to false in initShushu when the plugin config is missing or the game
     * id or URL is blank. This class never sets it back to true. It gates gameReport,
     * pushGameReport and setGaid, but not sdkReport.
     */
    private boolean isOpenShushu = true;

    // 默认sdk上报地址
    private final static String SDK_REPORT_URL = AesUtil.aesDecrypt("B0tHNcvFapF3UMxISVkTB5D41GcNRjUG82LDkunFLmLeKvJ/Wl66VwkzkRNNsJKn");
    // 默认sdk上报appId
    private final static String SDK_APP_ID = AesUtil.aesDecrypt("RaQsXKPwgfsxFXnNKIHgH6HQxPhT3qhu9XNALer1Q2H9KwD3o%2Bvi2ttVvTTRJGaP");

    /**
     * Holder idiom: the JVM initializes this nested class, and so creates INSTANCE, on the first
     * getInstance call. Class initialization is thread-safe by the language rules.
     */
    private static class ShushuLogHolder {
        private static final ShushuLogHelper INSTANCE = new ShushuLogHelper();
    }

    public static ShushuLogHelper getInstance() {
        return ShushuLogHolder.INSTANCE;
    }

    /**
     * Shared by every eventReport and batchReport call and created on first use. With zero core
     * threads and a SynchronousQueue, each task goes straight to an idle thread or to a new one.
     * Idle threads end after 60 seconds.
     */
    private static ThreadPoolExecutor mExecutor = null;

    /**
     * File holding the game events queued before configuration. Its content is a JSON array whose
     * items are themselves JSON object strings.
     */
    private static final String SAVE_SHUSHU_DATA = "shushu_report.txt";

    private String mGame;
    private String mChannelNo;
    private String mMedia;

    private String mGaid;
    private String mDeviceId;
    /**
     * mDistinctId and mDeviceId stay unset until the first payload is built. They then take mGaid,
     * or else mAndroidId, and keep that value afterwards.
     */
    private String mDistinctId;
    private String mAndroidId;
    private String mMac;
    private String mResolution;

    private String mOsVersion;
    private String mDeviceName;

    private String mSdkVersion;

    // 角色的登录信息
    private UserBean mUserBean = null;

    // sdk上报数数参数
    private String mSdkAppId;
    /**
     * Filled from config in initShushu, with the decrypted defaults above used when the config
     * leaves them blank.
     */
    private String mSdkReportUrl;

    // 游戏上报数数参数
    private String mGameAppId;
    /**
     * Set only from the plugin config. While either value is blank, gameReport queues events to
     * SAVE_SHUSHU_DATA instead of sending them.
     */
    private String mGameReportUrl;

    /**
     * 设置角色信息
     */
    public void setUser(UserBean userBean) {
        // The user is read when a payload is built on a pool thread, not when the event is
        // requested. Events built after this call carry this user's ids.
        mUserBean = userBean;
    }

    /**
     * 清除角色信息
     */
    public void cleanUser() {
        // Afterwards #account_id and pritatix_account are sent as "".
        mUserBean = null;
    }

    /**
     * 上报请求最大次数
     */
    private static final int TIMES_PUSH = 3;

    /**
     * 根据配置自动上报 ,未初始化上报的需要保存到本地
     * 1、游戏上报关闭状态 直接返回
     * 2、根据配置的地址进行上报  result=true 上报成功 result=false 上报失败
     */
    public void gameReport(final Activity activity, final String eventKey, final String eventValue, final Callable callable) {

        // Before initShushu runs this is still true, so early calls reach the queueing branch
        // below.
        if (!isOpenShushu) {
            BaseUtil.logDebugMsg(TAG, "数数上报开启未开启 isOpenShushu=" + isOpenShushu);
            return;
        }

        try {

            // 如果初始化完成，直接上报，未初始化完成，保存到本地
            if (PreCheck.isAnyBlankOrNull(mGameAppId) || PreCheck.isAnyBlankOrNull(mGameReportUrl)) {

                // Queueing branch: load the whole saved list, append one entry, and rewrite the
                // file. Example: a file holding one saved event plus a call with eventKey "b" ends
                // up holding two strings, the second being {"#time":…,"eventKey":"b",…}. The
                // callback is not called on this branch.
                List<String> savedEvents = new ArrayList<>();
                String localData = FileUtil.loadData(SAVE_SHUSHU_DATA);

                if (!PreCheck.isAnyBlankOrNull(localData)) {
                    BaseUtil.logDebugMsg(TAG, "本地已有数据：" + localData);
                    savedEvents = JsonUtil.getInstance().fromJson(localData, List.class);
                }

                // The time is captured when the event is queued, and batchReport later uses this
                // #time in place of the send time.
                String time = DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss");

                Map<String, Object> data = new HashMap<>();
                data.put("#time", time);
                data.put("eventKey", eventKey);

                // eventValue must be a JSON object string. Otherwise the JSONObject constructor
                // throws, the catch below logs, and the event is not saved.
                if (!PreCheck.isAnyBlankOrNull(eventValue)) {
                    final JSONObject eventValueJO = new JSONObject(eventValue);
                    Iterator<String> eventKeysIt = eventValueJO.keys();
                    while (eventKeysIt.hasNext()) {
                        String key = eventKeysIt.next();
                        // Custom keys sit flat beside #time and eventKey, so an eventValue key
                        // with either of those names replaces the stored value.
                        data.put(key, eventValueJO.opt(key));
                    }
                }

                savedEvents.add(JsonUtil.getInstance().toJson(data));

                String result = JsonUtil.getInstance().toJson(savedEvents);
                FileUtil.saveData(result, SAVE_SHUSHU_DATA);

                BaseUtil.logDebugMsg(TAG, "未初始化完成前的上报保存到本地：" + result);

            } else {
                // An empty type makes getPublicParams use "track".
                eventReport(activity, mGameReportUrl, mGameAppId, "", eventKey, eventValue, callable);
            }

        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logDebugMsg(TAG, "数数上报异常");
            return;
        }
    }

    /**
     * 初始化后推送本地的上报(批量)
     */
    public void pushGameReport() {

        if (!isOpenShushu) {
            return;
        }

        try {

            if (PreCheck.isAnyBlankOrNull(mGameAppId, mGameReportUrl)) {
                BaseUtil.logDebugMsg(TAG, "初始化完成后批量上报游戏数据失败：sdk配置中未配置数数插件");
                return;
            }

            String localData = FileUtil.loadData(SAVE_SHUSHU_DATA);
            if (PreCheck.isAnyBlankOrNull(localData)) {
                BaseUtil.logDebugMsg(TAG, "本地不存在待上传的事件");
                return;
            }

            BaseUtil.logDebugMsg(TAG, "本地待上报的批量数据：" + localData);

            // The file is deleted only when the callback receives true. On false, or on an
            // exception in batchReport (which calls no callback), the file stays and is sent again
            // on the next initShushu.
            batchReport(mGameReportUrl, mGameAppId, "", localData, new Callable<Boolean>() {
                @Override
                public void call(Boolean result) {
                    // 上报成功后，需要删除之前上报成功的缓存数据 result为false，则不进行任何操作
                    if (result) {
                        FileUtil.deletePritatixFile(SAVE_SHUSHU_DATA);
                        BaseUtil.logDebugMsg(TAG, "数数上报本地数据成功，删除本地记录");
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logDebugMsg(TAG, "数数上报本地数据异常");
            return;
        }
    }

    /**
     * 初始化数数
     */
    public void initShushu(Activity activity) {
        try {
            /**
             * 日志参数字段
             * 字段名	描述
             * version	SDK版本号
             * game_code	游戏编码
             * pritatix_account	账号
             * channel	渠道编码
             * os_version	操作系统版本
             * device_name	设备型号
             * media	广告系统分配,无的话传空
             * gaid	设备标识，如gaid等，无的话传空
             * androidid	手机安卓号,无的话传空
             * mac	设备mac
             * screen_dpi	分辨率
             */

            Map<String, Object> multiReportData = SdkConfigManager.getInstanse().getPlugConfig("shushu");
            // With no plugin config, game reporting and queueing stop, and the SDK id and URL fall
            // back to the defaults below.
            if (multiReportData == null || multiReportData.isEmpty()) {
                BaseUtil.logDebugMsg(TAG, "游戏shushu配置为空，暂不上报");
                isOpenShushu = false;
            } else {
                mGameReportUrl = String.valueOf(multiReportData.get("gameReportUrl"));
                mGameAppId = String.valueOf(multiReportData.get("gameAppId"));
                if (PreCheck.isAnyBlankOrNull(mGameAppId) || PreCheck.isAnyBlankOrNull(mGameReportUrl)) {
                    BaseUtil.logDebugMsg(TAG, "数数 配置GameAppId或GameReportUrl为空，暂不上报");
                    isOpenShushu = false;
                }
                String reportSwitch = String.valueOf(multiReportData.get("sdkReportSwitch"));
                // Only the exact value "2" turns SDK reporting off. Any other value, including an
                // absent one, leaves it on.
                if (!PreCheck.isAnyBlankOrNull(reportSwitch) && "2".equals(reportSwitch)) {
                    sdkReportSwitch = false;
                } else {
                    sdkReportSwitch = true;
                }
                mSdkAppId = String.valueOf(multiReportData.get("sdkAppId"));
                mSdkReportUrl = String.valueOf(multiReportData.get("sdkReportUrl"));
            }

            // Fallbacks use the constants decrypted when the class was loaded.
            if (PreCheck.isAnyBlankOrNull(mSdkAppId)) {
                mSdkAppId = SDK_APP_ID;
            }
            if (PreCheck.isAnyBlankOrNull(mSdkReportUrl)) {
                mSdkReportUrl = SDK_REPORT_URL;
            }

            // Build and channel values come from PropertiesUtil and feed getCommonParams.
            mGame = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);
            mChannelNo = PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE);
            mMedia = PropertiesUtil.getPropertiesValue("media");
            mSdkVersion = PropertiesUtil.getPropertiesValue("sdkVersionName");

            // 设备分辨率、操作系统等信息
            mOsVersion = PhoneUtil.getOsVersion();
            mDeviceName = PhoneUtil.getDeviceMODEL();

            // 手机硬件信息
            mAndroidId = AesUtil.aesEncrypt(PhoneUtil.getAndroidId(activity));
            // The MAC, like the Android ID above, is stored encrypted, so payloads carry the
            // encrypted form.
            mMac = AesUtil.aesEncrypt(PhoneUtil.getMac(activity));

            mResolution = PhoneUtil.getResolution(activity);

            // pushGameReport runs after every field above is set, because batchReport reads these
            // fields when it builds the batch payload.
            BaseUtil.logDebugMsg(TAG, "初始化数数完成：" + mGame + "|" + mChannelNo + "|" + mMedia + "|" + mSdkVersion + "|" + mOsVersion + "|" + mDeviceName);

            // 推送本地的上报
            pushGameReport();

        } catch (Exception e) {
            // Fields assigned before the exception keep their values, and the queued events are
            // not pushed on this run.
            e.printStackTrace();
            BaseUtil.logDebugMsg(TAG, "初始化数数异常");
            return;
        }
    }

    /**
     * 设置gaid
     */
    public void setGaid(String gaid) {

        // When game reporting is off, the gaid is ignored, so SDK events then fall back to the
        // Android ID.
        if (!isOpenShushu) {
            return;
        }

        BaseUtil.logDebugMsg(TAG, "初始化设置gaid");
        if (!PreCheck.isAnyBlankOrNull(gaid)) {
            // Stored encrypted. If mDistinctId or mDeviceId was already fixed from the Android ID,
            // this later gaid does not change them.
            this.mGaid = AesUtil.aesEncrypt(gaid);
        }
    }

    /**
     * 设置基础的上报的参数
     */
    private Map getPublicParams(String type) {
        // Builds the top-level event fields (#account_id, #time, #type, #distinct_id). Each call
        // returns a new map, so callers can add keys to it freely.
        Map<String, Object> publicParams = new HashMap<>();

        try {

            // #account_id prefers the user's sid, uses userId when the sid is blank, and is ""
            // when no user is set.
            String dateTime = DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss");

            // 登陆用户信息
            publicParams.put("#account_id", mUserBean != null ? (PreCheck.isAnyBlankOrNull(mUserBean.getSid()) ? mUserBean.getUserId() : mUserBean.getSid()) : "");

            // 上报事件时间
            publicParams.put("#time", dateTime);

            // A blank type is sent as "track"; every caller in this class passes "".
            if (PreCheck.isAnyBlankOrNull(type)) {
                publicParams.put("#type", "track");
            } else {
                publicParams.put("#type", type);
            }

            // 设备ID：依次取gaid、androidid
            if (PreCheck.isAnyBlankOrNull(this.mDistinctId)) {
                // Chosen once and then reused. It may still be null when neither gaid nor Android
                // ID was obtained.
                mDistinctId = mGaid;
                if (PreCheck.isAnyBlankOrNull(mDistinctId)) {
                    mDistinctId = this.mAndroidId;
                }
            }
            publicParams.put("#distinct_id", mDistinctId);

        } catch (Exception e) {
            // If an exception occurs, the map returned holds only the keys added before it.
            e.printStackTrace();
        }

        return publicParams;
    }

    /**
     * 获取通用的参数
     *
     * @return
     */
    private Map getCommonParams() {
        // Builds the properties block: account name, build, channel, device and screen values.
        // Each call returns a new map that callers extend with event keys.
        Map<String, Object> commonParams = new HashMap<>();

        try {

            // 登陆用户信息
            String username = mUserBean != null ? mUserBean.getUsername() : "";
            // A missing user and a blank username both give "".
            if (PreCheck.isAnyBlankOrNull(username)) {
                commonParams.put("pritatix_account", "");
            } else {
                commonParams.put("pritatix_account", username);
            }

            // SDK版本号
            commonParams.put("version", mSdkVersion);

            // 游戏编码
            commonParams.put("game_code", mGame);

            // 渠道编码
            commonParams.put("channel", mChannelNo);

            // 操作系统版本
            commonParams.put("os_version", mOsVersion);

            // 系统型号
            commonParams.put("device_name", mDeviceName);

            // 广告系统渠道id
            commonParams.put("media", mMedia);

            // 安卓id
            commonParams.put("androidid", mAndroidId);

            // 手机mac
            commonParams.put("mac", mMac);

            // 分辨率
            commonParams.put("screen_dpi", mResolution);

            // 设备id：依次取gaid、androidid
            if (PreCheck.isAnyBlankOrNull(mDeviceId)) {
                // Same fallback order as mDistinctId (gaid, then Android ID), kept in its own
                // field.
                mDeviceId = mGaid;
                if (PreCheck.isAnyBlankOrNull(mDeviceId)) {
                    mDeviceId = mAndroidId;
                }
            }
            commonParams.put("device_id", mDeviceId);
            // The gaid key is added only when one is known; the Android ID and MAC keys are always
            // present, possibly null.
            if (!PreCheck.isAnyBlankOrNull(mGaid)) {
                commonParams.put("gaid", mGaid);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return commonParams;
    }

    /**
     * @param activity
     * @param url        上报地址
     * @param appId      应用ID
     * @param type       类型
     * @param eventKey   事件名称
     * @param eventValue 事件自定义内容，如果自定义字段，该值传null
     *                   1、url必须不能为空且合法有效
     *                   2、eventValue必须是Json结构数据，否则不会被上报
     */
    public void eventReport(final Activity activity, final String url, final String appId, final String type, final String eventKey, final String eventValue, final Callable callable) {

        // 检查参数
        if (activity == null) {
            // The activity is used here only for this null check. A null activity answers false
            // without sending anything.
            BaseUtil.logDebugMsg(TAG, "数数上报失败，上下文为空");
            if (callable != null) {
                callable.call(false);
            }
            return;
        }

        // Created lazily; batchReport has the same guard, so whichever method runs first creates
        // the pool.
        if (mExecutor == null) {
            mExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        }
        // Building and posting happen off the caller's thread, and the callback is also invoked on
        // the pool thread.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {

                try {

                    // Payload shape: top-level public fields, #event_name, and a "properties" map,
                    // serialized into the "data" form value.
                    Map<String, Object> event = getPublicParams(type);

                    if (!PreCheck.isAnyBlankOrNull(eventKey)) {
                        // 设置事件名
                        event.put("#event_name", eventKey);
                    }

                    Map<String, Object> commonParams = getCommonParams();

                    if (!PreCheck.isAnyBlankOrNull(eventValue)) {
                        // 将参数保存到properties里
                        final JSONObject eventValueJO = new JSONObject(eventValue);
                        Iterator<String> eventKeysIt = eventValueJO.keys();
                        while (eventKeysIt.hasNext()) {
                            String key = eventKeysIt.next();
                            // A "#time" key in eventValue replaces the top-level time, and every
                            // other key goes into properties, overriding a common key of the same
                            // name. Example: {"#time":"T","level":5} gives #time "T" and
                            // properties.level 5.
                            if ("#time".equals(key)) {
                                event.put("#time", eventValueJO.opt(key));
                            } else {
                                commonParams.put(key, eventValueJO.opt(key));
                            }
                        }
                    }

                    event.put("properties", commonParams);

                    Map<String, Object> params = new HashMap<>();

                    //设置appId
                    params.put("appid", appId);
                    //设置client参数
                    params.put("client", "1");
                    params.put("data", JsonUtil.getInstance().toJson(event));

                    // doReport receives TIMES_PUSH (3) as its retry budget.
                    doReport(url, params, callable, TIMES_PUSH);

                } catch (Exception e) {
                    // Covers invalid eventValue JSON and serialization errors, so the caller still
                    // gets false.
                    e.printStackTrace();
                    BaseUtil.logDebugMsg(TAG, "数数上报异常");
                    if (callable != null) {
                        callable.call(false);
                    }
                }
            }
        });
    }

    /**
     * @param url       上报地址
     * @param appId     应用ID
     * @param type      类型
     * @param batchData 批量上报事件内容，每一项为Json结构字符串
     *                  1、url必须不能为空且合法有效
     *                  2、每一项必须是Json结构数据，否则不会被上报
     *                  data_list  [{"#time":"","eventKey":"测试","key":"value"}]
     */
    public void batchReport(final String url, final String appId, final String type, final String batchData, final Callable callable) {

        if (mExecutor == null) {
            mExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        }
        // Runs on the same shared pool as eventReport.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {

                try {

                    // 批量上报采用的是一个列表（对应data_list字段）
                    List<Map<String, Object>> batchEvents = new ArrayList<>();

                    // Public and common fields are built once for the whole batch, then copied for
                    // each item, so every event shares one distinct id but has its own maps.
                    Map<String, Object> publicParams = getPublicParams(type);
                    Map<String, Object> commonParams = getCommonParams();

                    // Each list item is a JSON object string, as written by gameReport.
                    List<String> events = JsonUtil.getInstance().fromJson(batchData, ArrayList.class);

                    for (String item : events) {

                        // Blank items are skipped rather than sent as empty events.
                        if (PreCheck.isAnyBlankOrNull(item)) {
                            continue;
                        }

                        Map<String, Object> eventMap = new HashMap<>();

                        eventMap.putAll(publicParams);

                        Map<String, Object> eventCommonParams = new HashMap<>();
                        eventCommonParams.putAll(commonParams);

                        // 解析map结构
                        final JSONObject eventValueJO = new JSONObject(item);
                        Iterator<String> eventKeysIt = eventValueJO.keys();
                        while (eventKeysIt.hasNext()) {
                            String key = eventKeysIt.next();
                            // Mapping for each item: "#time" goes to the top level, "eventKey"
                            // becomes #event_name, and the rest goes into properties. Example:
                            // {"#time":"T","eventKey":"b","x":1} becomes
                            // {…,"#time":"T","#event_name":"b","properties":{…,"x":1}}.
                            if ("#time".equals(key)) {
                                eventMap.put("#time", eventValueJO.opt(key));
                            } else if ("eventKey".equals(key)) {
                                eventMap.put("#event_name", eventValueJO.opt(key));
                            } else {
                                eventCommonParams.put(key, eventValueJO.opt(key));
                            }
                        }

                        eventMap.put("properties", eventCommonParams);
                        batchEvents.add(eventMap);
                    }

                    // Same appid/client form as eventReport, but the events go under "data_list"
                    // as one JSON array string.
                    Map<String, Object> params = new HashMap<>();

                    //设置appId
                    params.put("appid", appId);
                    //设置client参数
                    params.put("client", "1");
                    //设置data_list参数
                    params.put("data_list", JsonUtil.getInstance().toJson(batchEvents));

                    doReport(url, params, callable, TIMES_PUSH);

                } catch (Exception e) {
                    // No callback is called here, so pushGameReport keeps the local file.
                    e.printStackTrace();
                    BaseUtil.logDebugMsg(TAG, "数数上报异常");
                }
            }
        });
    }

    /**
     * 数数日志sdk上报
     */
    public void sdkReport(final Activity activity, final String aEventName, final String aValue, final Callable callable) {

        // The switch only blocks SDK events; game events are gated by isOpenShushu.
        if (!sdkReportSwitch) {
            BaseUtil.logDebugMsg(TAG, "sdk数数上报开关未打开");
            if (callable != null) {
                callable.call(false);
            }
            return;
        }

        BaseUtil.logDebugMsg(TAG, "数数上报sdk事件：" + aEventName + "-" + aValue);
        // Sends to the SDK endpoint and app id settled in initShushu, with an empty type.
        eventReport(activity, mSdkReportUrl, mSdkAppId, "", aEventName, aValue, callable);
    }

    public void initStartReport(Activity activity, final Callable callable) {
        try {

            JSONObject paramsJO = new JSONObject();
            // The init start time, in milliseconds, is formatted as "yyyy-MM-dd HH:mm:ss" by
            // getDate(long).
            paramsJO.put("start_init_time", getDate(SdkConfigManager.getInstanse().getInitTime()));
            paramsJO.put("language", SdkConfigManager.getInstanse().getInitLanguageCode());
            // 事件名称
            paramsJO.put("element_name", "SDK初始化开始");

            sdkReport(activity, "init_ltsdk", paramsJO.toString(), callable);

        } catch (Exception e) {
            e.printStackTrace();
            if (callable != null) {
                callable.call(false);
            }
        }
    }

    public void initReport(Activity activity, final Callable callable) {
        try {

            JSONObject paramsJO = new JSONObject();
            // Elapsed milliseconds since the init start time. Example: a start of 1000 and a
            // current time of 3500 give 2500.
            paramsJO.put("init_time", System.currentTimeMillis() - SdkConfigManager.getInstanse().getInitTime());
            // 事件名称
            paramsJO.put("element_name", "SDK初始化完成");

            sdkReport(activity, "init_ltsdk", paramsJO.toString(), callable);

        } catch (Exception e) {
            e.printStackTrace();
            if (callable != null) {
                callable.call(false);
            }
        }
    }

    /**
     * A view_ltsdk event carrying only its element name.
     */
    public void showFirstPolicyDialogReport(Activity activity, final Callable callable) {
        try {

            JSONObject paramsJO = new JSONObject();
            // 事件名称
            paramsJO.put("element_name", "首次协议弹窗展示");

            sdkReport(activity, "view_ltsdk", paramsJO.toString(), callable);

        } catch (Exception e) {
            e.printStackTrace();
            if (callable != null) {
                callable.call(false);
            }
        }
    }

    /**
     * Login-start event. It shares the login_ltsdk name with doSdkLoginFinishReport and is told
     * apart by element_name.
     */
    public void doSdkLoginReport(Activity activity, final Callable callable) {
        try {

            JSONObject paramsJO = new JSONObject();
            // 事件名称
            paramsJO.put("element_name", "登录上报");

            sdkReport(activity, "login_ltsdk", paramsJO.toString(), callable);

        } catch (Exception e) {
            e.printStackTrace();
            if (callable != null) {
                callable.call(false);
            }
        }
    }

    public void doSdkLoginFinishReport(Activity activity, String cpResult, final Callable callable) {
        try {

            JSONObject paramsJO = new JSONObject();
            // 事件名称
            paramsJO.put("element_name", "登录结果");
            paramsJO.put("is_auto", SdkConfigManager.getInstanse().getLoginIsAuto());
            paramsJO.put("login_result", cpResult);
            paramsJO.put("channel_type", SdkConfigManager.getInstanse().getLoginChannelType());
            // Channel type 0 is reported as the guest-account login, and any other value as a
            // third-party login.
            if (SdkConfigManager.getInstanse().getLoginChannelType() == 0) {
                paramsJO.put("login_type", "游客账号校验登录");
            } else {
                paramsJO.put("login_type", "第三方账号登录");
            }

            sdkReport(activity, "login_ltsdk", paramsJO.toString(), callable);

        } catch (Exception e) {
            e.printStackTrace();
            if (callable != null) {
                callable.call(false);
            }
        }
    }

    /**
     * Extra parameters from paramsJson are merged after element_name, so a key named element_name
     * in them replaces it.
     */
    public void clickReport(Activity activity, String elementName, String paramsJson, final Callable callable) {
        try {

            JSONObject paramsJO = new JSONObject();

            // 事件名称
            paramsJO.put("element_name", elementName);

            if (!PreCheck.isAnyBlank(paramsJson)) {
                // When paramsJson is a string, getParams returns every value converted by
                // optString, so {"count":3} is sent as "3". It returns null on invalid JSON, and
                // then no extras are added.
                Map<String, Object> params = getParams(paramsJson);
                if (params != null && params.size() > 0) {
                    Iterator<String> paramsKeysIt = params.keySet().iterator();
                    while (paramsKeysIt.hasNext()) {
                        String key = paramsKeysIt.next();
                        paramsJO.put(key, params.get(key));
                    }
                }
            }

            sdkReport(activity, "click_ltsdk", paramsJO.toString(), callable);

        } catch (Exception e) {
            e.printStackTrace();
            if (callable != null) {
                callable.call(false);
            }
        }
    }

    /**
     * 执行上报
     */
    private void doReport(String url, Map params, final Callable callable, int times) {

        // A blocking post, run on a pool thread. With times starting at 3, failures recurse with
        // 2, 1, then 0, so up to four posts are made before the callback gets false.
        String result = HttpUtils.post(url, params);
        BaseUtil.logDebugMsg(TAG, "数数上报返回：" + result);

        try {

            // 上报是否成功
            boolean doSuccess = false;

            // An empty response, or a response containing the network-busy message, counts as a
            // failure and uses up one retry.
            if (PreCheck.isAnyBlankOrNull(result) || result.contains("您当前网络不佳，请稍后再试")) {
                doSuccess = false;
            } else {

                JSONObject bean = new JSONObject(result);

                // Only code 0 is success. A response without an integer "code" throws, and the
                // catch below answers false without retrying.
                int code = bean.getInt("code");

                if (code == 0) {
                    doSuccess = true;
                }
            }

            if (doSuccess) {
                BaseUtil.logDebugMsg(TAG, "shushu report success");
                if (callable != null) {
                    callable.call(true);
                }
                return;
            } else {

                // 请求上报的次数
                if (times < 1) {
                    // The retry budget is used up, so the final result is false.
                    BaseUtil.logDebugMsg(TAG, "shushu report fail");
                    if (callable != null) {
                        callable.call(false);
                    }
                } else {
                    // 请求失败，需要进行再次请求
                    doReport(url, params, callable, times - 1);
                }
            }

        } catch (Exception e) {
            // JSON parse errors land here and end the retries at once.
            e.printStackTrace();
            if (callable != null) {
                callable.call(false);
            }
        }
    }

    /**
     * Formats epoch milliseconds with the device's default time zone. If formatting throws, it
     * falls back to the raw number as text.
     */
    private String getDate(long msTime) {

        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(msTime);
            return formatter.format(calendar.getTime());

        } catch (Exception e) {
            e.printStackTrace();
            return msTime + "";
        }
    }

    private String getDate() {

        try {
            Date date = new Date();
            return DateUtil.getTimeFormat(date, "yyyy-MM-dd HH:mm:ss");
        } catch (Exception e) {
            e.printStackTrace();
            return System.currentTimeMillis() + "";
        }
    }

    /**
     * A String is parsed as a JSON object, and a Map is passed through uncast-checked. Null, other
     * types and invalid JSON all give null.
     */
    private Map<String, Object> getParams(Object data) {

        try {

            Map<String, Object> params = null;

            if (data == null) {
                BaseUtil.logErrorMsg(TAG, "data 不能为空！");
                return params;
            }

            if (data instanceof String) {

                JSONObject result = new JSONObject((String) data);
                params = jsonToHashMap(result);

            } else if (data instanceof Map) {
                params = (Map<String, Object>) data;
            } else {
                BaseUtil.logErrorMsg(TAG, "data 必须为map对象或者json字符串！");
                return params;
            }

            return params;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // JsonObject转HashMap
    private Map<String, Object> jsonToHashMap(JSONObject result) throws Exception {
        // optString turns each value into text, so nested objects and arrays become their JSON
        // strings and numbers become digits.
        Map<String, Object> map = new HashMap<>();

        Iterator<String> it = result.keys();
        while (it.hasNext()) {
            String next = String.valueOf(it.next());
            map.put(next, result.optString(next));
        }

        return map;
    }
}
