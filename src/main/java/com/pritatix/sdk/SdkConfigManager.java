/*
 * Holds the SDK's runtime configuration as one process-wide object: service URLs, feature
 * switches, and keyed JSON maps for APIs, plugins, channels, pay ways and string overrides.
 * initConfig works on a worker thread. It first loads a saved or bundled config, then fetches the
 * remote one up to three times, falling back to the local config on failure or timeout.
 * parseSdkConfig copies whichever config wins into the fields and maps. Most feature methods then
 * read one entry of the plugin map and fall back to a default. Privacy-consent state lives in
 * shared preferences and in DES-encrypted per-game files of channel-plus-expiry entries, and
 * consent and installed-app reports are posted to the log monitor URL.
 */
package com.pritatix.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.pritatix.sdk.bean.BaseBean;
import com.pritatix.sdk.bean.DeviceInfoBean;
import com.pritatix.sdk.bean.PrivacyPermissionBean;
import com.pritatix.sdk.bean.SdkConfig;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.ApkUtil;
import com.pritatix.sdk.util.BaseConstantUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.DateUtil;
import com.pritatix.sdk.util.DesUtil;
import com.pritatix.sdk.util.FileUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.LocalLanguageUtil;
import com.pritatix.sdk.util.MD5Util;
import com.pritatix.sdk.util.ObjectUtil;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * sdk配置 管理类
 */
public class SdkConfigManager {

    public static final String LOCAL_PERMISSIONS_KEY = "local_permissions_key";

    /**
     * File name, inside the "/pritatixSdk" folder of the app's files directory, where initConfig
     * saves a remote response and from which getLocalSdkConfig reads it back.
     */
    public static final String SDKCONFIG_SAVE_FILE = "sdkconfig.txt";

    public static final int STATUS_FAIL = 0;

    /**
     * Passed to the initConfig callback once a config, remote or local, has been applied.
     */
    public static final int STATUS_SUCCESS = 1;

    /**
     * Passed to the initConfig callback when neither a saved nor a bundled config could be loaded;
     * in that case no remote request is made.
     */
    public static final int STATUS_INVALID = 2;

    /**
     * Milliseconds since the first remote request; once a failed attempt passes this, the local
     * config is applied and the callback fires, but the remaining retries still run.
     */
    public static final int TIMEOUT_DEFAULT = 3000;

    /**
     * 本地sdk配置
     */
    private SdkConfig mLocalSdkConfig;

    private String accountUrl;

    private String payUrl;

    private String loginUrl;

    private String kernelUrl;

    private String logUrl;

    private String helpUrl;

    private String bbsUrl;

    private String languageUrl;

    private String backupLoginUrl1;

    private String backupLoginUrl2;

    private String backupPayUrl1;

    private String backupPayUrl2;

    private String recordBattery;

    /**
     * Apps to look for on the device; reportAppInfo does nothing when this is null or empty.
     */
    private Map<String, String> appInfo;

    /**
     * Base for both report endpoints; parseSdkConfig sets it to the same value as logUrl.
     */
    private String logmonitorUrl;

    private String checkSim;

    private DeviceInfoBean deviceInfoBean;

    /**
     * Read once from the "channelType" property in the constructor; it tags every report and
     * consent record.
     */
    private String mChannelNo;

    /**
     * Read once from the "game" property; it names the remote config path, the "<game>_version"
     * property and the bundled default config property.
     */
    private String mGame;

    private String loginIsAuto = "";

    /**
     * Filled only at the very end of initConfig's worker thread, so it is null before that thread
     * finishes.
     */
    private String mApkSign;

    private String mPlatform;

    /**
     * url api host配置
     */
    private Map<String, String> mUrlApiMap;

    /**
     * 插件配置
     */
    private Map<String, String> mPlugConfigMap;

    /**
     * 渠道配置
     */
    private Map<String, String> mChannelConfigMap;

    /**
     * Loaded lazily from permissions.json by getPrivacyPermissionMap and kept for the rest of the
     * process.
     */
    public Map<String, PrivacyPermissionBean> mPrivacyPermission;


    /**
     * 支付方式配置
     */
    private Map<String, String> mPayConfigMap;

    /**
     * 资源字符配置
     */
    private Map<String, String> mValueConfigMap;

    private String initLanguageCode;

    private int loginChannelType;

    /**
     * Used when the plugin config has no usable helper address, and as the result when lookup
     * throws.
     */
    private final String mDefaultHelperEmail = "service@support.example";

    private long initTime;

    /**
     * Cache for getHelperEmail; once set to a non-blank value the plugin config is no longer
     * consulted.
     */
    private String mHelperEmail;

    /**
     * Online protocol base used by getProtocolAddress outside the Gzone case; it is decrypted
     * once, when the instance is built.
     */
    private final String mDefaultProtocolsUrl = AesUtil.aesDecrypt("");

    private final String mDefaultYuenanProtocolsUrl = BaseConstantUtil.LT_SEA_YUENAN_PROTOCOL_URL;

    /**
     * Starts as an empty string rather than null, so callers can read it before setOaid runs.
     */
    private String mOaid = "";

    private String mGaid = "";

    private int mOaidCode;

    private boolean supportOversea;

    /**
     * 本次是否展示海外隐私协议合规弹框
     */
    private boolean mIsShowSeaPolicy = false;

    /**
     * 本次是否展示越南注册合规弹框
     */
    private boolean mIsShowSeaYuenanRegister = false;

    /**
     * 是否是越南运营商。
     */
    private boolean mIsGzone = false;

    /**
     * gp平台是否开启无感登录
     */
    private boolean mIsNoFeelLogin = false;

