/*
 * Static entry point that a game calls to start the SDK and then fetch the active service. initSDK
 * records init time and language, loads properties, local config and plugins unless that already
 * happened, fills the environment map, and then builds two BaseService objects by reflection, both
 * wired to one PritatixCommon. The pritatix service becomes the default returned by getInstance()
 * when it exists, and getInstance(type) can change the default. All state is static, so services
 * built on the first init are kept for the life of the process; destroy clears only the default.
 */
package com.pritatix.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.pritatix.sdk.callback.CallBackService;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.callback.IPritaTixInitCallback;
import com.pritatix.sdk.channel.base.BaseService;
import com.pritatix.sdk.channel.base.IChannelService;
import com.pritatix.sdk.constant.ResId;
import com.pritatix.sdk.plug.PlugManager;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.PropertiesUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class PritatixSDK {

    /**
     * The default service; null until initService runs, and null again after destroy.
     */
    private static IChannelService _instance;
    private static boolean initFlag;
    private static Map<String, String> mSdkEnv;
    /**
     * Marks that plugins and local config are loaded, so initSDK does not repeat that work.
     */
    private static boolean initFromApplication;

    /**
     * Each is built once by reflection and keeps the PritatixCommon from the first initService
     * call, since later calls skip construction.
     */
    private static BaseService mChannelService;
    private static BaseService mPritatixService;


    public static String getEnv(String key) {
        if (mSdkEnv != null) {
            return mSdkEnv.get(key);
        }
        return null;
    }

    /**
     * True only after initService has finished and the current default exists and reports itself
     * initialised.
     */
    public static Boolean getInitFlag() {
        if (initFlag && _instance != null && _instance.isInit()) {
            return true;
        }
        return false;
    }

    /**
     * Logs a hint to call init when no default exists but still returns null, so callers must
     * check.
     */
    public static IChannelService getInstance() {
        if (_instance == null) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "请检查当前页面是否有调用初始化方法");
        }
        return _instance;
    }

    /**
     * Both service fields keep their objects, so getInstance(type) can still return them, while
     * getInitFlag turns false because _instance is null.
     */
    public static synchronized void destroy() {
        if (_instance != null) {
            _instance.destroy();
            _instance = null;
        }
    }


    private static void initService(Activity activity, String languageCode, IPritaTixCallback notifier, Callable<Boolean> callback) {

        // The PritatixCommon object is passed to each service as both its Observable and its
        // CallBackService.
        PritatixCommon pritatixCommon = new PritatixCommon(callback);

        String channels = PropertiesUtil.getPropertiesValue("channels").trim();
        if (PritatixSDK.mPritatixService == null) {
            try {
                // Reflection needs a constructor taking exactly (Observable, CallBackService); if
                // the class or constructor is missing, the exception is caught and the field stays
                // null, so later steps skip this service.
                PritatixSDK.mPritatixService = (BaseService) Class.forName(ResId.clazz.pritatix_service).
                        getConstructor(Observable.class, CallBackService.class).
                        newInstance(pritatixCommon, pritatixCommon);
            } catch (Exception e) {
            }
        }

        // This removes "pritatix" from the comma list, leaving the channel packages. For example,
        // "pritatix,abc" becomes ",abc", which splits into ["", "abc"]. An empty result passes
        // packages as null.
        channels = channels.replace("pritatix", "");

        String[] packages = null;
        if (!TextUtils.isEmpty(channels)) {
            packages = channels.split(",");
        }

        if (mChannelService == null) {
            try {
                // The channel service is built the same way, with the package array, which may be
                // null, as its first constructor argument.
                mChannelService = (BaseService) Class.forName(ResId.clazz.channel_service).
                        // 调用含有 3 个参数的构造方法
                        getConstructor(String[].class, Observable.class, CallBackService.class).
                        // 调用构造方法生成对象
                        newInstance(packages, pritatixCommon, pritatixCommon);

            } catch (Exception e) {
            }
        }


        // PritatixCommon starts its config chain before either service's initSDK runs, and both
        // services receive the same notifier and callback.
        pritatixCommon.initSDK(activity,languageCode);


        if (PritatixSDK.mPritatixService != null) {
            PritatixSDK.mPritatixService.initSDK(activity, notifier, callback);
        }

        if (mChannelService != null) {
            mChannelService.initSDK(activity, notifier, callback);
        }

        // The pritatix service is preferred; the channel service is used only when the pritatix
        // service could not be created.
        _instance = PritatixSDK.mPritatixService != null ? PritatixSDK.mPritatixService : mChannelService;

        initFlag = true;
    }


    /**
     * "pritatix" makes the pritatix service the default. "channel" returns the channel service
     * without changing the default. Any other value is set as the channel name and makes the
     * channel service the default.
     */
    public static IChannelService getInstance(String type) {
        if ("pritatix".equals(type)) {
            _instance = PritatixSDK.mPritatixService;
            return PritatixSDK.mPritatixService;
        } else if ("channel".equals(type)) {
            return mChannelService;
        } else {
            if (mChannelService != null) {
                mChannelService.setChannel(type);
            }
            // When the channel service was never built, the default becomes null; for example,
            // getInstance("xyz") then leaves getInstance() returning null.
            _instance = mChannelService;
            return mChannelService;
        }
    }

    /**
     * A null listener is ignored; otherwise it is registered on each service that exists and on
     * PlugManager, so it reaches the services only when called after initSDK.
     */
    public static void setGlobalNotificationListener(Callable<Object> globalNotificationCallback) {
        if (globalNotificationCallback != null) {
            if (PritatixSDK.mPritatixService != null) {
                PritatixSDK.mPritatixService.setGlobalNotificationListener(globalNotificationCallback);
            }

            if (mChannelService != null) {
                mChannelService.setGlobalNotificationListener(globalNotificationCallback);
            }
            PlugManager.getInstance().setGlobalNotificationListener(globalNotificationCallback);
        }
    }

    @Deprecated
    public static synchronized void initSDK(final Activity activity) {
        initSDK(activity, null);
    }

    public static synchronized void initSDK(final Activity activity, IPritaTixCallback notifier) {
        BaseUtil.logDebugMsg(ConstantUtil.TAG, "游戏调用 initSDK 接口 无回调");
        // The no-op callback means the init result is dropped for callers of this overload.
        initSDK(activity, notifier,new Callable<Boolean>(){
            @Override
            public void call(Boolean result) {

            }
        });
    }

    public static synchronized void initSDK(final Activity activity, IPritaTixCallback notifier,final IPritaTixInitCallback initCallback) {
        initSDK(activity, notifier,new Callable<Boolean>(){
            @Override
            public void call(Boolean result) {
                // initCallback is called without a null check, so it must be non-null.
                initCallback.initCommplete(result);
            }
        });
    }
    public static synchronized void initSDK(final Activity activity, IPritaTixCallback notifier,Callable<Boolean> callback) {
        // Passes an empty language code to the full overload.
        initSDK(activity, "",  notifier, callback);
    }

    public static synchronized void initSDK(final Activity activity, String languageCode, IPritaTixCallback notifier,Callable<Boolean> callback) {
        BaseUtil.logDebugMsg(ConstantUtil.TAG, "游戏调用 initSDK 接口");
        SdkConfigManager.getInstanse().setInitTime(System.currentTimeMillis());
        SdkConfigManager.getInstanse().setInitLanguageCode(languageCode);
        // Skips plugin and config loading once it has run, whether from an earlier initSDK or a
        // direct call, because the flag is never reset.
        if (!initFromApplication) {
            initPlugAndConfigOnApplication(activity);
        }
        // The env map is rebuilt on each call, replacing earlier values; getEnv reads FilesDir and
        // HotfixVersion from it.
        initEnv(activity);
        initService(activity,languageCode, notifier,callback);
    }


    private static void initEnv(Context context) {
        mSdkEnv = new HashMap<>();
        mSdkEnv.put("FilesDir", context.getFilesDir().getAbsolutePath());
        mSdkEnv.put("HotfixVersion", PropertiesUtil.getPropertiesValue("hotfixVersion"));
    }

    /**
     * Takes any Context, so it can run before an activity exists; properties are loaded before the
     * local config and plugin setup.
     */
    public static synchronized void initPlugAndConfigOnApplication(Context mainActivity) {
        PropertiesUtil.defaultProperties(mainActivity);
        SdkConfigManager.getInstanse().loadLocalSdkConfig(mainActivity);
        PlugManager.getInstance().initOnApplication(mainActivity);
        initFromApplication = true;
    }

}
