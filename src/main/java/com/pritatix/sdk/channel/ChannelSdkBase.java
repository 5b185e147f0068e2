/*
 * Base for each third-party login and payment channel. For login, a subclass builds its form with
 * getVerifyParams and loginFormat and calls loginVerify. loginVerify posts to the login server and
 * sends the outcome as a Message tagged with the channel name to the Handler shared by all
 * instances. For payment, getPayForeignParams and payFormat build the order form, and
 * generateOrder creates the order and then calls doChannelPay or outAppPayNotify2Server.
 * payNotify2Server reports the purchase and returns the result to the game. setPritatixHandler
 * must run before any login message is sent, since obtainMessage reads the static Handler
 * directly.
 */
package com.pritatix.sdk.channel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.SdkConstant;
import com.pritatix.sdk.bean.LoginBackBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.CallBackService;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.constant.ResId;
import com.pritatix.sdk.overseaui.view.OverseaShowTipDialogManager;
import com.pritatix.sdk.util.BaseConstantUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ProgressUtil;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 第三方渠道（登录/支付）基类：负责向平台服务器校验登录、创建订单、通知支付结果，
 * 并把结果以消息的形式发送给账号服务（PritatixServiceLite）的Handler。
 */
public abstract class ChannelSdkBase {

    /**
     * 登录校验返回数据处理
     */
    public interface IChannelLoginData {
        /**
         * Called only when the status is success or need-activate. Returning null makes
         * loginVerify report a data-format failure instead of a login.
         */
        Bundle onLoginVerify(Map<String, String> result);
    }

    /**
     * 下单返回数据处理，返回null则不再继续支付
     */
    public interface IChannelPayData {
        /**
         * Also called for status 10003, where a non-null return shows the recharge-ban dialog. On
         * success a null return stops the flow without any failure notice.
         */
        Bundle onGenerateOrder(Map<String, String> result);
    }

    /**
     * 账号服务的Handler
     */
    protected static Handler mHandler;

    /**
     * Replaced by changeContext; used for resource strings and the recharge-ban dialog.
     */
    protected Activity mActivity;
    /**
     * 渠道名（渠道map的key，如 "Googleplay"）
     */
    protected String mChannelName;
    /**
     * Overwritten by channelLoginNotSupport when it gets a non-null callback. Pay success and
     * failure results are delivered here.
     */
    protected IPritaTixCallback mIPritaTixCallback;
    protected CallBackService mCallBackService;
    /**
     * Public and may be null; outAppPayNotifyGame only logs when it is unset.
     */
    public Callable<Object> mGlobalCallback;
    /**
     * Read through getLoginUser; the base class never assigns it, so it stays null unless a
     * subclass sets it.
     */
    protected UserBean mLoginUser;
    /**
     * 0 登录校验，1 绑定检查
     */
    protected int mAction = 0;
    /**
     * 1 Google，2 Facebook
     */
    protected int mChannelType;
    protected int mResponseType;
    protected int mPayNotifyType;
    /**
     * 登录地址后的校验路径
     */
    protected String mLoginVerifyUrl;
    /**
     * 支付地址后的通知路径
     */
    protected String mPayNotifyUrl;
    /**
     * 当前订单号（密文）
     */
    protected String mPritatixNo;
    /**
     * Set by getPayForeignParams and again after a successful order; payResult echoes it so the
     * game can tell which product a result is for.
     */
    protected String mProductId;
    /**
     * Game id taken from the last successfully created order form.
     */
    protected String mGame;

    /**
     * channelName becomes msg.obj on every Handler message this channel sends.
     */
    public ChannelSdkBase(Activity activity, String channelName) {
        this.mActivity = activity;
        this.mChannelName = channelName;
    }

    /**
     * Static, so one Handler is shared by every channel instance and a later call replaces it for
     * all.
     */
    public static void setPritatixHandler(Handler handler) {
        mHandler = handler;
    }

    public void setCallBackService(CallBackService callBackService) {
        this.mCallBackService = callBackService;
    }

    public void setPritaTixCallback(IPritaTixCallback callback) {
        this.mIPritaTixCallback = callback;
    }