    /**
     * 自主 是否设置过 无感登录配置
     */
    private boolean mIsSetNoFeelLogin = false;

    //单例管理
    private static class SdkConfigManagerHolder {
        /**
         * The holder class is initialised by the JVM only on the first getInstanse call, and that
         * initialisation is thread-safe, so exactly one instance exists.
         */
        private static final SdkConfigManager INSTANCE = new SdkConfigManager();
    }

    public static SdkConfigManager getInstanse() {
        return SdkConfigManagerHolder.INSTANCE;
    }

    /**
     * The config maps are synchronized because parseSdkConfig fills them on initConfig's worker
     * thread while other threads may read them.
     */
    private SdkConfigManager() {
        mGame = PropertiesUtil.getPropertiesValue("game");
        mChannelNo = PropertiesUtil.getPropertiesValue("channelType");
        mUrlApiMap = Collections.synchronizedMap(new HashMap<>());
        mPlugConfigMap = Collections.synchronizedMap(new HashMap<>());
        mChannelConfigMap = Collections.synchronizedMap(new HashMap<>());
        mPayConfigMap = Collections.synchronizedMap(new HashMap<>());
        mValueConfigMap = Collections.synchronizedMap(new HashMap<>());
    }

    public String getChannelNo() {
        return mChannelNo;
    }

    public String getGame() {
        return mGame;
    }


    public long getInitTime() {
        return initTime;
    }

    public void setInitTime(long initTime) {
        this.initTime = initTime;
    }

    public String getLoginIsAuto() {
        return loginIsAuto;
    }

    public void setLoginIsAuto(String loginIsAuto) {
        this.loginIsAuto = loginIsAuto;
    }

    public int getLoginChannelType() {
        return loginChannelType;
    }

    public void setLoginChannelType(int loginChannelType) {
        this.loginChannelType = loginChannelType;
    }

    public String getPlatform() {
        return mPlatform;
    }

    public void setPlatform(String mPlatform) {
        this.mPlatform = mPlatform;
    }

    public boolean isSupportOversea() {
        return supportOversea;
    }

    public void setSupportOversea(boolean supportOversea) {
        this.supportOversea = supportOversea;
    }

    public String getHelpUrl() {
        // A null or empty help URL becomes "", never null.
        if (TextUtils.isEmpty(helpUrl)) {
            return "";
        }
        return helpUrl.replace("http://", "https://");
    }

    public String getLanguageUrl() {
        return languageUrl;
    }

    public String getRecordBattery() {
        return recordBattery;
    }

    public void setRecordBattery(String recordBattery) {
        this.recordBattery = recordBattery;
    }

    public String getHelperEmail() {
        try {
            // The address is resolved only while the cache is blank, from the "ltSeaHelper" entry
            // of the "emailAddress" plugin config.
            if (PreCheck.isAnyBlank(mHelperEmail)) {
                Map<String, Object> plugConfig = getInstanse().getPlugConfig("emailAddress");
                if (plugConfig == null || plugConfig.isEmpty()) {
                    mHelperEmail = mDefaultHelperEmail;
                    return mDefaultHelperEmail;
                }

                // String.valueOf turns a missing entry into the text "null" rather than null,
                // which is why the next check also tests for null text.
                String emailAddress = String.valueOf(plugConfig.get("ltSeaHelper"));
                if (PreCheck.isAnyBlankOrNull(emailAddress)) {
                    mHelperEmail = mDefaultHelperEmail;
                } else {
                    mHelperEmail = emailAddress;
                }
            }

            return mHelperEmail;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when lookup throws; the default is returned but not cached, so the next
        // call tries again.
        return mDefaultHelperEmail;
    }

    public String getBackupLoginUrl1() {
        return backupLoginUrl1;
    }

    public void setBackupLoginUrl1(String backupLoginUrl1) {
        this.backupLoginUrl1 = backupLoginUrl1;
    }

    public String getBackupLoginUrl2() {
        return backupLoginUrl2;
    }

    public void setBackupLoginUrl2(String backupLoginUrl2) {
        this.backupLoginUrl2 = backupLoginUrl2;
    }

    public String getBackupPayUrl1() {
        return backupPayUrl1;
    }

    public void setBackupPayUrl1(String backupPayUrl1) {
        this.backupPayUrl1 = backupPayUrl1;
    }

    public String getBackupPayUrl2() {
        return backupPayUrl2;
    }

    public void setBackupPayUrl2(String backupPayUrl2) {
        this.backupPayUrl2 = backupPayUrl2;
    }

    public String getInitLanguageCode() {
        return initLanguageCode;
    }

    public void setInitLanguageCode(String initLanguageCode) {
        this.initLanguageCode = initLanguageCode;
    }

    public int getOaidCode() {
        return mOaidCode;
    }

    public void setOaidCode(int oaidCode) {
        mOaidCode = oaidCode;
    }

    public String getOaid() {
        return mOaid;
    }

    public void setOaid(String oaid) {
        mOaid = oaid;
    }

    public String getGaid() {
        return mGaid;
    }

    public void setGaid(String gaid) {
        mGaid = gaid;
    }

    public DeviceInfoBean getDeviceInfoBean() {
        return deviceInfoBean;
    }

    public void setDeviceInfoBean(DeviceInfoBean deviceInfoBean) {
        this.deviceInfoBean = deviceInfoBean;
    }

    public String getCheckSim() {
        return checkSim;
    }

    public void setCheckSim(String checkSim) {
        this.checkSim = checkSim;
    }

    public void setLogmonitorUrl(String logmonitorUrl) {
        this.logmonitorUrl = logmonitorUrl;
    }

    public void setAppInfo(Map<String, String> appInfo) {
        this.appInfo = appInfo;
    }

    public Map<String, String> getAppInfo() {
        return this.appInfo;
    }

    public String getLogmonitorUrl() {
        return logmonitorUrl;
    }

    public String getBbsUrl() {
        return bbsUrl;
    }

    public void setBbsUrl(String bbsUrl) {
        this.bbsUrl = bbsUrl;
    }

    public String getAccountUrl() {
        return accountUrl;
    }

    public void setAccountUrl(String accountUrl) {
        this.accountUrl = accountUrl;
    }

    public String getPayUrl() {
        return payUrl;
    }

    public void setPayUrl(String payUrl) {
        this.payUrl = payUrl;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getKernelUrl() {
        return kernelUrl;
    }

    public void setKernelUrl(String kernelUrl) {
        this.kernelUrl = kernelUrl;
    }

    public String getLogUrl() {
        return logUrl;
    }

    public void setLogUrl(String logUrl) {
        this.logUrl = logUrl;
    }
    public void setLanguageUrl(String languageUrl) {
        this.languageUrl = languageUrl;
    }


    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    public String getUrlApi(String key) {
        // Returns null when the key was never supplied by a parsed config.
        return mUrlApiMap.get(key);
    }

    public void setUrlApi(String key, String value) {
        mUrlApiMap.put(key, value);
    }

    public Map<String, Object> getPlugConfig(String key) {

        // The stored JSON string is parsed again on every call; nothing is cached.
        Map<String, Object> map = JsonUtil.fromJson(mPlugConfigMap.get(key));
        // When parsing yields nothing, for example for a key no config supplied, an empty map is
        // returned so callers always get a non-null map.
        if (map == null) {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "未配置" + key);
            map = new HashMap<>();
        }
        return map;
    }

    public Map<String, Object> getChannelConfig(String key) {
        // Same lookup as getPlugConfig, over the channel map.
        Map<String, Object> map = JsonUtil.fromJson(mChannelConfigMap.get(key));
        if (map == null) {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, key + "");
            map = new HashMap<>();
        }
        return map;
    }

