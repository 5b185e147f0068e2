/*
 * Calls the account server's login, bind, check-bind, upgrade and activate endpoints through
 * HttpUtils.asyncPost and turns each reply into an Android Message for the caller's Handler. Each
 * public method builds a parameter map from a UserBean, and its reply callback parses the text
 * with parseResult. Login-like replies go through handleLoginResult, which picks the message kind
 * from the status field. The message carries a Bundle of reply fields and, in some cases, the
 * channel name as obj. Except for getPayOrderStatus, results reach the caller only through the
 * Handler.
 */
package com.pritatix.sdk.channel.pritatix;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.SdkConstant;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.BaseConstantUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ChannelUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.MapUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * pritatix 账号服务端接口。结果以 Message 发给传入的 Handler：0 登录成功，2 登录失败，9 绑定结果，
 * 10 动作（bind / switch / guestLogin / upgradeAccount），15 地区限制，16 账号停用
 */
public class PritatixSdkUserLite {

    /**
     * 由登录成功消息的 Bundle 生成用户
     */
    public static UserBean getLoginUserInfo(Bundle userBundle) {
        // Reads the Bundle built by handleLoginResult; a missing status counts as success, and a
        // missing channelType reads as 0.
        UserBean user = new UserBean();
        user.setSid(userBundle.getString("sid"));
        user.setUsername(userBundle.getString("username"));
        user.setStatus(userBundle.getString("status", BaseConstantUtil.STATUS_SUCCESS));
        user.setToken(userBundle.getString("token"));
        user.setBind(userBundle.getString("bind"));
        user.setTimestamp(userBundle.getString("timestamp"));
        user.setAbTest(userBundle.getString("abTest"));
        user.setCmtBirth(userBundle.getString("cmtBirth"));
        // getInt works here because handleLoginResult overwrites the string copy of channelType
        // with an int.
        user.setChannelType(userBundle.getInt("channelType"));
        return user;
    }

    /**
     * 游客登录，同一设备标识得到同一游客账号；fromChannel 为 true 时账号绑定到渠道账号 cid
     */
    public static void guestLogin(Activity activity, final UserBean user, final Handler handler, boolean fromChannel) {
        Map<String, String> params = new HashMap<>();
        // The device id comes from the saved guest id, so repeated guest logins on one device send
        // the same value until deleteGuestUser replaces it.
        params.put("deviceId", PritatixUserManagerLite.getInstance().getGuestDeviceId(activity));
        params.put("game", user.getGame());
        params.put("channelNo", user.getChannelNo());
        final String channelName;
        if (fromChannel) {
            params.put("cid", user.getCid());
            params.put("channelType", String.valueOf(user.getChannelType()));
            // Only channel-bound guest logins carry a channel name, which handleLoginResult puts
            // as msg.obj on success, failure and upgrade messages.
            channelName = ChannelUtil.getChannelName(user.getChannelType());
        } else {
            channelName = null;
        }
        HttpUtils.asyncPost(SdkConfigManager.getInstanse().getLoginUrl() + "/login/guestLogin.do", params, new Callable<String>() {
            @Override
            public void call(String result) {
                handleLoginResult(result, user, handler, channelName, false);
            }
        });
    }

    /**
     * isAuto 为 true 时用保存的 token 自动登录，失败则提示改用游客登录；否则用账号密码登录
     */
    public static void doSdkLogin(Activity activity, final UserBean user, final Handler handler, final boolean isAuto) {
        Map<String, String> params = new HashMap<>();
        params.put("username", user.getUsername());
        params.put("game", user.getGame());
        params.put("channelNo", user.getChannelNo());
        String path;
        // Auto login sends the saved token and channel type in place of the password. It passes
        // isAuto on so that a failed auto login turns into a guestLogin action instead of a login
        // failure.
        if (isAuto) {
            params.put("token", user.getToken());
            params.put("channelType", String.valueOf(user.getChannelType()));
            path = "/login/autoLogin.do";
        } else {
            params.put("userpwd", user.getUserpwd());
            path = "/login/login.do";
        }
        HttpUtils.asyncPost(SdkConfigManager.getInstanse().getLoginUrl() + path, params, new Callable<String>() {
            @Override
            public void call(String result) {
                handleLoginResult(result, user, handler, null, isAuto);
            }
        });
    }