    public void setGlobalNotificationListener(Callable<Object> globalCallback) {
        this.mGlobalCallback = globalCallback;
    }

    public abstract void init(Callable<Boolean> initCallback);

    /**
     * 所有渠道创建完成后回调
     */
    public void initSuccessCallback() {
    }

    /**
     * true 表示登录/登出走账号服务
     */
    public boolean isFastLogin() {
        return false;
    }

    /**
     * Swaps the Activity later used for resource strings and dialogs.
     */
    public void changeContext(Activity activity) {
        this.mActivity = activity;
    }

    public abstract void doSdkLogin(IPritaTixCallback callback);

    public abstract void doSdkLogout(IPritaTixCallback callback);

    public abstract void doSdkQuit(IPritaTixCallback callback);

    public abstract void doSdkSwitchAccount(IPritaTixCallback callback);

    public abstract void doSdkBindAccount(IPritaTixCallback callback);

    public abstract void doSdkPay(String orderJson, IPritaTixCallback callback);

    public void doSdkPay(Map extras) {
    }

    public abstract void doChannelPay(Bundle params);

    public void doSdkAccountCenter() {
    }

    public void doSdkWxLogin(IPritaTixCallback callback) {
        channelLoginNotSupport(callback);
    }

    public void doSdkQqLogin(IPritaTixCallback callback) {
        channelLoginNotSupport(callback);
    }

    /**
     * 海外渠道不支持微信/QQ登录：关闭进度框并通知游戏登录失败
     */
    private void channelLoginNotSupport(IPritaTixCallback callback) {
        // Dismissed first so the progress dialog is gone when the failure is reported.
        ProgressUtil.dismiss();
        // A null argument keeps the previously set callback rather than clearing it.
        if (callback != null) {
            mIPritaTixCallback = callback;
        }
        LoginBackBean loginBackBean = new LoginBackBean();
        loginBackBean.setStatus(BaseConstantUtil.STATUS_FAIL);
        loginBackBean.setMemo(ResUtil.getString(mActivity, ResId.string.lt_login_fail_msg));
        // With no callback ever set, the failure is not reported anywhere.
        if (mIPritaTixCallback != null) {
            mIPritaTixCallback.loginCallBack(loginBackBean.objToStr());
        }
    }

    /**
     * 接管支付的渠道key，空表示不接管
     */
    public String getPayProxy() {
        return "";
    }

    public UserBean getLoginUser() {
        return mLoginUser;
    }

    public int getChannelType() {
        return mChannelType;
    }

    /**
     * Default answers every key with an empty string, so the callback always receives a value.
     */
    public void getChannelExtInfo(String key, Callable<String> callable) {
        if (callable != null) {
            callable.call("");
        }
    }

    /**
     * 登录成功后回调
     */
    public void onLoginSuccess(Bundle userInfo) {
    }

    // ======================== 角色上报 ========================

    public void levelUpReport(String data) {
        roleReport("levelUp", data);
    }

    public void createRoleReport(String data) {
        roleReport("createRole", data);
    }

    public void loginReport(String data) {
        roleReport("login", data);
    }