    public Map<String, Object> getPayConfig(String key) {
        // Same lookup as getPlugConfig, over the pay-way map.
        Map<String, Object> map = JsonUtil.fromJson(mPayConfigMap.get(key));
        if (map == null) {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, key + "");
            map = new HashMap<>();
        }
        return map;
    }

    public String getResValue(Context context, String key) {
        // A value from the remote "resValues" config overrides the app's string resource of the
        // same name.
        String value = mValueConfigMap.get(key);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return ResUtil.getString(context, key);
    }

    private String getProtocolAddress() {
        // The starting default is the general protocol base, swapped for the Vietnam one when the
        // Gzone flag is set.
        String localAddress = mDefaultProtocolsUrl;
        try {
            if (isYuenanGzone()) {
                localAddress = mDefaultYuenanProtocolsUrl;
            }
            Map<String, Object> protocolConfigMap = getInstanse().getPlugConfig("protocolConfig");
            if (protocolConfigMap == null || protocolConfigMap.isEmpty()) {
                return localAddress;
            }

            String open = String.valueOf(protocolConfigMap.get("open"));
            // An "open" value of "2" in protocolConfig means no protocol page, signalled by an
            // empty string.
            if ("2".equals(open)) {
                // 不需要显示协议
                return "";
            }

            String protocolUrl = String.valueOf(protocolConfigMap.get("protocolUrl"));
            // The raw null check is needed because String.valueOf(null) gives the text "null", not
            // null.
            if (protocolConfigMap.get("protocolUrl") == null || PreCheck.isAnyBlankOrNull(protocolUrl)) {
                return localAddress;
            }

            return protocolUrl;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localAddress;
    }


    /**
     * @param id 1:隐私政策，其他:用户协议
     */
    public String getPrivacyProtocolUrl(Context context, int id) {
        // 获取语言
        String currentLanguage = LocalLanguageUtil.getInstance().getCurrentLanguage();
        // The URL depends on id, the Gzone flag, the API level and the online address. Example
        // with id 1 and language "en": Gzone gives base + "/privacy-en.html"; otherwise on API 24+
        // with base A it gives A + "/privacy?lang=en"; otherwise it gives the bundled asset
        // ".../localProtocols/en/privacy.html".
        String path = "";
        String htmlName = "";
        if(id == 1){
            htmlName = "privacy";
        }else{
            // Gzone pages name the user agreement "user", all others "agreement".
            htmlName = isYuenanGzone() ? "user" : "agreement";
        }
        // In the Gzone case the API level and bundled assets are ignored; the address always comes
        // from getProtocolAddress.
        if (isYuenanGzone()) {
            String value = getProtocolAddress() + "/" + htmlName + "-" + currentLanguage + ".html";
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "==========使用线上配置==========" + value);
            return value;
        }
        // Below Android 7.0 (API 24) only bundled asset pages are used. If no asset folder matches
        // the language, the "en" folder is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            String in = "file:///android_asset/html/localProtocols/";
            path = isFileExists(context, currentLanguage) ? in + currentLanguage + "/" + htmlName + ".html" : in + "en" + "/" + htmlName + ".html";
        } else {
            String value = getProtocolAddress();
            // A blank address, for example when protocolConfig has open "2", sends the page to the
            // bundled assets instead of online.
            if (!PreCheck.isAnyBlank(value)) {
                path = value + "/" + htmlName + "?lang=" + currentLanguage;
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "==========使用线上配置==========" + path);
            } else {
                String in = "file:///android_asset/html/localProtocols/";
                path = isFileExists(context, currentLanguage) ? in + currentLanguage + "/" + htmlName + ".html" : in + "en" + "/" + htmlName + ".html";
            }
        }
        return path;
    }

    public Map<String, PrivacyPermissionBean> getPrivacyPermissionMap(Context context) {
        // Read and parsed only once; later calls return the cached map, even if another Context is
        // passed.
        if (mPrivacyPermission == null) {
            String data = FileUtil.readJsonFile("permissions.json", context);
            Gson gson = new Gson();
            mPrivacyPermission = gson.fromJson(data, new TypeToken<Map<String, PrivacyPermissionBean>>() {
            }.getType());
        }

        return mPrivacyPermission;
    }

    /**
     * 查询是否已同意隐私政策/用户协议
     */
    public boolean isPrivacyPolicyExist(Activity activity, String fileName, String key) {
        // False when the key was never stored; the cast expects SharedPreferencesUtil to return a
        // Boolean for a boolean default.
        return (boolean) SharedPreferencesUtil.get(activity, fileName, key, false);
    }

    /**
     * 保存隐私政策/用户协议 同意状态
     */
    public void addAgreePrivacyPolicy(Activity activity, String fileName, String key) {
        SharedPreferencesUtil.put(activity, fileName, key, true);
    }

    /**
     * 查询隐私政策 是否已有上报标记
     */
    public boolean isPrivacyPolicyReport(String policyName) {
        String gameName = PropertiesUtil.getPropertiesValue("game");
        String channelNo = PropertiesUtil.getPropertiesValue("channelType");
        // The consent record file is named "<game>_<policyName>" and holds a DES-encrypted,
        // comma-separated list of channel number plus expiry date.
        String policyFileName = gameName + "_" + policyName;
        try {
            // 从本地获取给定的过期时间，格式为：channelNo1过期时间[,channelNo2过期时间]
            String policyTagInfo = FileUtil.loadPritatixData(policyFileName);
            if (TextUtils.isEmpty(policyTagInfo)) {
                return false;
            }

            // A record that decrypts to nothing is deleted and treated as absent; any exception
            // below also deletes the file.
            String content = DesUtil.decrypt(policyTagInfo);
            if (TextUtils.isEmpty(content)) {
                FileUtil.deletePritatixFile(policyFileName);
                return false;
            }

            // 只认本渠道（channelNo 后紧跟 yyyy-MM-dd）且未过期的记录
            String today = DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd");
            String[] array = content.split(",");
            for (String s : array) {
                // The length check makes the channel match exact. With channel "12", the entry
                // "12" plus a 10-character date has length 12 and matches, while an entry for
                // channel "123" fails the length test. The date compares as a string, which works
                // because yyyy-MM-dd is zero-padded.
                if (s.startsWith(channelNo) && s.length() == channelNo.length() + today.length()
                        && s.substring(channelNo.length()).compareTo(today) >= 0) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            FileUtil.deletePritatixFile(policyFileName);
            return false;
        }
    }

    /**
     * 添加隐私政策 上报标记
     */
    public void addAgreePrivacyPolicyRecord(String policyName) {
        String gameName = PropertiesUtil.getPropertiesValue("game");
        String channelNo = PropertiesUtil.getPropertiesValue("channelType");
        String policyFileName = gameName + "_" + policyName;
        Calendar calendar = new GregorianCalendar();
        Date date = new Date();
        calendar.setTime(date);
        // Each new record expires two years from today.
        calendar.add(Calendar.YEAR, 2);
        String expireTime = DateUtil.getTimeFormat(calendar.getTime(), "yyyy-MM-dd");
        String content = channelNo + expireTime;
        try {
            String value = FileUtil.loadPritatixData(policyFileName);
            // The new entry is appended to the existing list; older entries for the same channel
            // are kept, and the read side accepts any one that has not expired.
            if (!TextUtils.isEmpty(value)) {
                String secret = DesUtil.decrypt(value);
                // If the stored data decrypts to nothing, it is replaced by the new entry alone.
                content = TextUtils.isEmpty(secret) ? content : secret + "," + content;
            }
            FileUtil.savePritatixData(DesUtil.encrypt(content), policyFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查找assets中是否存在对应语言的本地协议
     */
    private boolean isFileExists(Context context, String lang) {
        try {
            // The language must match an asset folder name exactly, for example "en"; a failed
            // listing counts as not found.
            String[] list = context.getAssets().list("html/localProtocols");
            if (list != null && list.length > 0) {
                for (String aList : list) {
                    if (aList.equals(lang)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }


        return false;
    }

    /**
     * sdk 配置数据初始化
     */
    public void initConfig(final Context context, final Callable<Integer> callback) {
        // All loading and network work runs on a new thread, so the callback is also invoked on
        // that thread, not on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A config already loaded by loadLocalSdkConfig is reused instead of being read
                // again.
                if (mLocalSdkConfig == null) {
                    mLocalSdkConfig = getLocalSdkConfig(context);
                }

                if (mLocalSdkConfig == null) {
                    if (callback != null) {
                        callback.call(STATUS_INVALID);
                    }
                    return;
                }

                //定义初始化加载的sdk config
                String sdkConfigVersion = PropertiesUtil.getPropertiesValue(mGame + "_version");
                // Request URL is base + "/" + game + "/" + version. When the "sdkConfigUrl"
                // property is empty, a built-in base decrypted by AesUtil is used.
                String sdkConfigUrl = PropertiesUtil.getPropertiesValue("sdkConfigUrl");
                if (TextUtils.isEmpty(sdkConfigUrl)) {
                    sdkConfigUrl = AesUtil.decrypt("");
                }
                StringBuffer url = new StringBuffer();
                url.append(sdkConfigUrl);
                url.append("/");
                url.append(mGame);
                url.append("/");
                url.append(sdkConfigVersion);

                //开始时间
                Date startDate = new Date();
                long startTime = startDate.getTime();
                //当前请求异常, 重试3次
                int retry = 0;
                String res = "";
                //配置
                SdkConfig sdkConfig = null;
                boolean callbackFlag = false;
                //异常重试
                while (retry < 3) {
                    res = HttpUtils.get(url.toString(), "");
                    sdkConfig = verifyAndGetConfig(res);

                    //异常继续轮询
                    if (sdkConfig == null) {
                        //超时和请求最后一次,使用本地配置初始化
                        if (!callbackFlag && (retry == 2 || (new Date().getTime() - startTime) >= TIMEOUT_DEFAULT)) {
                            // After three failures the local config stays in effect, and sdkConfig
                            // ends null, so nothing is saved.
                            parseSdkConfig(mLocalSdkConfig);
                            if (callback != null) {
                                callback.call(STATUS_SUCCESS);
                            }
                            callbackFlag = true;
                        }
                        retry++;
                        continue;
                    }

                    //初始化远程配置
                    parseSdkConfig(sdkConfig);

                    // A success after the fallback callback still applies the remote config
                    // silently.
                    if (!callbackFlag && callback != null) {
                        callback.call(STATUS_SUCCESS);
                    }
                    break;
                }
                //如果2个配置不同则持久化
                if (sdkConfig != null && !sdkConfig.getToken().equals(mLocalSdkConfig.getToken())) {
                    //保存远程配置到本地
                    String absolutePath = context.getFilesDir().getPath() + "/pritatixSdk";
                    // Reached only when the remote token differs from the local one. The raw
                    // response is stored, not the parsed object, so verifyAndGetConfig can check
                    // its signature again on the next launch; save errors are only logged.
                    try {
                        FileUtil.saveData(res, absolutePath, SDKCONFIG_SAVE_FILE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The signature is computed after the callback, so code run from the callback may
                // still see getApkSign return null.
                mApkSign = ApkUtil.getApkFileSign(context);
            }
        }).start();
    }

    private void parseSdkConfig(SdkConfig sdkConfig) {
        // Scalar fields are replaced outright, including with nulls from the new config.
        payUrl = sdkConfig.getPayUrl();
        loginUrl = sdkConfig.getLoginUrl();
        accountUrl = sdkConfig.getAccountUrl();
        kernelUrl = sdkConfig.getKernelUrl();
        logUrl = sdkConfig.getLogUrl();
        logmonitorUrl = logUrl;
        helpUrl = sdkConfig.getHelpUrl();
        bbsUrl = sdkConfig.getBbsUrl();
        backupLoginUrl1 = sdkConfig.getBackupLoginUrl1();
        backupLoginUrl2 = sdkConfig.getBackupLoginUrl2();
        backupPayUrl1 = sdkConfig.getBackupPayUrl1();
        backupPayUrl2 = sdkConfig.getBackupPayUrl2();
        recordBattery = sdkConfig.getRecordBattery();
        checkSim = sdkConfig.getCheckSim();
        languageUrl = sdkConfig.getLanguageUrl();


        //API配置信息
        SdkConfig.Config[] urlApis = sdkConfig.getUrlApis();
        if (urlApis != null) {
            for (SdkConfig.Config config : sdkConfig.getUrlApis()) {
                mUrlApiMap.put(config.getName(), config.getValue());
            }
        }
        //渠道配置
        if (sdkConfig.getChannels() != null) {
            for (SdkConfig.Config channelInfo : sdkConfig.getChannels()) {
                mChannelConfigMap.put(channelInfo.getName(), channelInfo.getValue());
            }
        }
        //插件配置
        if (sdkConfig.getPlugs() != null) {
            for (SdkConfig.Config plug : sdkConfig.getPlugs()) {
                mPlugConfigMap.put(plug.getName(), plug.getValue());
            }
        }
        //支付通道配置
        if (sdkConfig.getPayWays() != null) {
            for (SdkConfig.Config payWay : sdkConfig.getPayWays()) {
                mPayConfigMap.put(payWay.getName(), payWay.getValue());
            }
        }
        //资源字符配置
        if (sdkConfig.getResValues() != null) {
            for (SdkConfig.Config resValue : sdkConfig.getResValues()) {
                mValueConfigMap.put(resValue.getName(), resValue.getValue());
            }
        }
    }

    /**
     * 获取本地存放配置
     */
    private SdkConfig getLocalSdkConfig(Context context) {
        // The saved remote response is tried first and accepted only if its signature verifies.
        String absolutePath = context.getFilesDir().getPath() + "/pritatixSdk";
        //获取上一次相同请求到本地配置
        SdkConfig sdkConfig = null;
        try {
            String localLoad = FileUtil.loadData(absolutePath, SDKCONFIG_SAVE_FILE);
            sdkConfig = verifyAndGetConfig(localLoad);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //本地不存在,或者校验失败,则使用初始化配置文件
        if (sdkConfig == null) {
            // Fallback is the bundled encrypted config in the property named after the game. Its
            // token is MD5 of that raw encrypted text plus G_1, the same recipe verifyAndGetConfig
            // checks, so initConfig can compare it with a remote token.
            String defConfig = PropertiesUtil.getPropertiesValue(mGame);

            String decryptDefConfig = DesUtil.decryptConfig(defConfig);
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "解密后的默认配置：" + decryptDefConfig);

            if (decryptDefConfig != null) {
                try {
                    sdkConfig = JsonUtil.getInstance().fromJson(decryptDefConfig, SdkConfig.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (sdkConfig != null) {
                    //保存校验sign
                    sdkConfig.setToken(MD5Util.getMD5(defConfig + BaseConstantUtil.G_1));
                }
            }
        }
        return sdkConfig;
    }

    /**
     * 校验加载到的sdk config, 并且返回结果
     */
    private SdkConfig verifyAndGetConfig(String content) {

        try {
            // Null input or the network-error message text counts as no config.
            if (content == null || content.contains("您当前网络不佳，请稍后再试")) {
                return null;
            }

            // The response must be JSON with "token" and "SdkConfig" keys; a missing key throws
            // here and ends in null.
            Map map = JsonUtil.fromJson(content);
            if (map != null) {
                //验证数据内容
                String token = map.get("token").toString();
                String sdkConfig = map.get("SdkConfig").toString();
                String sign = MD5Util.getMD5(sdkConfig + BaseConstantUtil.G_1);

                // The config is accepted only if MD5 of the encrypted "SdkConfig" text plus G_1
                // equals the token; it is decrypted only after that check.
                if (sign != null && sign.equals(token)) {
                    //sdk config 为密文, 需要解密赋值
                    String decryptSdkConfig = DesUtil.decryptConfig(sdkConfig);
                    if (decryptSdkConfig != null) {
                        SdkConfig cfg = null;
                        try {
                            cfg = JsonUtil.getInstance().fromJson(decryptSdkConfig, SdkConfig.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The verified token is kept on the result so initConfig can detect a
                        // changed remote config.
                        if (cfg != null) cfg.setToken(token);
                        return cfg;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setYuenanGzone(boolean gzone) {
        mIsGzone = gzone;
    }

    public boolean isYuenanGzone() {
        return mIsGzone;
    }

    /**
     * 使用本地sdk配置 初始化
     */
    public void loadLocalSdkConfig(Context context) {
        // Runs on the caller's thread and applies the saved or bundled config without any network
        // request.
        mLocalSdkConfig = getLocalSdkConfig(context);
        if (mLocalSdkConfig != null) {
            parseSdkConfig(mLocalSdkConfig);
        }
    }

    public String getApkSign() {
        return mApkSign;
    }

    public boolean isOpenYuenanCheck() {
        try {
            // The Vietnam check is on only when the "gzoneCheck" plugin's "open" value is exactly
            // "1".
            Map<String, Object> plugConfig = getInstanse().getPlugConfig("gzoneCheck");
            if (plugConfig != null && !plugConfig.isEmpty()) {
                String open = String.valueOf(plugConfig.get("open"));
                if ("1".equals(open)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getYuenanGzoneSecret() {
        try {
            // This and the following gzoneCheck getters read one key each and return a default
            // when that key is blank, missing or the lookup throws.
            Map<String, Object> plugConfig = getInstanse().getPlugConfig("gzoneCheck");
            if (plugConfig != null && !plugConfig.isEmpty()) {
                String secret = String.valueOf(plugConfig.get("secret"));
                if (!PreCheck.isAnyBlankOrNull(secret)) {
                    return secret;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getYuenanGzoneAppKey() {
        try {
            Map<String, Object> plugConfig = getInstanse().getPlugConfig("gzoneCheck");
            if (plugConfig != null && !plugConfig.isEmpty()) {
                String appKey = String.valueOf(plugConfig.get("appKey"));
                if (!PreCheck.isAnyBlankOrNull(appKey)) {
                    return appKey;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getYuenanGzoneRegisterFormUrl() {
        try {
            Map<String, Object> plugConfig = getInstanse().getPlugConfig("gzoneCheck");
            if (plugConfig != null && !plugConfig.isEmpty()) {
                String formUrl = String.valueOf(plugConfig.get("formUrl"));
                if (!PreCheck.isAnyBlankOrNull(formUrl)) {
                    return formUrl;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public int getYuenanGzoneRegisterLoadTime() {
        try {
            Map<String, Object> plugConfig = getInstanse().getPlugConfig("gzoneCheck");
            if (plugConfig != null && !plugConfig.isEmpty()) {
                String loadTime = String.valueOf(plugConfig.get("loadTime"));
                if (!PreCheck.isAnyBlankOrNull(loadTime)) {
                    // A non-numeric loadTime throws NumberFormatException, which is caught, and
                    // the default time is returned.
                    return Integer.parseInt(loadTime);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return BaseConstantUtil.GZONE_DEFALT_TIME;
    }

    public String getYuenanGzoneRealNameUrl() {
        try {
            Map<String, Object> plugConfig = getInstanse().getPlugConfig("gzoneCheck");
            if (plugConfig != null && !plugConfig.isEmpty()) {
                String realNameUrl = String.valueOf(plugConfig.get("realNameUrl"));
                if (!PreCheck.isAnyBlankOrNull(realNameUrl)) {
                    return realNameUrl;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return BaseConstantUtil.LT_SEA_YUENAN_GZONE_REAL_NAME_URL;
    }

    public String getYuenanGzoneReportUrl() {
        try {
            Map<String, Object> plugConfig = getInstanse().getPlugConfig("gzoneCheck");
            if (plugConfig != null && !plugConfig.isEmpty()) {
                String reportUrl = String.valueOf(plugConfig.get("reportUrl"));
                if (!PreCheck.isAnyBlankOrNull(reportUrl)) {
                    return reportUrl;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return BaseConstantUtil.LT_SEA_YUENAN_GZONE_REPORT_URL;
    }

    /**
     * 上报已安装的违规性应用信息
     */
    public void reportAppInfo(Activity activity, UserBean userBean) {
        try {
            // Without a configured app list nothing is reported.
            Map<String, String> appInfo = getInstanse().getAppInfo();
            if (appInfo == null || appInfo.isEmpty()) {
                return;
            }

            final String url = getInstanse().getLogmonitorUrl() + "/api/plugin_check_log!report.action";
            // A blank result means none of the listed apps is installed, so no request is sent.
            String packageNo = ApkUtil.getInstallApp(activity, appInfo);
            if (PreCheck.isAnyBlank(packageNo)) {
                return;
            }

            String sid = userBean.getSid();
            String sdkVersion = PropertiesUtil.getPropertiesValue("sdkVersionName");
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            // For example, a 1080-wide, 1920-high display gives "1080x1920".
            String screenDpi = width + "x" + height;
            String checkTimeStr = DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss");
            // The sign is the lower-case MD5 of game, packageNo, sid, check time and G_2, joined
            // in that order.
            String sign = MD5Util.getMd5(mGame + packageNo + sid + checkTimeStr + SdkConstant.G_2).toLowerCase();

            Map<String, Object> restApi = new HashMap<>();
            restApi.put("packageNo", packageNo);
            restApi.put("gameCode", mGame);
            restApi.put("channelNo", mChannelNo);
            restApi.put("sid", sid);
            restApi.put("checkTime", checkTimeStr);
            restApi.put("gameVersion", ApkUtil.getVersionName(activity));
            restApi.put("sdkVersion", sdkVersion);
            restApi.put("osVersion", PhoneUtil.getOsVersion());
            restApi.put("screenDpi", screenDpi);
            restApi.put("sign", sign);

            doReportAppInfo(activity, url, restApi, sid, packageNo);
        } catch (Exception e) {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "上报违规性应用列表异常");
            e.printStackTrace();
        }
    }

    private void doReportAppInfo(final Activity activity, final String url, final Map paramMap, final String sid, final String packageNo) {

        // The post is started from a new thread, and its response is only logged; failures do not
        // reach the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUtils.asyncPost(url, paramMap, new Callable<String>() {
                    @Override
                    public void call(String res) {

                        // A blank response or the network-error message text is ignored.
                        if (PreCheck.isAnyBlank(res) || res.contains("您当前网络不佳，请稍后再试")) {
                            BaseUtil.logDebugMsg(ConstantUtil.TAG, "");
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(res);
                            String status = jsonObject.getString("status");
                            if ("success".equals(status)) {
                                BaseUtil.logDebugMsg(ConstantUtil.TAG, "上报违规性app信息成功");
                            }
                        } catch (Exception e) {
                            BaseUtil.logDebugMsg(ConstantUtil.TAG, "");
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 当前语言是否需要检查隐私合规
     */
    public boolean isNeedCheckPrivacy() {
        try {
            Map<String, Object> protocolConfigMap = getInstanse().getPlugConfig("protocolConfig");
            if (protocolConfigMap == null || protocolConfigMap.isEmpty()) {
                return false;
            }

            // checkLang is a comma-separated list such as "en,th", where "all" matches any
            // language.
            String checkLang = String.valueOf(protocolConfigMap.get("checkLang"));
            if (PreCheck.isAnyBlankOrNull(checkLang)) {
                return false;
            }

            BaseUtil.logDebugMsg(ConstantUtil.TAG, "checkLang：" + checkLang);
            String[] langArray = checkLang.split(",");
            String language = LocalLanguageUtil.getInstance().getCurrentLanguage();
            if (langArray == null || langArray.length <= 0 || PreCheck.isAnyBlank(language)) {
                return false;
            }

            // Matching is exact: with "en, th", current language "th" does not match because of
            // the leading space.
            for (String s : langArray) {
                if ("all".equals(s)) {
                    return true;
                }

                if (language.equals(s)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isNeedCloseRefuseBtn() {
        try {
            Map<String, Object> protocolConfigMap = getInstanse().getPlugConfig("protocolConfig");
            if (protocolConfigMap == null || protocolConfigMap.isEmpty()) {
                return false;
            }

            // Only the value "1" closes the refuse button; absent or other values keep it.
            String closeRefuseBtn = String.valueOf(protocolConfigMap.get("closeRefuseBtn"));
            if (PreCheck.isAnyBlankOrNull(closeRefuseBtn)) {
                return false;
            }

            if ("1".equals(closeRefuseBtn)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setThisTimeShowSeaPolicy(boolean show) {
        mIsShowSeaPolicy = show;
    }

    public boolean isThisTimeShowSeaPolicy() {
        return mIsShowSeaPolicy;
    }

    /**
     * 查询本地是否记录过海外首次隐私协议弹框
     */
    public boolean isSeaFirstPolicyExist(Activity activity) {
        // Reads a fixed preferences file and key; false until something stores true there.
        return (boolean) SharedPreferencesUtil.get(activity, "oversea_first_policy_tags_file", "oversea_first_policy_is_dialog_exist", false);
    }

    /**
     * 查询本地是否记录过隐私协议弹框
     */
    public boolean isPrivacyPolicyExist(Activity activity) {
        // This overload uses SharedPreferencesUtil's default file with a fixed key.
        return (boolean) SharedPreferencesUtil.get(activity, "policy_exist_type_23", false);
    }

    public boolean isSeaPolicyAgreementReport(Activity activity, String policyName) {
        // The key is "policyReport_" followed by the policy name, in the overseas first-policy
        // file.
        return (boolean) SharedPreferencesUtil.get(activity, "oversea_first_policy_tags_file", "policyReport_" + policyName, false);
    }

    public boolean isSdkFirst(String type) {
        try {
            Map<String, Object> priorityControlMap = getInstanse().getPlugConfig("priorityControl");
            if (priorityControlMap == null || priorityControlMap.isEmpty()) {
                return false;
            }

            // type picks the entry in "priorityControl"; only the value "1" means the SDK goes
            // first.
            String stateCode = String.valueOf(priorityControlMap.get(type));
            if (PreCheck.isAnyBlankOrNull(stateCode)) {
                return false;
            }

            if ("1".equals(stateCode)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void setNoFeelingLogin(String isSwitchNoFeel) {
        BaseUtil.logDebugMsg(ConstantUtil.TAG, "设置无感登录：" + isSwitchNoFeel);
        // Once called, the explicit setting overrides the plugin config for the rest of the
        // process; any value other than "1" turns it off.
        mIsSetNoFeelLogin = true;
        if ("1".equals(isSwitchNoFeel)) {
            mIsNoFeelLogin = true;
        } else {
            mIsNoFeelLogin = false;
        }
    }

    public boolean isNoFeelingLogin() {
        // An explicit setting wins, even when it is false.
        if (mIsSetNoFeelLogin) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "自主设置的gp无感登录开启:" + mIsNoFeelLogin);
            return mIsNoFeelLogin;
        }
        try {
            Map<String, Object> gplogin = getInstanse().getPlugConfig("gplogin");
            if (gplogin != null && gplogin.size() > 0) {
                // The plugin value "2", unlike the setter's "1", turns the feature on. A
                // non-String value throws ClassCastException, which is caught and gives false.
                String isSwitch = (String) gplogin.get("gp");
                if (!PreCheck.isAnyBlank(isSwitch) && "2".equals(isSwitch)) {
                    BaseUtil.logErrorMsg(ConstantUtil.TAG, "gp无感登录开启");
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setThisTimeShowSeaYuenanRegister(boolean show) {
        mIsShowSeaYuenanRegister = show;
    }

    public boolean isThisTimeShowSeaYuenanRegister() {
        return mIsShowSeaYuenanRegister;
    }

    public void reportPrivacyPolicyPermission(UserBean userBean, boolean isAgree, String click, String timeType, final Callable callable) {
        Map<String, Object> params = new HashMap<>();
        params.put("channel", mChannelNo);
        params.put("account", userBean.getSid());
        params.put("gameCode", mGame);
        // node is "2" for agree and "1" for refuse.
        params.put("node", isAgree? "2" : "1");
        Map<String, Object> extInfo = new HashMap<>();
        extInfo.put("click", click);
        extInfo.put("type", timeType);
        // extInfo is sent as a nested JSON string, not as an object.
        params.put("extInfo", JsonUtil.getInstance().toJson(extInfo));

        String updateTime = DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss");
        params.put("updateTime", updateTime);
        params.put("version", "1.0");
        // The sign depends only on updateTime, so the server can recompute it from the sent time.
        params.put("sign", MD5Util.getMD5(updateTime + "REPORT_SIGN_KEY_PLACEHOLDER"));
        String jsonText = ObjectUtil.toJson(params);
        // The body is form-style: "params=" followed by the JSON text.
        String content = String.format("params=%s", jsonText);

        HttpUtils.asyncPost(SdkConfigManager.getInstanse().getLogmonitorUrl() + "", content, new Callable<String>() {
            @Override
            public void call(String res) {
                // A blank response returns without invoking the callable.
                if (PreCheck.isAnyBlank(res)) {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "reportPrivacyPolicyPermission fail");
                    return;
                }
                try {
                    BaseBean baseBean = JsonUtil.getInstance().fromJson(res, BaseBean.class);
                    if (baseBean != null && "success".equals(baseBean.getStatus())) {
                        BaseUtil.logDebugMsg(ConstantUtil.TAG, "reportPrivacyPolicyPermission success");
                    } else {
                        BaseUtil.logDebugMsg(ConstantUtil.TAG, "reportPrivacyPolicyPermission fail");
                    }
                    // The callable gets null after any parsed response, success or not; a parse
                    // exception skips it.
                    if (callable != null) {
                        callable.call(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void cancelPrivacyPolicyRecord(String policyName) {
        String gameName = PropertiesUtil.getPropertiesValue("game");
        String channelNo = PropertiesUtil.getPropertiesValue("channelType");
        // Uses the same file naming and entry format as isPrivacyPolicyReport and
        // addAgreePrivacyPolicyRecord.
        String policyFileName = gameName + "_" + policyName;
        try {
            // 从本地获取给定的过期时间，格式为：channelNo1过期时间[,channelNo2过期时间]
            String policyTagInfo = FileUtil.loadPritatixData(policyFileName);
            if (TextUtils.isEmpty(policyTagInfo)) {
                return;
            }

            String content = DesUtil.decrypt(policyTagInfo);
            if (TextUtils.isEmpty(content)) {
                FileUtil.deletePritatixFile(policyFileName);
                return;
            }

            // Only the first entry starting with the channel number is removed, and the file is
            // saved right away.
            String[] array = content.split(",");
            for (int i = 0; i < array.length; i++) {
                if (!array[i].startsWith(channelNo)) {
                    continue;
                }
                // A leading entry is removed together with the comma after it. Example: "12X,34Y"
                // with channel "12" becomes "34Y". With a single entry the content becomes empty,
                // and that empty text is encrypted and saved.
                if (i == 0) {
                    content = content.replace(array[i], "");
                    if (array.length > 1) {
                        content = content.substring(1);
                    }
                } else {
                    // A later entry is removed along with its preceding comma, so "34Y,12X"
                    // becomes "34Y".
                    content = content.replace("," + array[i], "");
                }
                FileUtil.savePritatixData(DesUtil.encrypt(content), policyFileName);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelPrivacyPolicy(Activity activity, String fileName, String key) {
        try {
            // After removal, isPrivacyPolicyExist for the same file and key returns false again.
            SharedPreferencesUtil.remove(activity, fileName, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
