/*
 * Relays calls between the game's JavaScript and the SDK. JS calls callNative with a method name
 * and JSON text, and the name is dispatched on the UI thread to SDK or activity calls. Replies
 * travel back through the callback object built in onCreator, the global notification listener and
 * the share callback. Each of these ends in callCocos or callCocosWithObj, which run a JS snippet
 * on the GL thread that calls window.CocosCaller with a method name and a string payload.
 */
package org.cocos2dx.javascript;

import android.util.Log;

import com.google.gson.Gson;

import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IPritaTixCallback;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between the Cocos JS layer and the Pritatix SDK. All state is static. Login starts only
 * after both the SDK init and the JS "pritatixLogin" request have happened, and whichever of the
 * two comes second triggers it.
 */
public class CocosBridge {
    /**
     * Written on the UI thread by the JS "pritatixLogin" case in callNative and never set back to
     * false.
     */
    private static Boolean _gameInited = false;//用于记录游戏初始化是否完成，pritatix 初始化完成才调登录，游戏未初始化完成，登录回调回来什么都不做
    /**
     * Set only in pritatixSdkInited, which also never clears it.
     */
    private static Boolean _pritatixSdkInited = false;//所用于记录客户端leiting 是否完成
    /**
     * Activity used for every thread hop, for storing the login string and for quitting; it stays
     * null until onCreator runs.
     */
    private static AppActivity _app;
    public static final String LogTag = "CocosBrideTag";

    /**
     * Created in onCreator and passed to the login, activate, pay and account-center SDK calls.
     */
    public static IPritaTixCallback pritaTixCB;