    /**
     * 当前账号绑定渠道账号（cid / channelType），成功后更新内存中用户的 bind 和 channelType
     */
    public static void doSdkBindAccount(Activity activity, final UserBean user, final Handler handler) {
        // Requires a logged-in user: its sid and token identify the account, while cid and
        // channelType come from the passed user.
        final UserBean loginUser = PritatixUserManagerLite.getInstance().getLoginUser();
        Map<String, String> params = new HashMap<>();
        params.put("sid", loginUser.getSid());
        params.put("cid", user.getCid());
        params.put("channelType", String.valueOf(user.getChannelType()));
        params.put("token", loginUser.getToken());
        HttpUtils.asyncPost(SdkConfigManager.getInstanse().getLoginUrl() + "/login/bind.do", params, new Callable<String>() {
            @Override
            public void call(String result) {
                Map<String, Object> reply = parseResult(result);
                Bundle data = new Bundle();
                data.putString("type", "bind");
                // A null reply means a blank body, the network-error text, or unparseable data;
                // failMemo picks the message for each case.
                if (reply == null) {
                    data.putString("status", BaseConstantUtil.STATUS_FAIL);
                    data.putString("message", failMemo(result));
                } else {
                    String status = String.valueOf(reply.get("status"));
                    data.putString("status", status);
                    if (BaseConstantUtil.STATUS_SUCCESS.equals(status)) {
                        // Updates the shared in-memory login user object held by the manager; the
                        // stored auto-login copy is not rewritten here.
                        loginUser.setBind(String.valueOf(reply.get("bind")));
                        loginUser.setChannelType(user.getChannelType());
                        data.putString("message", ResUtil.getLocalString("lt_android_bind_success_msg"));
                    } else {
                        data.putString("message", memoOf(reply));
                    }
                }
                // Bind results always go out as a notify message with type "bind" and a null obj,
                // on success and failure alike.
                sendMessage(handler, BaseConstantUtil.MSG_NOTIFY, null, data);
            }
        });
    }

    /**
     * 查询渠道账号是否已绑定：未绑定 → 动作 "bind"，已绑定其他账号 → 动作 "switch"
     */
    public static void checkChannelBindStatus(Activity activity, final UserBean user, final Handler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("cid", user.getCid());
        params.put("channelType", String.valueOf(user.getChannelType()));
        params.put("game", user.getGame());
        HttpUtils.asyncPost(SdkConfigManager.getInstanse().getLoginUrl() + "/login/checkBind.do", params, new Callable<String>() {
            @Override
            public void call(String result) {
                Map<String, Object> reply = parseResult(result);
                Bundle data = new Bundle();
                // Any failure, including a missing reply, is reported as a notify message of type
                // "checkBind" rather than as an action.
                if (reply == null || !BaseConstantUtil.STATUS_SUCCESS.equals(String.valueOf(reply.get("status")))) {
                    data.putString("type", "checkBind");
                    data.putString("status", reply == null ? BaseConstantUtil.STATUS_FAIL : String.valueOf(reply.get("status")));
                    data.putString("message", reply == null ? failMemo(result) : memoOf(reply));
                    sendMessage(handler, BaseConstantUtil.MSG_NOTIFY, null, data);
                    return;
                }
                // Only a bound value of exactly "1" means switch; a missing field becomes the text
                // "null" and gives bind.
                data.putString("action", "1".equals(String.valueOf(reply.get("bound"))) ? "switch" : "bind");
                data.putString("cid", user.getCid());
                data.putInt("channelType", user.getChannelType());
                // The action message carries cid and channelType so the receiver can start the
                // bind or switch for that channel.
                sendMessage(handler, BaseConstantUtil.MSG_ACTION, ChannelUtil.getChannelName(user.getChannelType()), data);
            }
        });
    }

    /**
     * 游客账号（sid）升级为正式账号（username / userpwd）
     */
    public static void upgradeAccount(Activity activity, final UserBean user, final Handler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("sid", user.getSid());
        params.put("username", user.getUsername());
        params.put("userpwd", user.getUserpwd());
        HttpUtils.asyncPost(SdkConfigManager.getInstanse().getLoginUrl() + "/login/upgrade.do", params, new Callable<String>() {
            @Override
            public void call(String result) {
                // Upgrade replies use the same handling as logins, so an upgrade-mode error comes
                // back as an upgradeAccount action carrying the entered username and password.
                handleLoginResult(result, user, handler, null, false);
            }
        });
    }

    /**
     * 在本游戏激活账号，结果按登录处理
     */
    public static void activateGame(Activity activity, final UserBean user, final Handler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("username", user.getUsername());
        params.put("userpwd", user.getUserpwd());
        // sid is sent only when the user already has one, for example after a guest login.
        if (!PreCheck.isAnyBlank(user.getSid())) {
            params.put("sid", user.getSid());
        }
        params.put("game", user.getGame());
        params.put("channelNo", user.getChannelNo());
        HttpUtils.asyncPost(SdkConfigManager.getInstanse().getLoginUrl() + BaseConstantUtil.PRITATIX_ACTIVATE_GAME, params, new Callable<String>() {
            @Override
            public void call(String result) {
                handleLoginResult(result, user, handler, null, false);
            }
        });
    }

    /**
     * 订单状态，服务端返回的文本直接交给回调
     */
    public static void getPayOrderStatus(Map<String, String> params, Callable<String> callable) {
        // Unlike the other calls here, the reply is not parsed and not sent through a Handler.
        HttpUtils.asyncPost(SdkConfigManager.getInstanse().getPayUrl() + BaseConstantUtil.get_pay_result, params, callable);
    }

