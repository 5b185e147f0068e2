/*
 * Posts a signed request to a configurable endpoint and passes the parsed reply to the game
 * through a callback, as a JSON string with status, message and data. init reads the game and
 * channel identifiers from properties and an optional "ipanalyze" plug config, which can switch
 * the feature off or replace the endpoint, then creates a four-thread pool. start checks the
 * callback, the switch, the init result and the pool, then runs the request on the pool.
 * HttpUtils.asyncPost delivers the raw reply, which is parsed and mapped to a status code. Every
 * outcome goes through notifyGame, which posts the callback onto the UI thread of the context
 * given to init.
 */
package com.pritatix.sdk.plug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.plug.base.ToolPlug;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.DateUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.MD5Util;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class IPAnalyze extends ToolPlug implements PlugManager.IActivityActionListener {
    /**
     * Context from init. notifyGame casts it to Activity, so any other context takes notifyGame's
     * fallback path.
     */
    private Context mActivity;
    // 插件总开关
    private boolean mIsOpen = true;

    /**
     * Default endpoint. init replaces it when the plug config has a urlAddress that passes the
     * blank check.
     */
    private String mUrlAddress = "https://ip-helper.example/api/ipRegion/analysisIp";

    // 游戏标识
    private String mGame = "";
    // 渠道标识

    private String mChannelId = "";

    /**
     * True only when init read its properties and config without an exception. Otherwise start
     * answers STATUS_FAIL.
     */
    private boolean mIsInitSuccess = false;

    /**
     * Created once in init and reused by every start. start treats null as not initialised.
     */
    private ExecutorService mExecutor = null;

    /**
     * Codes sent to the game in "status": "1" for success, "-1" for local or request failure, "-2"
     * for a server code missing from analyzeFailNotify's table, and "30" when the feature is
     * switched off.
     */
    private final String STATUS_SUCCESS = "1";
    private final String STATUS_FAIL = "-1";
    private final String STATUS_UNKNOWN = "-2";
    private  final String STATUS_CLOSE = "30";

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public boolean onNewIntent(Intent intent) {
        return false;
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // do nothing
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public void eventReport(Context context, String eventType, String param, Callable<Object> callable) {
        super.eventReport(context, eventType, param, callable);
    }

    @Override
    public void init(Context context) {
        mActivity = context;
        PlugManager.getInstance().registerActivityActionListener(this);

        // Reset on every init, so a config that no longer says "0" switches the feature back on.
        mIsOpen = true;
        try{
            mGame = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);
            mChannelId = PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE);

            Map<String,Object> ipParseConfig = SdkConfigManager.getInstanse().getPlugConfig("ipanalyze");
            if(ipParseConfig != null && ipParseConfig.size() > 0){
                // String.valueOf turns a missing key into "null" and a numeric 0 into "0". So only
                // a status of "0" or 0 closes the feature.
                String status = String.valueOf(ipParseConfig.get("status"));
                if("0".equals(status)){
                    mIsOpen = false;
                }

                String tempUrlAddress = String.valueOf(ipParseConfig.get("urlAddress"));
                if(!PreCheck.isAnyBlankOrNull(tempUrlAddress)){
                    mUrlAddress = tempUrlAddress;
                }
            }
            // Reached only if every property and config lookup above returned without throwing.
            mIsInitSuccess = true;
        }catch (Exception e){
            e.printStackTrace();
            BaseUtil.logErrorMsg(ConstantUtil.TAG ,"ipparse初始化失败");
            mIsInitSuccess = false;
        }
        // Created outside the try, so a failed init still has an executor; start() then refuses
        // anyway because mIsInitSuccess is false. A second init keeps the first pool.
        if (mExecutor == null) {
            mExecutor = Executors.newFixedThreadPool(4);
        }
    }

    @Override
    public void start(Context context, final Callable<Object> callable, String param) {
        super.start(context, callable, param);
        try{
            // With no callback there is no one to tell, so it only logs and returns.
            if(callable == null){
                BaseUtil.logErrorMsg(ConstantUtil.TAG ,"传入回调为空！");
                return;
            }

            // The switch is checked before the init result, so a closed feature reports "30" even
            // when init also failed.
            if(!mIsOpen){
                BaseUtil.logErrorMsg(ConstantUtil.TAG ,"功能不可用！");
                notifyGame(STATUS_CLOSE, "功能不可用！", callable);
                return;
            }

            if(!mIsInitSuccess){
                BaseUtil.logErrorMsg(ConstantUtil.TAG ,"初始化失败！");
                notifyGame(STATUS_FAIL, "初始化失败！", callable);
                return;
            }

            if(mExecutor == null){
                BaseUtil.logErrorMsg(ConstantUtil.TAG ,"初始化失败！无法执行");
                notifyGame(STATUS_FAIL, "初始化失败！无法执行", callable);
                return;
            }

            // The request runs on the pool rather than the caller's thread. Its result still
            // reaches the game on the UI thread through notifyGame.
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    getIpAnalyzeResult(callable);
                }
            });
            
        }catch (Exception e){
            // Any exception while dispatching, such as a task rejected by the pool, is reported as
            // STATUS_FAIL.
            e.printStackTrace();
            BaseUtil.logErrorMsg(ConstantUtil.TAG ,"start 发生异常！");
            notifyGame(STATUS_FAIL, "start 发生异常！", callable);
        }
    }

    /**
     * Builds the signed JSON body and posts it. Each branch of the reply handler ends in exactly
     * one notifyGame call.
     */
    private void getIpAnalyzeResult(final Callable<Object> callable){
        try{
            Map<String,String> headMaps = new HashMap<>();
            headMaps.put("Content-Type","application/json");

            // Local time to the second. The same string goes into both the sign and the body, so
            // the server can recompute the hash from the body.
            String timeStamp = DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss");

            // 签名：游戏code + 时间戳 + 盐
            String tempSign = mGame + timeStamp + "YOUR_SIGN_SALT";

            // The sign is the MD5 of game code + timestamp + salt, lowercased when not blank. For
            // example, game "G" and time "T" give MD5("G" + "T" + salt).
            String sign = MD5Util.getMD5(tempSign);

            if(!PreCheck.isAnyBlank(sign)){
                sign = sign.toLowerCase();
            }

            // Body fields are timeStamp, originSign carrying the game code, and sign.
            Map<String,Object> paramMaps = new HashMap<>();
            paramMaps.put("timeStamp",timeStamp);
            paramMaps.put("originSign",mGame);
            paramMaps.put("sign",sign);

            String params = JsonUtil.getInstanceNoCode().toJson(paramMaps);

            HttpUtils.asyncPost(mUrlAddress, params, headMaps, new Callable<String>() {
                @Override
                public void call(String result) {
                    // 处理完逻辑，返回给游戏
                    // 解析失败返回 您当前网络不佳，请稍后再试
                    // 解析成功：{"status": "0", "message": ..., "data": "{...}"}
                    if(PreCheck.isAnyBlankOrNull(result) || result.contains("您当前网络不佳，请稍后再试")){
                        BaseUtil.logErrorMsg(ConstantUtil.TAG ,"ip解析请求失败 " + result);
                        notifyGame(STATUS_FAIL, "ip解析请求失败", callable);
                        return;
                    }

                    try{
                        // getParams returns null when the reply text is not a JSON object, which
                        // leads to the failure branch below.
                        Map<String,Object> ipParseResultMaps = getParams(result);
                        if(ipParseResultMaps != null){
                            String status = String.valueOf(ipParseResultMaps.get("status"));
                            String message = String.valueOf(ipParseResultMaps.get("message"));
                            BaseUtil.logDebugMsg(ConstantUtil.TAG, "ip解析返回状态：" + status + " ," + message);
                            // The server uses "0" for success, while this plugin reports success
                            // to the game as "1".
                            if("0".equals(status)){
                                // The data field is parsed a second time as its own JSON object.
                                // jsonToHashMap turns each of its values into a string.
                                String data = String.valueOf(ipParseResultMaps.get("data"));

                                if(!PreCheck.isAnyBlankOrNull(data)){
                                    Map<String,Object> dataMaps = getParams(data);

                                    notifyGame(STATUS_SUCCESS, "success", dataMaps, callable);
                                }else{
                                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "解析data为空");
                                    notifyGame(STATUS_FAIL, "解析data为空", callable);
                                }
                            }else{
                                // Any non-zero server status is translated by analyzeFailNotify.
                                analyzeFailNotify(status, message, callable);
                            }
                        }else{
                            BaseUtil.logErrorMsg(ConstantUtil.TAG ,"ip解析返回数据解析失败！");
                            notifyGame(STATUS_FAIL, "ip解析返回数据解析失败！", callable);
                        }

                    }catch(Exception e){
                        e.printStackTrace();
                        BaseUtil.logErrorMsg(ConstantUtil.TAG ,"ip解析返回数据解析异常");
                        notifyGame(STATUS_FAIL, "ip解析返回数据解析异常", callable);
                    }
                }
            });

        }catch(Exception e){
            e.printStackTrace();
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "解析ip异常");
            notifyGame(STATUS_FAIL, "解析ip异常", callable);
        }

    }

    /**
     * Accepts a JSON string, which is parsed, or a Map, which is cast unchecked. It returns null
     * for null input, for any other type, or when parsing throws, because the exception is
     * swallowed here.
     */
    private Map<String,Object> getParams(Object data){
        try{
            Map<String,Object> dataMaps = null;
            if(data == null){
                BaseUtil.logErrorMsg(ConstantUtil.TAG ,"data 不能为空！");
            }else{
                if(data instanceof String){
                    dataMaps = jsonToHashMap(new JSONObject((String)data));
                }else if(data instanceof Map){
                    dataMaps = (Map<String,Object>)data;
                }else{
                    BaseUtil.logErrorMsg(ConstantUtil.TAG ,"data 必须为map对象或者json字符串！");
                }
            }

            return dataMaps;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Flattens one level only, since every value goes through optString. For example,
     * {"a":1,"b":{"c":2}} gives a→"1" and b→"{\"c\":2}". An exception inside the loop stops it,
     * but the entries collected so far are still returned.
     */
    private Map<String, Object> jsonToHashMap(JSONObject json) throws Exception {
        Map<String, Object> hashMap = new HashMap<String, Object>();
        try {
            Iterator<String> keys = json.keys();

            while (keys.hasNext()) {
                String key = String.valueOf(keys.next());
                String value = json.optString(key);

                hashMap.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return hashMap;
    }

    /**
     * The server's message wins when not blank; the table text is only a fallback. Status "70003"
     * with a blank message gives "70003"/"签名错误". Status "1" becomes "-1". Status "99" gives
     * "-2"/"未知错误99".
     */
    private void analyzeFailNotify(String status, String message, Callable<Object> callable){
        // 已知错误码原样返回给游戏，未知错误码返回 STATUS_UNKNOWN
        String resultStatus = status;
        String resultMessage = "未知错误" + status;
        // status comes from String.valueOf, so it is never null, which a String switch requires.
        switch (status) {
            case "1":
                resultStatus = STATUS_FAIL;
                resultMessage = "服务端解析失败";
                break;
            case "70002":
                resultMessage = "参数错误";
                break;
            case "70003":
                resultMessage = "签名错误";
                break;
            case "70004":
                resultMessage = "解析错误";
                break;
            case "70006":
                resultMessage = "访问过于频繁";
                break;
            case "70007":
                resultMessage = "ip地址不合法或不存在";
                break;
            case "50001":
                resultMessage = "系统异常";
                break;
            default:
                resultStatus = STATUS_UNKNOWN;
                break;
        }

        if(PreCheck.isAnyBlankOrNull(message)){
            message = resultMessage;
        }
        notifyGame(resultStatus, message, callable);
    }

    /**
     * Shorthand for a result with data set to null.
     */
    private void notifyGame(final String status, final String message, final Callable<Object> callable){
       notifyGame(status, message, null, callable);
    }

    /**
     * Serialises {status, message, data} with JsonUtil on the UI thread. If mActivity is null or
     * not an Activity, the catch sends the same status with a fixed advice message on the current
     * thread instead.
     */
    private void notifyGame(final String status, final String message, final Object result, final Callable<Object> callable){
        try{
            ((Activity)mActivity).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Map<String,Object> res = new HashMap<>();
                    res.put("status",status);
                    res.put("message",message);
                    res.put("data", result);

                    if(callable != null){
                        callable.call(JsonUtil.getInstanceNoCode().toJson(res));
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();

            Map<String,Object> res = new HashMap<>();
            res.put("status",status);
            res.put("message","回调异常，请检查传入的context是否是Activity或者重试");
            res.put("data", result);

            if(callable != null){
                callable.call(JsonUtil.getInstanceNoCode().toJson(res));
            }
        }
    }

}
