/*
 * Opens a Facebook page or a Discord link for the game through ACTION_VIEW intents and reports
 * each outcome back to the caller as a JSON string. start checks the callback, then the on/off
 * switch that init read from the "community" plug config, then the data string. It parses the data
 * JSON into a flat string map and dispatches on its "method" value through excMethod to
 * gotoFacebook and toFacebookFans, or to gotoDiscord. Every path that has a callback ends in
 * notifyGame, which wraps status, method and result and posts the call through the Activity stored
 * by init.
 */
package com.pritatix.sdk.plug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.gson.Gson;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.plug.base.ToolPlug;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.ApkUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户社区插件，提供跳转Facebook粉丝主页及Discord社区的功能。
 * 结果通过notifyGame统一回调，包含status（状态码）、method（调用的方法）、result（data里面是具体信息）。
 */
public class Community extends ToolPlug implements PlugManager.IActivityActionListener{
    /**
     * Context stored by init and used for package lookups, toasts and startActivity; notifyGame
     * casts it to Activity, so results only reach the UI thread when it is one.
     */
    private Context mActivity;
    //控制开关
    private boolean mIsOpen;
    private final String FACEBOOK_URL = AesUtil.decrypt("");
    /**
     * Decrypted once when the instance is built; gotoDiscord opens it as is, or with "/" and the
     * caller's discordServer appended.
     */
    private final String DISCORD_URL = AesUtil.decrypt("");
    //discord服务器名
    private final String DISCORD_SERVER="";
    /**
     * Package checked for installation in gotoFacebook and queried for its version code in
     * toFacebookFans.
     */
    private final String FACEBOOK_PKG_NAME = "com.facebook.katana";

    /**
     * Stores the context and registers for activity callbacks before reading the config. The
     * switch is turned off only when the plug config exists, is non-empty and the string form of
     * its "status" is exactly "0", so an Integer 0 or the text "0" both match. If reading the
     * config throws, the error is only logged and the switch stays on.
     */
    @Override
    public void init(Context context) {
        this.mActivity = context;
        PlugManager.getInstance().registerActivityActionListener(this);
        //默认开启，配置中status为0时关闭
        mIsOpen = true;

        try {
            Map<String, Object> plugConfig = SdkConfigManager.getInstanse().getPlugConfig("community");
            if (plugConfig != null && plugConfig.size() > 0) {
                if ("0".equals(String.valueOf(plugConfig.get("status")))) {
                    mIsOpen = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "初始化失败", e);
        }


    }

    /**
     * 执行指定方法
     *
     * @param method
     * @param param
     */
    private void excMethod(String method, Map<String, Object> param, Callable<Object> callable) {
        // Names are matched exactly and case-sensitively, and an unknown name gives status "3". A
        // map without "method" yields null, and switching on null throws NullPointerException, so
        // that case lands in the catch and reports status "-1" with a null method.
        try {
            switch (method) {
                case "facebook":
                    //打开facebook社区
                    gotoFacebook(method, param, callable);
                    break;
                case "discord":
                    //打开discord社区
                    gotoDiscord(method, param, callable);
                    break;
                default:
                    BaseUtil.logErrorMsg(ConstantUtil.TAG, "找不到指定方法,请重新确认!!");
                    Map<String, Object> resultParam = new HashMap<>();
                    resultParam.put("data", "找不到指定方法,请重新确认!!");
                    notifyGame("3", method, resultParam, callable);

            }
        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "执行方法异常", e);
            Map<String, Object> resultParam = new HashMap<>();
            resultParam.put("data", "执行方法异常");
            notifyGame("-1", method, resultParam, callable);
        }
    }