    /**
     * 登录类接口的结果：status "1"（及需要激活的 "9"，由游戏走激活流程）→ 0；"15" → 15；"16" → 16；
     * 升级模式错误码 → 10 upgradeAccount；其他失败 → 2，自动登录失败 → 10 guestLogin
     */
    private static void handleLoginResult(String result, UserBean user, Handler handler, String channelName, boolean isAuto) {
        Map<String, Object> reply = parseResult(result);
        Bundle data = new Bundle();
        if (reply == null) {
            data.putString("status", BaseConstantUtil.STATUS_FAIL);
            // memo and addMessage get the same text, so receivers reading either key see the
            // reason.
            data.putString("memo", failMemo(result));
            data.putString("addMessage", failMemo(result));
            sendMessage(handler, BaseConstantUtil.MSG_LOGIN_FAIL, channelName, data);
            return;
        }
        String status = String.valueOf(reply.get("status"));
        BaseUtil.logDebugMsg(ConstantUtil.TAG, "login result status=" + status);
        // Both statuses go through the success path; what follows a need-activate status is up to
        // the receiver.
        if (BaseConstantUtil.STATUS_SUCCESS.equals(status) || BaseConstantUtil.STATUS_NEED_ACTIVATE.equals(status)) {
            // Every non-null reply field is copied as a string, so fields the server adds reach
            // the receiver without changes here.
            for (Map.Entry<String, Object> entry : reply.entrySet()) {
                if (entry.getValue() != null) {
                    data.putString(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            // Replaces the string channelType copied above with an int. If the reply lacks the
            // field or it is not a number, the requesting user's type is kept; for example, a
            // reply of "abc" with user type 3 gives 3.
            data.putInt("channelType", toInt(reply.get("channelType"), user.getChannelType()));
            // isRegister is true only for the exact text "true"; a missing field gives false.
            data.putBoolean("isRegister", "true".equals(String.valueOf(reply.get("isRegister"))));
            sendMessage(handler, BaseConstantUtil.MSG_LOGIN_SUCCESS, channelName, data);
        } else if ("15".equals(status)) {
            data.putString("userId", String.valueOf(reply.get("userId")));
            data.putString("isGuest", String.valueOf(reply.get("isGuest")));
            sendMessage(handler, BaseConstantUtil.MSG_AREA_STINT, null, data);
        } else if ("16".equals(status)) {
            sendMessage(handler, BaseConstantUtil.MSG_ACCOUNT_STOP_USE, null, data);
        } else if (BaseConstantUtil.UPGRADE_LOGIN_FAIL.equals(status)) {
            data.putString("action", "upgradeAccount");
            data.putString("username", user.getUsername());
            data.putString("userpwd", user.getUserpwd());
            data.putString("sid", String.valueOf(reply.get("sid")));
            sendMessage(handler, BaseConstantUtil.MSG_ACTION, channelName, data);
        } else if (isAuto) {
            data.putString("action", "guestLogin");
            sendMessage(handler, BaseConstantUtil.MSG_ACTION, null, data);
        } else {
            data.putString("status", status);
            data.putString("memo", memoOf(reply));
            if (reply.get("code") != null) {
                data.putString("code", String.valueOf(reply.get("code")));
            }
            data.putString("addMessage", memoOf(reply));
            sendMessage(handler, BaseConstantUtil.MSG_LOGIN_FAIL, channelName, data);
        }
    }

    private static Map<String, Object> parseResult(String result) {
        // Treats a blank reply, or one containing the network-error text, as no reply.
        if (PreCheck.isAnyBlank(result) || result.contains(SdkConstant.LT_NETWORK_ABNORMAL_MSG)) {
            return null;
        }
        return MapUtil.getInstance().getMapParams(result);
    }

    /**
     * Mirrors the test in parseResult: a network problem gives the network-error text, and
     * anything else gives the data-format message.
     */
    private static String failMemo(String result) {
        if (PreCheck.isAnyBlank(result) || result.contains(SdkConstant.LT_NETWORK_ABNORMAL_MSG)) {
            return SdkConstant.LT_NETWORK_ABNORMAL_MSG;
        }
        return ResUtil.getLocalString("lt_android_data_format_msg");
    }

    private static String memoOf(Map<String, Object> reply) {
        // The null check keeps a missing memo from becoming the text "null".
        return reply.get("memo") == null ? "" : String.valueOf(reply.get("memo"));
    }

    private static int toInt(Object value, int def) {
        // A missing value becomes the text "null", which fails to parse and yields def, as does
        // any other non-integer text.
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Exception e) {
            return def;
        }
    }

    private static void sendMessage(Handler handler, int what, Object obj, Bundle data) {
        // obtainMessage takes a pooled message, which is then handled on the thread of the
        // Handler's Looper, whichever thread the HTTP reply arrived on.
        Message msg = handler.obtainMessage(what);
        msg.obj = obj;
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
