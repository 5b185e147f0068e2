/*
 * Offers text translation to the game through a remote service. init reads the game and channel
 * properties and the "cloudTrans" plug config (on/off status, optional endpoint and secret id),
 * then creates a four-thread pool. start checks the caller's JSON request and queues
 * requestTranslation on that pool; requestTranslation encrypts the request, posts it and turns the
 * server's status into the code sent back. Answers reach the caller through notifyGame as a JSON
 * string with status, message and data, where data carries the original request under "param". The
 * lifecycle hooks it registers for do nothing.
 */
package com.pritatix.sdk.plug;

import android.content.Context;
import android.content.Intent;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.plug.base.ToolPlug;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CloudTranslation extends ToolPlug implements PlugManager.IActivityActionListener {
    /**
     * Read from properties in init and sent with every request; they stay empty if reading fails.
     */
    private String mGame = "", mChannelId = "";
    /**
     * Defaults to false, so the feature counts as closed until init. init sets it to true and
     * clears it only when the config status is "0"; start answers STATUS_CLOSE while it is false.
     */
    private boolean mIsOpen;
    private Context mActivity;
    /**
     * Taken from the config and added to the request only when it is not blank.
     */
    private String mYdSecretId = "";
    /**
     * Default endpoint; init replaces it only with a config url that begins with "http".
     */
    private String mUrl = "https://api.example/sdk/translate/text";

    /**
     * Shared by all start calls and created once in init.
     */
    private ExecutorService mExecutor = null;

    /**
     * Status values sent back in the answer's status field. Server codes 40001, 40002 and 70002
     * are passed through as they are, in place of these.
     */
    private final String STATUS_SUCCESS = "1";//成功
    private final String STATUS_SYSTEM_ERROR = "0";//系统错误
    private final String STATUS_FAIL = "-1";//翻译失败
    private final String STATUS_UNKNOWN = "-2";//未知
    private final String STATUS_PARAMS_ERROR = "2";//参数错误或缺失
    private final String STATUS_CLOSE = "30";//关闭

    @Override
    public void init(Context context) {
        mActivity = context;
        PlugManager.getInstance().registerActivityActionListener(this);

        mIsOpen = true;
        try {
            mGame = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);
            mChannelId = PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE);
            Map<String, Object> params = SdkConfigManager.getInstanse().getPlugConfig("cloudTrans");
            if (null != params && params.size() > 0) {
                String status = String.valueOf(params.get("status"));
                // Only the text "0" switches the feature off; a missing status becomes "null" and
                // leaves it on.
                if ("0".equals(status)) {
                    //关闭
                    mIsOpen = false;
                }
                String url = String.valueOf(params.get("url"));
                if (!PreCheck.isAnyBlankOrNull(url)) {
                    if (url.startsWith("http")) {
                        mUrl = url;
                    }
                }
                mYdSecretId = String.valueOf(params.get("ydSecretId"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "CloudTranslation初始化失败", e);
        }

        // Created after the try, so the pool exists even if reading the config failed; a second
        // init keeps the first pool. If start runs before init, execute throws, and the catch
        // below answers with STATUS_FAIL.
        if (mExecutor == null) {
            mExecutor = Executors.newFixedThreadPool(4);
        }
    }

    /**
     * Checks run in order, and each failure answers once and returns: closed feature, blank
     * params, unparsable params, blank content, blank target language, blank sid. A null callback
     * returns with no answer at all. Only after these checks pass is the request itself built, on
     * a pool thread rather than the caller's.
     */
    @Override
    public void start(Context context, Callable<Object> callback, String params) {
        super.start(context, callback, params);
        try {
            if (null == callback) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "传入回调为空！");
                return;
            }
            if (!mIsOpen) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "功能不可用！");
                notifyGame(STATUS_CLOSE, "功能不可用！", params, callback);
                return;
            }

            if (PreCheck.isAnyBlankOrNull(params)) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "param 参数不能为空！");
                // Blank params are echoed as an empty string in the answer's param field.
                notifyGame(STATUS_PARAMS_ERROR, "param 参数不能为空！", "", callback);
                return;
            }

            Map<String, Object> maps = getParams(params);
            if (null == maps || maps.size() < 1) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "参数解析异常，请检查！");
                notifyGame(STATUS_PARAMS_ERROR, "参数解析异常，请检查！", params, callback);
                return;
            }

            // A missing targetLanguage or sid becomes the text "null" through String.valueOf,
            // while sourceLanguage and content fall back to empty strings.
            final String targetLanguage = String.valueOf(maps.get("targetLanguage"));//目标语言代码
            final String sourceLanguage = maps.get("sourceLanguage") == null ? "" : String.valueOf(maps.get("sourceLanguage"));//来源语言代码
            final String sid = String.valueOf(maps.get("sid"));//编号
            final String content = maps.get("content") == null ? "" : String.valueOf(maps.get("content"));//翻译内容
            if (PreCheck.isAnyBlank(content)) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "content为空！");
                notifyGame(STATUS_PARAMS_ERROR, "content为空！", params, callback);
                return;
            }

            if (PreCheck.isAnyBlankOrNull(targetLanguage)) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "目标语言代码为空！");
                notifyGame(STATUS_PARAMS_ERROR, "目标语言代码为空！", params, callback);
                return;
            }

            if (PreCheck.isAnyBlankOrNull(sid)) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "sid为空！");
                notifyGame(STATUS_PARAMS_ERROR, "sid为空！", params, callback);
                return;
            }

            // The values are captured as finals for the pool thread; with four threads, at most
            // four calls to requestTranslation run at once and later ones wait in the queue.
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    requestTranslation(content,
                            targetLanguage,
                            sid,
                            sourceLanguage,
                            params,
                            callback);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "start 发生异常！");
            notifyGame(STATUS_FAIL, "start 发生异常！", params, callback);
        }
    }

    /**
     * Builds the request body from the stored properties and the caller's fields. sourceLanguage,
     * the secret id and the device IMEI are added only when non-blank, and os is always 1. The
     * JSON is encrypted with AesUtil and posted to mUrl, and the reply's status decides which code
     * goes back to the game.
     */
    private void requestTranslation(String oriContent,
                                    String to,
                                    String sid,
                                    String from,
                                    final String data,
                                    final Callable<Object> callable) {
        try {
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");

            Map<String, Object> params = new HashMap<>();
            params.put("game", mGame);//游戏code
            params.put("channelId", mChannelId);//渠道号
            params.put("content", oriContent);//翻译内容
            params.put("targetLanguage", to);//目标语言代码
            params.put("sid", sid);
            params.put("os", 1);
            if (!PreCheck.isAnyBlankOrNull(from)) {
                params.put("sourceLanguage", from);//来源语言代码
            }
            if (!PreCheck.isAnyBlankOrNull(mYdSecretId)) {
                params.put("ydSecretId", mYdSecretId);
            }
            String imei = PhoneUtil.getImei(mActivity);
            if (!PreCheck.isAnyBlankOrNull(imei)) {
                params.put("imei", imei);
            }

            String enParams = AesUtil.encrypt(JsonUtil.getInstanceNoCode().toJson(params));

            HttpUtils.asyncPost(mUrl, enParams, header, new Callable<String>() {
                @Override
                public void call(String message) {
                    BaseUtil.logErrorMsg(ConstantUtil.TAG, "======result:" + message);
                    // A blank reply, or one containing the network-trouble text, counts as a
                    // failed request, and the reply text is appended to the message.
                    if (PreCheck.isAnyBlankOrNull(message) || message.contains("您当前网络不佳，请稍后再试")) {
                        BaseUtil.logErrorMsg(ConstantUtil.TAG, "翻译请求失败！");
                        notifyGame(STATUS_FAIL, "翻译请求失败！" + message, data, callable);
                        return;
                    }
                    try {
                        // getParams flattens the reply with optString, so data arrives as a string
                        // even when it is a nested object; notifyGame parses it again as JSON.
                        Map<String, Object> result = getParams(message);
                        if (null == result || result.size() <= 0) {
                            BaseUtil.logErrorMsg(ConstantUtil.TAG, "翻译返回数据解析失败！");
                            notifyGame(STATUS_FAIL, "翻译返回数据解析失败！", data, callable);
                            return;
                        }

                        String code = String.valueOf(result.get("status"));
                        int statusCode = -1;
                        String msg = String.valueOf(result.get("message"));
                        Object dataResult = result.get("data");

                        // Server codes map to an internal number. Any other code, including a
                        // missing status read as "null", keeps -1 and falls to the default branch.
                        // Example: status "70002" gives 4, which logs the rate limit and passes
                        // "70002" through.
                        switch (code) {
                            case "1": {
                                statusCode = 1;
                                break;
                            }
                            case "0": {
                                statusCode = 0;
                                break;
                            }
                            case "40001": {
                                statusCode = 2;
                                break;
                            }
                            case "40002": {
                                statusCode = 3;
                                break;
                            }
                            case "70002": {
                                statusCode = 4;
                                break;
                            }
                        }

                        // server status "1" is reported as "0" and "0" as "1"
                        switch (statusCode) {
                            case 1: {
                                notifyGame(STATUS_SYSTEM_ERROR, msg, data, dataResult, callable);
                                break;
                            }
                            case 0: {
                                notifyGame(STATUS_SUCCESS, msg, data, dataResult, callable);
                                break;
                            }
                            // For 40001, 40002 and 70002, the game sees the server's own code as
                            // the status, along with the server message and data.
                            case 2: {
                                notifyGame(code, msg, data, dataResult, callable);
                                break;
                            }
                            case 3: {
                                BaseUtil.logErrorMsg(ConstantUtil.TAG, "文字长度超过限制");
                                //返回请求数据
                                notifyGame(code, msg, data, dataResult, callable);
                                break;
                            }
                            case 4: {
                                BaseUtil.logErrorMsg(ConstantUtil.TAG, "请求过于频繁");
                                //返回请求数据
                                notifyGame(code, msg, data, dataResult, callable);
                                break;
                            }
                            default: {
                                notifyGame(STATUS_UNKNOWN, "服务端返回未知status", data, dataResult, callable);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        BaseUtil.logErrorMsg(ConstantUtil.TAG, "翻译结果处理出现异常！");
                        notifyGame(STATUS_FAIL, "翻译结果处理出现异常！", data, callable);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "执行翻译出现异常！");
            notifyGame(STATUS_FAIL, "执行翻译出现异常！", data, callable);
        }
    }

    /**
     * Accepts a JSON string or an existing map. Null, invalid JSON or any other type gives null,
     * which callers treat as a parse failure. A map is returned as is, so notifyGame's later put
     * of "param" lands in the caller's own map.
     */
    private Map<String, Object> getParams(Object params) {
        try {
            if (null == params) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "data 不能为空！");
                return null;
            }
            if (params instanceof String) {
                return jsonToHashMap(new JSONObject((String) params));
            } else if (params instanceof Map) {
                return (Map<String, Object>) params;
            } else {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "data 必须为map对象或者json字符串！");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every value is stored as optString text, so nested objects and numbers become strings; a
     * failure partway returns the keys read so far.
     */
    private Map<String, Object> jsonToHashMap(JSONObject object) throws Exception {
        Map<String, Object> map = new HashMap<>();
        try {
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String key = String.valueOf(iterator.next());
                Object value = object.optString(key);
                map.put(key, value);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Shortcut for answers that carry no data beyond the echoed request.
     */
    private void notifyGame(String status,
                            String message,
                            String param,
                            Callable<Object> callable) {
        notifyGame(status, message, param, null, callable);
    }

    /**
     * 回调
     *
     * @param status      0：失败；1：成功
     * @param message     消息
     * @param param       传入参数
     * @param data        返回参数
     * @param defCallable 回调
     */
    private void notifyGame(String status,
                            String message,
                            String param,
                            Object data,
                            Callable<Object> defCallable) {
        // Set just before the callback runs, so an exception thrown by the callback itself does
        // not lead to a second answer.
        boolean answered = false;
        try {

            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("status", status);
            if (PreCheck.isAnyBlankOrNull(message)) {
                resultMap.put("message", "");
            } else {
                resultMap.put("message", message);
            }
            Map<String, Object> params = null;
            // A JSON string becomes a new map, a map is used directly, and anything else leaves an
            // empty map. Example: data {"text":"hola"} with param P gives data
            // {"text":"hola","param":P}.
            if (null != data) {
                params = getParams(data);
            }

            if (null == params) {
                params = new HashMap<>();
            }
            params.put("param", param);
            resultMap.put("data", params);

            if (null != defCallable) {
                String answer = JsonUtil.getInstanceNoCode().toJson(resultMap);
                answered = true;
                defCallable.call(answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (answered) {
                return;
            }

            // If building the answer fails, an answer is sent with status "-1" instead; an
            // exception thrown here is not caught.
            HashMap<String, Object> resultMap = new HashMap<>();
            resultMap.put("status", "-1");
            resultMap.put("message", "回调异常，请检查传入的context是否是Activity或者重试");
            // The fallback builds data the same way, but with a fixed message; with a null
            // callback, nobody is told.
            Map<String, Object> params = getParams(data);
            if (null == params) {
                params = new HashMap<>();
            }
            params.put("param", param);
            resultMap.put("data", params);
            if (null != defCallable) {
                defCallable.call(JsonUtil.getInstanceNoCode().toJson(resultMap));
            }
        }
    }

    /**
     * Defers to the base class only.
     */
    @Override
    public void close() {
        super.close();
    }

    /**
     * Defers to the base class only; translation requests go through start instead.
     */
    @Override
    public void eventReport(Context context, String tag, String data, Callable<Object> callable) {
        super.eventReport(context, tag, data, callable);
    }

    /**
     * Lifecycle hooks registered in init; all are empty, and onNewIntent reports the intent as not
     * handled.
     */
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
}