    /**
     * * to facebook
     *
     * @param method
     * @param param  可选参数如下：
     *               fansPageId：粉丝主页id
     */
    private void gotoFacebook(String method, Map<String, Object> param, Callable<Object> callable) {
        // Only an installed Facebook app leads on to the deep link. Otherwise a toast shows the
        // localized not-installed text, falling back to "App not installed" when the resource is
        // blank, and the same text is returned as data with status "4". Discord is opened without
        // any such check.
        try {
            if (ApkUtil.hasInstallApp(mActivity, FACEBOOK_PKG_NAME)) {
                //已安装Facebook
                toFacebookFans(method, param, callable);
            } else {
                //未安装Facebook
                String message = ResUtil.getLocalString("lt_other_common_uninstall_app");
                if (PreCheck.isAnyBlankOrNull(message)) {
                    message = "App not installed";
                }
                Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
                Map<String, Object> resultParam = new HashMap<>();
                resultParam.put("data", message);
                notifyGame("4", method, resultParam, callable);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Map<String, Object> resultParam = new HashMap<>();
            resultParam.put("data", "跳转facebook异常1");
            notifyGame("-1", method, resultParam, callable);
        }
    }

    /**
     * 跳转facebook 粉丝主页
     *
     * @param method
     * @param param
     */
    private void toFacebookFans(String method, Map<String, Object> param, Callable<Object> callable) {
        try {
            String urlScheme = "fb://";
            // The map comes from jsonToHashMap, where every value is already a String, so this
            // cast holds.
            String fansPageId = (String) param.get("fansPageId");
            if (PreCheck.isAnyBlankOrNull(fansPageId)) {
                //未指定fansPageId参数，则使用friends
                fansPageId = "friends";
            }

            // 根据Facebook版本选择跳转链接格式
            int versionCode = mActivity.getPackageManager().getPackageInfo(FACEBOOK_PKG_NAME, 0).versionCode;
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "versionCode=" + versionCode);

            String urlToLaunch;
            if (versionCode >= 3002850) {
                urlToLaunch = urlScheme + "facewebmodal/f?href=" + FACEBOOK_URL + fansPageId;
            } else {
                urlToLaunch = urlScheme + "page/" + fansPageId;
            }

            BaseUtil.logErrorMsg(ConstantUtil.TAG, "gotoFacebookFans==========" + urlToLaunch);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlToLaunch));
            mActivity.startActivity(intent);
            notifyGame("1", method, new HashMap<String, Object>(), callable);

        } catch (Exception e) {
            e.printStackTrace();
            Map<String, Object> resultParam = new HashMap<>();
            resultParam.put("data", "跳转facebook异常2");
            notifyGame("-1", method, resultParam, callable);
        }
    }

    /**
     * to Discord
     *
     * @param method
     */
    private void gotoDiscord(String method, Map<String, Object> param, Callable<Object> callable) {
        try {
            // Without a discordServer value the base DISCORD_URL is opened unchanged. With, say,
            // discordServer "abc" the link becomes DISCORD_URL + "/abc". Whichever app resolves
            // the URL handles it.
            String discordUrl = DISCORD_URL;
            String discordServer = (String) param.get("discordServer");
            if (!PreCheck.isAnyBlankOrNull(discordServer)) {
                // 使用传入的服务器名参数
                discordUrl = DISCORD_URL + "/" + discordServer;
            }
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "gotoDiscord discordUrl=" + discordUrl);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(discordUrl));
            mActivity.startActivity(intent);
            notifyGame("1", method, new HashMap<String, Object>(), callable);

        } catch (Exception e) {
            e.printStackTrace();
            Map<String, Object> resultParam = new HashMap<>();
            resultParam.put("data", "跳转Discord异常1");
            notifyGame("-1", method, resultParam, callable);
        }
    }

    /**
     * 执行
     *
     * @param context  上下文
     * @param callable 回调
     * @param data     参数data
     */
    @Override
    public void start(Context context, Callable<Object> callable, String data) {
        // The base start runs before any check, so it runs even when the callback is null and
        // nothing will be reported.
        super.start(context, callable, data);
        // The checks run in a fixed order and each one answers once and returns. A null callback
        // is only logged, because no reply is possible. A switched-off plug gets "30", and null
        // data gets "2". Until dispatch the method is not known, so these replies carry "" as
        // method.
        try {
            //callable必传不为空
            if (callable == null) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "传入回调为空！");
                return;
            }
            if (!mIsOpen) {
                //SDK公共只要有回调,就返回错误提示,游戏方再回调里中做判断
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "功能不可用！");
                Map<String, Object> resultParam = new HashMap<>();
                resultParam.put("data", "此功能暂未开启！");
                notifyGame("30", "", resultParam, callable);
                return;
            }
            if (data == null) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "param 参数不能为空！");
                Map<String, Object> resultParam = new HashMap<>();
                resultParam.put("data", "param 参数不能为空！");
                notifyGame("2", "", resultParam, callable);
                return;
            }
            //解析参数
            Map<String, Object> objectMap = getParams(data);
            // getParams returns null for malformed JSON, and "{}" gives an empty map; both are
            // answered with status "2" and empty data.
            if (objectMap == null || objectMap.size() < 1) {
                Map<String, Object> resultParam = new HashMap<>();
                resultParam.put("data", "");
                notifyGame("2", "", resultParam, callable);
                return;
            }
            //方法名（跳转哪个社区）
            String method = (String) objectMap.get("method");
            //根据传入方法执行对应需求
            excMethod(method, objectMap, callable);

        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "调用start异常", e);
            Map<String, Object> resultParam = new HashMap<>();
            resultParam.put("data", "调用start异常");
            notifyGame("-1", "", resultParam, callable);
        }
    }

    /**
     * 关闭插件
     */
    @Override
    public void close() {
        // Only delegates to ToolPlug.
        super.close();
    }

    /**
     * 上报事件
     */
    @Override
    public void eventReport(Context context, String tag, String data, Callable<Object> callable) {
        // Only delegates to ToolPlug; the plug adds nothing to event reporting.
        super.eventReport(context, tag, data, callable);

    }

    /**
     * 解析参数
     */
    private Map<String, Object> getParams(Object obj) {
        // A JSON string is turned into a flat string map, and a Map is returned as the same
        // instance without copying. Any other type, or a JSON parse error, yields null. start
        // always passes a String, so its calls take the JSON branch.
        try {
            Map<String, Object> map;
            if (obj == null) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "data 不能为空！");
                return null;
            }
            if (obj instanceof String) {
                JSONObject dataObj = new JSONObject((String) obj);
                map = jsonToHashMap(dataObj);
            } else if (obj instanceof Map) {
                map = (Map<String, Object>) obj;
            } else {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "data 必须为map对象或者json字符串！");
                return null;
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * json对象转换为Map，值统一取字符串
     */
    private Map<String, Object> jsonToHashMap(JSONObject jsonObject) throws Exception {
        // optString turns every value into text, so numbers, booleans and nested objects or arrays
        // arrive as their string forms. For example, {"method":"facebook","n":5} becomes method →
        // "facebook" and n → "5". If iteration fails partway, the keys read so far are returned.
        Map<String, Object> map = new HashMap<>();
        try {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = String.valueOf(keys.next());
                map.put(key, jsonObject.optString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * The PlugManager lifecycle hooks have no work to do for this plug.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * Returning false leaves the intent unclaimed by this plug.
     */
    @Override
    public boolean onNewIntent(Intent intent) {
        return false;
    }

    /**
     * 统一返回结果
     *
     * @param status   状态码
     * @param method   方法名
     * @param result   结果Map
     * @param callable 第三方回调
     */
    public void notifyGame(final String status, final String method, final Map<String, Object> result, final Callable<Object> callable) {
        // The reply map is built and serialized with Gson inside the posted Runnable, so the
        // callback runs on the UI thread even when start was called elsewhere. For example, status
        // "4", method "facebook" and result {"data":"App not installed"} come out as one JSON
        // object with those three keys; key order follows the HashMap. If the cast to Activity or
        // the post throws, the catch sends a "-1" reply at once on the calling thread.
        try {
            //在UI线程中执行
            ((Activity) mActivity).runOnUiThread(new Runnable() {
                //主线程执行
                @Override
                public void run() {
                    //封装返回数据
                    final Map<String, Object> resultMap = new HashMap<String, Object>();
                    resultMap.put("status", status);
                    resultMap.put("method", method);
                    resultMap.put("result", result);
                    if (callable != null) {
                        callable.call(new Gson().toJson(resultMap));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Map<String, Object> resultParam = new HashMap<>();
            resultParam.put("data", "回调异常，请检查是否传入的context是否是Activity或者重试");
            //封装返回数据
            final Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("status", "-1");
            resultMap.put("method", method);
            resultMap.put("result", resultParam);
            if (callable != null) {
                callable.call(new Gson().toJson(resultMap));
            }
        }
    }
}