    /**
     * The reply is only logged, so a failed post has no effect on the game.
     */
    private void roleReport(final String type, String data) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        // Null data is sent as an empty string so the form never carries null.
        params.put("data", data == null ? "" : data);
        params.put("game", PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME));
        params.put("channelNo", PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE));
        params.put("channelType", String.valueOf(mChannelType));
        // The report path is appended to the log base URL from SdkConfigManager.
        String url = SdkConfigManager.getInstanse().getLogUrl() + "/log/roleReport.do";
        HttpUtils.asyncPost(url, params, new Callable<String>() {
            @Override
            public void call(String result) {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, type + " report result=" + result);
            }
        });
    }

    // ======================== 生命周期 ========================

    public void dispatchTouchEvent(MotionEvent ev) {
    }

    /**
     * Lifecycle hooks are empty here; a channel overrides only the ones it needs.
     */
    public void onResume() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    // ======================== 登录 ========================

    /**
     * 发给账号服务的消息，obj 为渠道名
     */
    protected Message obtainMessage() {
        // Throws NullPointerException if setPritatixHandler has not been called yet.
        Message msg = mHandler.obtainMessage();
        // Tags the message with this channel's name so the receiver knows which channel replied.
        msg.obj = mChannelName;
        return msg;
    }

    /**
     * 登录校验的公共参数，调用方再加入 token、area
     */
    protected Map<String, Object> getVerifyParams() {
        // game, channelNo and media come from the properties file. channelType is this instance's
        // number as text, e.g. 2 becomes "2".
        Map<String, Object> params = new HashMap<>();
        params.put("game", PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME));
        params.put("channelNo", PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE));
        params.put("channelType", String.valueOf(mChannelType));
        params.put("media", PropertiesUtil.getPropertiesValue("media"));
        return params;
    }

    /**
     * 整理登录校验表单（去掉空值，值转为文本）
     */
    protected Map<String, Object> loginFormat(Map<String, Object> params) {
        // Delegates to toForm, so keys and values become strings and entries with a null key or
        // value are dropped. Subclasses may override to reshape the form.
        return toForm(params);
    }

    /**
     * 向平台服务器校验渠道登录
     */
    protected void loginVerify(Map<String, Object> params, final IChannelLoginData loginData) {
        // The subclass sets mLoginVerifyUrl first; it is appended to the configured login base
        // URL.
        String url = SdkConfigManager.getInstanse().getLoginUrl() + mLoginVerifyUrl;
        HttpUtils.asyncPost(url, params, new Callable<String>() {
            @Override
            public void call(String result) {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "loginVerify result=" + result);
                // A blank body and the network-abnormal text both count as a network failure,
                // reported with the return-null status.
                if (PreCheck.isAnyBlank(result) || SdkConstant.LT_NETWORK_ABNORMAL_MSG.equals(result)) {
                    loginFailNotify(BaseConstantUtil.STATUS_LOGIN_RETURN_NULL, SdkConstant.LT_NETWORK_ABNORMAL_MSG, result);
                    return;
                }
                // A body that is not a JSON object parses to null and is reported as a data-format
                // failure.
                Map<String, String> reply = parseReply(result);
                if (reply == null) {
                    loginFailNotify(BaseConstantUtil.STATUS_LOGIN_DATA_PARSE_EXCEPTION, ResUtil.getString(mActivity, ResId.string.lt_data_format_msg), result);
                    return;
                }
                // "15" 地区限制，"16" 账号停用：由账号服务弹出提示
                if (String.valueOf(BaseConstantUtil.MSG_AREA_STINT).equals(reply.get("status"))) {
                    // The reply status is compared with the message constant turned into text. On
                    // a match only userId and isGuest travel in the bundle.
                    Bundle stint = new Bundle();
                    stint.putString("userId", reply.get("userId"));
                    stint.putString("isGuest", reply.get("isGuest"));
                    Message msg = obtainMessage();
                    msg.what = BaseConstantUtil.MSG_AREA_STINT;
                    msg.setData(stint);
                    msg.sendToTarget();
                    return;
                }
                // No bundle is attached; the what code alone tells the receiver the account is
                // stopped.
                if (String.valueOf(BaseConstantUtil.MSG_ACCOUNT_STOP_USE).equals(reply.get("status"))) {
                    Message msg = obtainMessage();
                    msg.what = BaseConstantUtil.MSG_ACCOUNT_STOP_USE;
                    msg.sendToTarget();
                    return;
                }
                // "9" 需要激活：按登录成功交给账号服务，游戏再走激活流程
                if (!BaseConstantUtil.STATUS_SUCCESS.equals(reply.get("status")) && !BaseConstantUtil.STATUS_NEED_ACTIVATE.equals(reply.get("status"))) {
                    // Any other status forwards the server's own status, memo and code plus the
                    // raw body. A blank status falls back to the generic fail status in
                    // sendLoginFail.
                    sendLoginFail(reply.get("status"), reply.get("memo"), reply.get("code"), result);
                    return;
                }
                // Without a loginData handler, or when it returns null, the login is treated as a
                // data-format failure rather than a success.
                Bundle bundle = loginData == null ? null : loginData.onLoginVerify(reply);
                if (bundle == null) {
                    loginFailNotify(BaseConstantUtil.STATUS_LOGIN_DATA_PARSE_EXCEPTION, ResUtil.getString(mActivity, ResId.string.lt_data_format_msg), result);
                    return;
                }
                // onLoginVerify 可能改写了 token（cookie）
                bundle.putString("token", reply.get("token"));
                // Server values fill only keys the handler left unset, so the subclass's bundle
                // wins; token, by contrast, is always taken from the reply.
                String[] keys = {"status", "sid", "username", "bind", "priority", "timestamp", "abTest", "cmtBirth"};
                for (String key : keys) {
                    if (!bundle.containsKey(key)) {
                        bundle.putString(key, reply.get(key));
                    }
                }
                // Same rule for channelType, stored as an int so the receiver reads it with
                // getInt.
                if (!bundle.containsKey("channelType")) {
                    bundle.putInt("channelType", mChannelType);
                }
                // True only for the text "true" in any letter case, e.g. "TRUE" gives true while
                // "1" or a missing key gives false.
                bundle.putBoolean("isRegister", "true".equalsIgnoreCase(reply.get("isRegister")));
                Message msg = obtainMessage();
                msg.what = BaseConstantUtil.MSG_LOGIN_SUCCESS;
                msg.setData(bundle);
                msg.sendToTarget();
            }
        });
    }

    /**
     * 游戏传入的登录结果（token、status、userId）
     */
    public void loginSuccessNotify(Bundle bundle) {
        // Copies the caller's bundle so the added keys leave it unchanged. sid is always set from
        // userId: userId "42" with no username yields sid and username both "42".
        Bundle data = new Bundle(bundle);
        String userId = bundle.getString("userId");
        data.putString("sid", userId);
        if (!data.containsKey("username")) {
            data.putString("username", userId);
        }
        // Forced to this channel's type, overriding any channelType the game passed.
        data.putInt("channelType", mChannelType);
        Message msg = obtainMessage();
        msg.what = BaseConstantUtil.MSG_LOGIN_SUCCESS;
        msg.setData(data);
        msg.sendToTarget();
    }

    /**
     * 登录失败：-1 授权失败，-2 取消，-3 数据错误
     */
    public void loginFailNotify(int code, String msg, String detail) {
        // Numeric overload: status is always the generic fail status and the number becomes the
        // code text, e.g. -2 gives code "-2".
        sendLoginFail(BaseConstantUtil.STATUS_FAIL, msg, String.valueOf(code), detail);
    }

    public void loginFailNotify(String status, String msg, String detail) {
        // String overload: the same string is used as both status and code.
        sendLoginFail(status, msg, status, detail);
    }

    private void sendLoginFail(String status, String memo, String code, String addMessage) {
        Message message = obtainMessage();
        message.what = BaseConstantUtil.MSG_LOGIN_FAIL;
        Bundle data = new Bundle();
        // A blank status falls back to the generic fail status, so the receiver always sees one.
        data.putString("status", PreCheck.isAnyBlank(status) ? BaseConstantUtil.STATUS_FAIL : status);
        data.putString("memo", memo);
        data.putString("code", code);
        data.putString("addMessage", addMessage);
        message.setData(data);
        message.sendToTarget();
    }

    // ======================== 支付 ========================

    /**
     * 解析游戏的订单参数，失败返回null
     */
    protected Map getPayParams(String orderJson) {
        try {
            // fromJson returning null and any exception during conversion both yield null.
            Map<String, Object> params = JsonUtil.fromJson(orderJson);
            if (params == null) {
                return null;
            }
            Map<String, Object> payParams = new HashMap<>();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Null values are dropped and the rest turned into text, so callers can cast
                // values to String.
                if (entry.getValue() != null) {
                    payParams.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            return payParams;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 海外订单参数（productId、sid、isOutAppPay），失败返回null
     */
    protected Map getPayForeignParams(String orderJson) {
        Map payParams = getPayParams(orderJson);
        // 当前订单的商品；参数错误时清空，失败结果不带上一单的商品
        mProductId = payParams == null ? null : (String) payParams.get("productId");
        // Both productId and sid must be non-blank, otherwise the order is rejected with null.
        if (payParams == null || PreCheck.isAnyBlank(mProductId, (String) payParams.get("sid"))) {
            return null;
        }
        // A missing isOutAppPay defaults to the text "0".
        if (payParams.get("isOutAppPay") == null) {
            payParams.put("isOutAppPay", "0");
        }
        return payParams;
    }

    /**
     * 整理下单表单
     */
    protected Map<String, Object> payFormat(Map params) {
        // Null in gives null out, which generateOrder reports as a pay failure.
        if (params == null) {
            return null;
        }
        Map<String, Object> form = toForm(params);
        // A game value from the order is kept, but channelNo and channelType are always
        // overwritten with this instance's values.
        if (!form.containsKey("game")) {
            form.put("game", PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME));
        }
        form.put("channelNo", PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE));
        form.put("channelType", String.valueOf(mChannelType));
        return form;
    }

    /**
     * 向支付服务器创建订单
     */
    protected void generateOrder(final Map<String, Object> form, final IChannelPayData payData) {
        if (form == null) {
            payFailNotify(ResUtil.getLocalString("lt_android_pay_fail_msg"));
            return;
        }
        String url = SdkConfigManager.getInstanse().getPayUrl() + BaseConstantUtil.CREATE_ORDER_URL;
        HttpUtils.asyncPost(url, form, new Callable<String>() {
            @Override
            public void call(String result) {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "generateOrder result=" + result);
                // payReply has already told the game about network or parse failures, so a null
                // reply just ends the flow here.
                Map<String, String> reply = payReply(result);
                if (reply == null) {
                    return;
                }
                String status = reply.get("status");
                // Checked before the generic success test so this status shows the dialog rather
                // than a plain pay failure.
                if ("10003".equals(status)) {
                    // 充值被禁：渠道未处理时提示
                    if (payData == null || payData.onGenerateOrder(reply) != null) {
                        showBanRecharge();
                    }
                    return;
                }
                if (!BaseConstantUtil.STATUS_SUCCESS.equals(status)) {
                    String memo = reply.get("memo");
                    payFailNotify(PreCheck.isAnyBlank(memo) ? ResUtil.getLocalString("lt_android_pay_fail_msg") : memo);
                    return;
                }
                // Order number, product and game are stored before onGenerateOrder runs, so the
                // subclass and later payResult calls see this order.
                mPritatixNo = reply.get("pritatixNo");
                mProductId = form.get("productId") == null ? null : String.valueOf(form.get("productId"));
                mGame = form.get("game") == null ? null : String.valueOf(form.get("game"));
                Bundle bundle = payData == null ? null : payData.onGenerateOrder(reply);
                if (bundle == null) {
                    return;
                }
                // The server's order number always overrides any pritatixNo the handler put in the
                // bundle.
                bundle.putString("pritatixNo", mPritatixNo);
                String isOutAppPay = bundle.getString("isOutAppPay");
                // "1" or "true" in any case routes to the out-of-app notification. Anything else,
                // including a missing value, goes to doChannelPay.
                if ("1".equals(isOutAppPay) || "true".equalsIgnoreCase(isOutAppPay)) {
                    outAppPayNotify2Server(bundle.getString("productId"), mPritatixNo);
                } else {
                    doChannelPay(bundle);
                }
            }
        });
    }

    /**
     * 支付服务器的回复；网络异常或无法解析时通知游戏支付失败并返回 null
     */
    private Map<String, String> payReply(String result) {
        // Shared by order creation and pay notification. It reports the failure to the game
        // itself, so callers only return on null.
        if (PreCheck.isAnyBlank(result) || SdkConstant.LT_NETWORK_ABNORMAL_MSG.equals(result)) {
            payFailNotify(SdkConstant.LT_NETWORK_ABNORMAL_MSG);
            return null;
        }
        Map<String, String> reply = parseReply(result);
        if (reply == null) {
            payFailNotify(ResUtil.getLocalString("lt_android_pay_fail_msg"));
        }
        return reply;
    }

    private void showBanRecharge() {
        // Only the left button acts, calling PritatixSDK.helper with first argument "1"; both
        // handlers return false.
        OverseaShowTipDialogManager.getInstanse().showBanRecharge(mActivity, new OverseaShowTipDialogManager.DClickListener() {
            @Override
            public boolean left() {
                PritatixSDK.getInstance().helper("1", "", "", null);
                return false;
            }

            @Override
            public boolean right() {
                return false;
            }
        });
    }

    /**
     * 积分商品订单通知服务器（由渠道实现）
     */
    public void outAppPayNotify2Server(String productId, String pritatixNo) {
        // The default only logs; a channel that supports such orders overrides it.
        BaseUtil.logDebugMsg(ConstantUtil.TAG, "outAppPayNotify2Server not supported: " + productId);
    }

    /**
     * 积分商品通知游戏
     */
    protected void outAppPayNotifyGame(String productId, String orderId) {
        // Without a global listener the notice is only logged and the game is not told.
        if (mGlobalCallback == null) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "游戏没有设置全局通知监听，无法通知积分商品：" + productId);
            return;
        }
        Map<String, Object> notify = new HashMap<>();
        notify.put("cType", "outAppPayNotify");
        notify.put("productId", productId);
        mGlobalCallback.call(notify);
    }

    /**
     * 支付结果通知平台服务器，结果回调给游戏
     */
    protected void payNotify2Server(String form, String purchaseData, int type, Object extra) {
        // The subclass sets mPayNotifyUrl first; it is appended to the pay base URL.
        String url = SdkConfigManager.getInstanse().getPayUrl() + mPayNotifyUrl;
        BaseUtil.logDebugMsg(ConstantUtil.TAG, "payNotify2Server type=" + type + " purchaseData=" + purchaseData);
        HttpUtils.asyncPost(url, form, new Callable<String>() {
            @Override
            public void call(String result) {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "payNotify2Server result=" + result);
                Map<String, String> reply = payReply(result);
                if (reply == null) {
                    return;
                }
                if (!BaseConstantUtil.STATUS_SUCCESS.equals(reply.get("status"))) {
                    String memo = reply.get("memo");
                    payFailNotify(PreCheck.isAnyBlank(memo) ? ResUtil.getLocalString("lt_android_pay_fail_msg") : memo);
                    return;
                }
                // On success CallBackService is notified first, then the game callback, both with
                // the same JSON; each is skipped when null.
                String payResult = payResult(BaseConstantUtil.STATUS_SUCCESS, reply.get("memo"));
                if (mCallBackService != null) {
                    mCallBackService.payCallBack(payResult, mIPritaTixCallback);
                }
                if (mIPritaTixCallback != null) {
                    mIPritaTixCallback.payCallBack(payResult);
                }
            }
        });
    }

    /**
     * 支付失败通知游戏
     */
    protected void payFailNotify(String msg) {
        BaseUtil.logErrorMsg(ConstantUtil.TAG, "pay fail: " + msg);
        if (mIPritaTixCallback != null) {
            // Failures go only to the game callback, not to CallBackService, and are dropped when
            // no callback is set.
            mIPritaTixCallback.payCallBack(payResult(BaseConstantUtil.STATUS_FAIL, msg));
        }
    }

    /**
     * Produces a JSON object with status, memo and productId, where a null memo or product becomes
     * "". A failure before any order therefore gives productId "".
     */
    private String payResult(String status, String memo) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        result.put("memo", memo == null ? "" : memo);
        result.put("productId", mProductId == null ? "" : mProductId);
        return JsonUtil.getInstance().toJson(result);
    }

    // ======================== 工具 ========================

    private Map<String, String> parseReply(String result) {
        // Flattens the top-level JSON object. Null values stay null and others become their
        // String.valueOf text, so statuses are compared as strings.
        Map<String, Object> map = JsonUtil.fromJson(result);
        if (map == null) {
            return null;
        }
        Map<String, String> reply = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            reply.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
        }
        return reply;
    }

    /**
     * A null map gives an empty form; entries with a null key or value are dropped and both sides
     * are turned into text.
     */
    private Map<String, Object> toForm(Map params) {
        Map<String, Object> form = new HashMap<>();
        if (params == null) {
            return form;
        }
        for (Object key : params.keySet()) {
            Object value = params.get(key);
            if (key != null && value != null) {
                form.put(String.valueOf(key), String.valueOf(value));
            }
        }
        return form;
    }
}