    /**
     * Must run before any other method here, because callCocos dereferences _app and every SDK
     * call passes pritaTixCB.
     */
    public static void onCreator(AppActivity app) {
        CocosBridge._app = app;
        // 初始化leiting回调函数实现
        pritaTixCB = new IPritaTixCallback() {
            //授权登录成功的回调结果
            public void loginCallBack(String authInfo) {
                Log.d(LogTag, "loginCallBack：" + authInfo);
                try {
                    // Non-JSON authInfo also lands in the catch, so JS sees pritatixLoginErr with
                    // "{}" rather than the raw text.
                    JSONObject oauthInfoObj = new JSONObject(authInfo);
                    // A missing or non-integer "status" throws, which is caught below and reported
                    // to JS as pritatixLoginErr with "{}".
                    Integer statusCode = oauthInfoObj.getInt("status");
                    // 登录成功返回码
                    if (statusCode == 1) {
                        // The auth string is stored on the activity before JS is told, and only
                        // while _gameInited is true; otherwise the successful result is discarded.
                        if(_gameInited) {
                            _app.setLoginStr(authInfo);
                            callCocos("pritatixLogin", authInfo);
                        }
                    } else if(statusCode == 9) {
                        // Status 9 starts activation with this same callback object instead of
                        // reporting anything to JS.
                        pritatixActivate();
                    } else {
                        // Any other status forwards the raw auth text unchanged as the error
                        // payload.
                        callCocos("pritatixLoginErr", authInfo);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    callCocos("pritatixLoginErr", "{}");
                }
            }
            //登出回调
            public void loginOutCallBack(String stringInfo) {
                Log.d(LogTag, "loginOutCallBack：" + stringInfo);
                // JS receives an empty payload here, while quitCallBack sends "{}" under the same
                // JS method name.
                callCocos("pritatixLogout", "");
            }
            //支付回调
            public void payCallBack(String payInfo) {
                Log.d(LogTag, "payCallBack：" + payInfo);
                callCocos("pritatixPayCb", payInfo);
            }
            //退出游戏回调
            public void quitCallBack(String quitInfo) {
                Log.d(LogTag, "quitCallBack：" + quitInfo);
                callCocos("pritatixLogout","{}");
                // The logout eval has only been queued on the GL thread when quitApp is called.
                _app.quitApp();
            }
        };

        Log.d(LogTag, "init");
    }

    /**
     * pritatix sdk 初始化完成后调用
     *
     */
    public static void pritatixSdkInited() {
        //注册监听接受游戏主动触发回调的通知
        PritatixSDK.setGlobalNotificationListener(new Callable<Object>() {
            @Override
            public void call(Object o) {
                // Map notifications are read directly; anything else is treated as JSON text and
                // parsed with Gson.
                if (o instanceof Map) {
                    Map map = (Map) o;
                    // Only the "outAppPayNotify" type is handled, and JS gets {"productId": ...}
                    // with the id copied from the map.
                    if (map != null && map.size() > 0 && "outAppPayNotify".equals(map.get("cType"))) {
                        String productId  = (String) map.get("productId");
                        Log.e(LogTag, "outAppPayNotify==>>> " + productId);
                        HashMap<String, String> payNotify = new HashMap<String, String>();
                        payNotify.put("productId", productId);
                        callCocosWithObj("outAppPayNotify", payNotify);
                    }
                } else {
                    Gson gson = new Gson();
                    // Gson turns the text into a Map, so a notification such as
                    // {"cType":"OverseasUserBindCallback","userInfo":"{...}"} matches the check
                    // below.
                    Map<String, String> data = gson.fromJson((String) o, Map.class);
                    if (data != null && data.size() > 0 &&   "OverseasUserBindCallback".equals(data.get("cType"))) {
                        // This second parse serves only the log line; JS receives the userInfo
                        // value as given.
                        Map<String, String> userInfoMap = gson.fromJson(data.get("userInfo"), Map.class);
                        Log.e(LogTag, "OverseasUserBindCallback==>>> " + gson.toJson(userInfoMap));
                        callCocos("overseasUserBindCallback", data.get("userInfo"));
                    }
                }
            }
        });
        // Set before the _gameInited check, so a later "pritatixLogin" from JS logs in directly
        // instead of waiting.
        _pritatixSdkInited = true;
        // 如果游戏初始化完成，调用登录
        pritatixSetMedia();
        if(_gameInited) {
            pritatixLogin();
        }
    }

    /**
     * 登录激活
     */
    public static void pritatixActivate() {
        PritatixSDK.getInstance().activate(pritaTixCB);
    }

    /**
     * 登录弹窗
     */
    private static void pritatixLogin() {
//      平台侧获取信息
        callCocos("pritatixGetDeviceInfo", PritatixSDK.getInstance().getDeviceInfo());
        // Device info reaches JS before the login window opens, and the login result comes back
        // through loginCallBack.
        PritatixSDK.getInstance().login(pritaTixCB);
    }

    private static void pritatixPay(String params) {
        PritatixSDK.getInstance().pay(params, pritaTixCB);
    }

    /**
     * 帐号中心
     */
    private static void pritatixAccountCenter() {
        PritatixSDK.getInstance().accountCenter(pritaTixCB);
    }
    /**
     * 设置媒体参数
     */
    private static void pritatixSetMedia() {
        // The "media" property is read on every SDK init and sent to JS as {"value": media} under
        // setMedia, before any login is opened.
        String media = PritatixSDK.getInstance().getPropertiesValue("media");
        HashMap<String, Object> params = new HashMap<>();
        params.put("value", media);
        callCocosWithObj("setMedia", params);
    }
    /**
     * 事件上报功能
     */
    private static void pritatixEventReport(String plugName, String eventKey, String eventValue) {
        PritatixSDK.getInstance().eventReport(plugName, eventKey, eventValue);
    }
    /**
     * 分享功能
     */
    private static void pritatixShare(String plugName, final String eventValue) {
        // The SDK's share result string is forwarded to JS unchanged as pritatixShare.
        PritatixSDK.getInstance().share(plugName, eventValue, new Callable<String>() {
            @Override
            public void call(String data) {
                callCocos("pritatixShare", data);
            }
        });
    }

    // 转义后放入 JS 单引号字符串
    private static String escapeJs(String value) {
        // Null stays null, and String.format then writes the text null into the JS call.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added before quotes and newlines
        // are not doubled again: a'b becomes a\'b, whereas escaping the quote first would give
        // a\\'b and end the JS string early.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Logs on the caller's thread and queues the eval on the GL thread, so the JS call runs later.
     */
    public static void callCocos(String method, String params) {
        Log.i(LogTag, "call Cocos | " + method + " | " + params );
        _app.runOnGLThread(new Runnable() {
            public void run() {
                // The window['CocosCaller']&& guard makes the snippet do nothing when JS has not
                // defined CocosCaller. Both arguments arrive as strings, so JSON payloads must be
                // parsed on the JS side.
                Cocos2dxJavascriptJavaBridge.evalString(String.format("window['CocosCaller']&&window['CocosCaller']('%s','%s')", escapeJs(method), escapeJs(params) ));
            }
        });
    }

    public static void callCocosWithObj(String method, HashMap obj) {
        // The JSONObject is built from the map now, but it is serialized only when the GL thread
        // runs the eval.
        JSONObject jsonObj = new JSONObject(obj);
        Log.i(LogTag, "call Cocos | " + method + " | " + jsonObj );
        _app.runOnGLThread(new Runnable() {
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(String.format("window['CocosCaller']&&window['CocosCaller']('%s','%s')", escapeJs(method), escapeJs(jsonObj.toString()) ));
            }
        });
    }

    public static void callNative(final String methodName, final String params) throws JSONException {
        Log.i("Call Native", methodName + " | "+ params);
        // Parsing happens before the UI-thread hop, so params must be JSON object text for every
        // method name, even for names that ignore it. A null params becomes the text "null", which
        // fails to parse. The JSONException then propagates to the caller and nothing is
        // dispatched.
        final JSONObject json = new JSONObject("" + params);
        _app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (methodName) {
                    case "reqPay":
                        // reqPay and reqProductInfo hand the raw params text to the activity.
                        _app.reqPay(params);
                        break;
                    case "reqProductInfo":
                        _app.getProductInfo(params);
                        break;
                      case "showLicense"://游戏协议
                          PritatixSDK.getInstance().start("License", "",null);
                        break;
                    case "showPrivacy"://用户隐私协议
                        PritatixSDK.getInstance().start("Privacy", "",null);
                        break;
                    case "pritatixLogin"://调用登录
                        // The flag is recorded even when the SDK is not ready. pritatixSdkInited
                        // then performs the deferred login.
                        _gameInited = true;
                        if(!_pritatixSdkInited) {
                            return;
                        }
                        pritatixLogin();
                        break;
                    case "pritatixAccountCenter":
                        pritatixAccountCenter(); // 调用帐号中心管理功能
                        break;
                    case "pritatixEventReport":
                        try {
                            // Each key must be present; a missing one is caught below and the
                            // event is not reported.
                            String plugName = json.getString("plugName");
                            String eventKey = json.getString("eventKey");
                            String eventValue = json.getString("eventValue");
                            pritatixEventReport(plugName, eventKey,eventValue); // 事件上报
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "pritatixGetDeviceInfo":
                        // 回调参数
                        callCocos("pritatixGetDeviceInfo", PritatixSDK.getInstance().getDeviceInfo());
                        break;
                    case "pritatixShare"://分享功能
                        try {
                            String manner = json.getString("manner");
                            manner = "facebook";
                            // The share payload is the nested "params" value.
                            String shareInfo = json.getString("params");
                            pritatixShare(manner, shareInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "pritatixShowBindAccountPage"://用户绑定
                        PritatixSDK.getInstance().showBindAccountPage();
                        break;
                    case "initPritatixSdk"://平台初始化
                        try {
                            // Only "lan" is read and handed to the activity.
                            String language = json.getString("lan");
                            _app.setPritatixSdkLan(language);
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "getAppVersion"://获取版本号
                        String  appversion = _app.getPackageVersionName();
                        Log.d(LogTag, "appversion==>>> " + appversion);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("appVersion", appversion);
                        // The version goes back asynchronously as {"appVersion": ...} under the
                        // same method name.
                        callCocosWithObj("getAppVersion", map);
                        break;
                    case "shushuEventReport"://动态事件上报
                        try {
                            String eventName = json.getString("eventName");
                            // properties must be a nested JSON object; a missing or non-object
                            // value is caught below and nothing is tracked.
                            JSONObject  properties = json.getJSONObject("properties");
                            Log.d("callNative", "run: " + eventName + properties );
                            _app.taTrack(eventName, properties);
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "publicParamsInfo":
                        //公共参数
                        try {
                            String userId = json.getString("userId");
                            Log.d("callNative", "run: " + userId );
                            // The userId is handed to taInit on the activity; a missing key skips
                            // the call.
                            _app.taInit(userId);

                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "showRewardVideoAd":
                        try {
                            _app.showRewardVideoAd();

                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    break;
                    default:
                        // Unknown names are only logged, and JS receives no reply.
                        Log.w(LogTag, "call java method don't found | methodName ===> " + methodName);
                }
            }
        });
    }
}
