/*
 * Drives the SDK's own account flow. It starts auto, guest or dialog login and turns results
 * posted to one Handler into game callbacks, prompts and reports. Login helpers, the login dialog
 * and channel SDKs all receive mHandler (it is registered on ChannelSdkBase in init). A successful
 * login runs doAfterLoginSuccess, then the privacy step, an optional real-name and birthday check,
 * an optional birth-year picker and an optional guest bind prompt, before finishLoginSuccess calls
 * the game back. init supplies the activity, callbacks and property values that nearly every
 * method reads, and setChannelMap must come before any message that looks up a channel. Policy and
 * birth reports that fail are queued in SharedPreferences and resent on the next successful login.
 */
package com.pritatix.sdk.channel.pritatix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.pritatix.sdk.IPritatixLite;
import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.activity.SdkFragmentActivity;
import com.pritatix.sdk.bean.LoginBackBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.CallBackService;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.channel.ChannelSdkBase;
import com.pritatix.sdk.channel.pritatix.view.ForgetPasswordFragment;
import com.pritatix.sdk.channel.pritatix.view.LoginDialogLite;
import com.pritatix.sdk.channel.pritatix.view.OverseaAccountDialogManager;
import com.pritatix.sdk.channel.pritatix.view.RegisterFragment;
import com.pritatix.sdk.channel.pritatix.view.SeaLoginPrivacyProtocolDialog;
import com.pritatix.sdk.channel.pritatix.view.UserBirthYearChooseDialog;
import com.pritatix.sdk.channel.pritatix.view.WelcomeBar;
import com.pritatix.sdk.constant.ResId;
import com.pritatix.sdk.dialog.BaseCommonLongPanelDialog;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.filter.CommonFilter;
import com.pritatix.sdk.overseaui.view.CommonLongPanelDialog;
import com.pritatix.sdk.overseaui.view.OverseaShowTipDialogManager;
import com.pritatix.sdk.plug.PlugManager;
import com.pritatix.sdk.shushu.ShushuLogHelper;
import com.pritatix.sdk.util.AddBirthReportUtils;
import com.pritatix.sdk.util.BaseConstantUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ChannelUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.DateUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.JsonUtil;
import com.pritatix.sdk.util.LocalLanguageUtil;
import com.pritatix.sdk.util.MD5Util;
import com.pritatix.sdk.util.MapUtil;
import com.pritatix.sdk.util.ObjectUtil;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ProgressUtil;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;
import com.pritatix.sdk.util.SharedPreferencesUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PritatixServiceLite implements IPritatixLite {
    /**
     * Activity passed to init. It is the context for every dialog, toast, preference read or write
     * and reflective dialog build in this class, and only a later init replaces it.
     */
    private Activity mActivity;
    /**
     * These four values are read from the SDK properties in init. They are copied into outgoing
     * users, order queries and login results, and mChannelNo also decides which branch tologin and
     * the guest bind prompt take.
     */
    private String mGame;
    private String mGameName;
    private String mChannelNo;
    private String mMedia;
    /**
     * Receives the raw register, login and logout JSON together with the game callback. When it is
     * null those calls are skipped, and the game callback still gets its own copy.
     */
    private CallBackService mCallBackService;
    /**
     * Game-facing callback. On success it gets the filtered login JSON; on failure, logout and
     * quit it gets the unfiltered JSON.
     */
    private IPritaTixCallback mIPritaTixCallback;
    /**
     * mChannelName and mChannelSdkBase hold the last channel named by a handler message or the
     * switch prompt. They are reused only to log that channel out straight away.
     */
    private String mChannelName;
    private ChannelSdkBase mChannelSdkBase;
    /**
     * Channel instances keyed by name, set by setChannelMap. They are looked up by the name
     * carried in msg.obj and by ChannelUtil.getChannelName of a user's channel type; get is called
     * without a null check on the map itself.
     */
    private Map<String, ChannelSdkBase> mChannelMap;
    /**
     * Told 1 when a third-party channel login is accepted and 2 when a bind finishes successfully;
     * null means nobody is told.
     */
    private Callable<Integer> mConnectCallback;
    /**
     * Created in init with mHandler, so the outcomes of its pages come back as messages to the
     * handler below.
     */
    private LoginDialogLite mLoginDialog;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each case reads its own Bundle keys; a what value not listed here is ignored.
            switch (msg.what) {

                // Success data carries the user fields read by
                // PritatixSdkUserLite.getLoginUserInfo; a non-null obj is the name of the
                // third-party channel that logged in.
                case BaseConstantUtil.MSG_LOGIN_SUCCESS:
                    ProgressUtil.dismiss();
                    Bundle userBundle = msg.getData();

                    // When true, finishLoginSuccess also calls registerCallBack, before
                    // loginCallBack.
                    boolean isRegister = userBundle.getBoolean("isRegister", false);

                    if (msg.obj != null) {
                        // Stored in the bundle so doAfterLoginSuccess can take that channel's
                        // nickname, type and avatar.
                        userBundle.putString("channelName", msg.obj.toString());
                        if (mConnectCallback != null) {
                            UserBean user = PritatixUserManagerLite.getInstance().getLoginUser();
                            // The switch prompt appears only when another user is already logged
                            // in, this is not a new registration, and that user's bind text
                            // contains the incoming channelType. Example: bind "1,2" with
                            // channelType 2 prompts; bind "" never prompts.
                            if (user != null && !userBundle.get("username").equals(user.getUsername()) && !(isRegister) && !TextUtils.isEmpty(user.getBind()) && user.getBind().contains(String.valueOf(userBundle.getInt("channelType")))) {
                                // Returning here defers both the connect callback and the login
                                // completion to the button chosen in remindSwitchAccount.
                                remindSwitchAccount(String.valueOf(msg.obj), userBundle, isRegister);
                                return;
                            }
                            // The connector hears 1 before the login is finished, and only on this
                            // channel path.
                            mConnectCallback.call(1);
                        }
                        doAfterLoginSuccess(userBundle, isRegister);
                    } else {
                        // Own-channel login: a visible login dialog is closed first, and a
                        // different logged-in user brings up the switch prompt with a null
                        // channel, so its left button skips the connect callback.
                        if (mLoginDialog != null && mLoginDialog.isVisible()) {
                            mLoginDialog.dismiss();
                            UserBean loginUser = PritatixUserManagerLite.getInstance().getLoginUser();
                            if (loginUser != null && !userBundle.get("username").equals(loginUser.getUsername())) {
                                remindSwitchAccount(null, userBundle, isRegister);
                            } else {
                                doAfterLoginSuccess(userBundle, isRegister);
                            }
                        } else {
                            // A login made without the dialog showing, such as auto or guest
                            // login, completes without any switch check.
                            doAfterLoginSuccess(userBundle, isRegister);
                        }
                    }
                    break;
                case BaseConstantUtil.MSG_LOGIN_FAIL:
                    ProgressUtil.dismiss();
                    Bundle loginFailedBundle = msg.getData();
                    // A missing status defaults to "2", the failure status also used after a
                    // failed age check.
                    String loginFailedStatus = loginFailedBundle.getString("status", "2");
                    String loginFailedMemo = loginFailedBundle.getString("memo");
                    String loginFailedCode = loginFailedBundle.getString("code");
                    String addMessage = loginFailedBundle.getString("addMessage");
                    // The analytics user is cleared before anything else, so later reports are not
                    // tied to the account that just failed.
                    ShushuLogHelper.getInstance().cleanUser();
                    // Channel-login failure: the channel is logged out, and if no user is logged
                    // in at all the memo is replaced and a guest login is started. The method then
                    // returns without calling the game's login callback.
                    if (msg.obj != null) {
                        mChannelName = String.valueOf(msg.obj);
                        mChannelSdkBase = mChannelMap.get(mChannelName);
                        if (mChannelSdkBase != null) {
                            mChannelSdkBase.doSdkLogout(null);
                        }
                        if (!PritatixUserManagerLite.getInstance().isUserLogin()) {
                            loginFailedMemo = ResUtil.getLocalString("lt_android_first_login_fail_msg");
                            // fastLogin reports through this same handler, so the game hears about
                            // the guest login instead of this failure.
                            fastLogin();
                        }
                        if (!PreCheck.isAnyBlankOrNull(loginFailedMemo)) {
                            // Code 70024 shows a fixed localized tip in place of the server memo;
                            // a blank memo shows no toast for either code.
                            if ("70024".equals(loginFailedCode)) {
                                String loginLimit = ResUtil.getLocalString("lt_login_common_intercept_mainland_tips");
                                Toast.makeText(mActivity, loginLimit, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mActivity, loginFailedMemo, Toast.LENGTH_SHORT).show();
                            }
                        }
                        return;
                    }
                    if (!PreCheck.isAnyBlankOrNull(loginFailedMemo)) {
                        if ("70024".equals(loginFailedCode)) {
                            String loginLimit = ResUtil.getLocalString("lt_login_common_intercept_mainland_tips");
                            Toast.makeText(mActivity, loginLimit, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, loginFailedMemo, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Only status and memo are set; every other field keeps the bean's default
                    // when serialized.
                    LoginBackBean loginBackBean = new LoginBackBean();
                    loginBackBean.setStatus(loginFailedStatus);
                    loginBackBean.setMemo(loginFailedMemo);
                    String params = loginBackBean.objToStr();
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, params);
                    if (mIPritaTixCallback != null) {
                        mIPritaTixCallback.loginCallBack(params);
                    }
                    // The addMessage text from the failure bundle goes to the analytics finish
                    // report.
                    ShushuLogHelper.getInstance().doSdkLoginFinishReport(mActivity, addMessage, null);
                    break;
                case BaseConstantUtil.MSG_LOGOUT:
                    // Missing or empty status and memo fall back to "1" and a localized logout
                    // text. logout() sends an empty message, so it always gets these defaults.
                    LoginBackBean logoutBean = new LoginBackBean();

                    Bundle logoutBundle = msg.getData();

                    if (logoutBundle != null && !TextUtils.isEmpty(logoutBundle.getString("status"))) {
                        logoutBean.setStatus(logoutBundle.getString("status"));
                    } else {
                        logoutBean.setStatus("1");
                    }
                    if (logoutBundle != null && !TextUtils.isEmpty(logoutBundle.getString("memo"))) {
                        logoutBean.setMemo(logoutBundle.getString("memo"));
                    } else {
                        logoutBean.setMemo(ResUtil.getLocalString("lt_android_logout_success_msg"));
                    }
                    String logoutBeanParams = logoutBean.objToStr();
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, logoutBeanParams);
                    ShushuLogHelper.getInstance().cleanUser();
                    // The service is called before the game callback, both with the same
                    // unfiltered JSON.
                    if (mCallBackService != null) {
                        mCallBackService.logoutCallBack(logoutBeanParams, mIPritaTixCallback);
                    }
                    if (mIPritaTixCallback != null) {
                        mIPritaTixCallback.loginOutCallBack(logoutBeanParams);
                    }

                    break;
                case BaseConstantUtil.MSG_QUIT:
                    // As with logout, an absent bundle or empty fields give status "3" and a
                    // localized quit text.
                    LoginBackBean quitBean = new LoginBackBean();

                    Bundle quitBundle = msg.getData();
                    if (quitBundle != null && !TextUtils.isEmpty(quitBundle.getString("status"))) {
                        quitBean.setStatus(quitBundle.getString("status"));
                    } else {
                        quitBean.setStatus("3");
                    }
                    if (quitBundle != null && !TextUtils.isEmpty(quitBundle.getString("memo"))) {
                        quitBean.setMemo(quitBundle.getString("memo"));
                    } else {
                        quitBean.setMemo(ResUtil.getLocalString("lt_android_quit_success_msg"));
                    }
                    String quitParams = quitBean.objToStr();
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, quitParams);
                    if (mIPritaTixCallback != null) {
                        mIPritaTixCallback.quitCallBack(quitParams);
                    }

                    break;
                case BaseConstantUtil.MSG_NOTIFY:
                    // Shows the message text for every notify. Only status "1" with type "bind"
                    // goes on to finish a bind.
                    ProgressUtil.dismiss();
                    // Any exception in this block is printed and dropped, so the notify ends after
                    // the toast.
                    try {
                        Bundle resetBundle = msg.getData();
                        Toast.makeText(mActivity, resetBundle.getString("message"), Toast.LENGTH_LONG).show();
                        if ("1".equals(resetBundle.getString("status")) && "bind".equals(resetBundle.getString("type"))) {
                            if (mConnectCallback != null) {
                                // The connector hears 2 for a completed bind, as opposed to 1 for
                                // a channel login.
                                mConnectCallback.call(2);
                            }
                            UserBean bindUser = PritatixUserManagerLite.getInstance().getLoginUser();

                            //单个渠道绑定
                            if (!bindUser.getBind().contains(",")) {
                                // The channel is picked by the logged-in user's channel type; if
                                // no such channel is registered, the bind ends with the toast
                                // alone.
                                ChannelSdkBase currentChannel = mChannelMap.get(ChannelUtil.getChannelName(bindUser.getChannelType()));
                                if (currentChannel != null) {
                                    // The stored auto-login user gets the channel nickname, the
                                    // avatar, and the bind text and type of the logged-in user,
                                    // then is saved, so the next auto login carries the new bind.
                                    UserBean newUser = PritatixUserManagerLite.getInstance().getAutoLoginUser(mActivity);
                                    // The avatar stays "" unless the channel user has a non-blank
                                    // one; the same value is written to both user objects and to
                                    // the callback bean.
                                    String thirdImageUrl = "";
                                    if (currentChannel.getLoginUser() != null) {
                                        newUser.setNickName(currentChannel.getLoginUser().getNickName());
                                        if (!PreCheck.isAnyBlank(currentChannel.getLoginUser().getThirdImageUrl())) {
                                            thirdImageUrl = currentChannel.getLoginUser().getThirdImageUrl();
                                        }
                                        newUser.setThirdImageUrl(thirdImageUrl);
                                        bindUser.setThirdImageUrl(thirdImageUrl);
                                    }
                                    newUser.setBind(bindUser.getBind());
                                    newUser.setChannelType(bindUser.getChannelType());
                                    PritatixUserManagerLite.getInstance().saveNewUser(mActivity, newUser);

                                    // mGlobalCallback belongs to the channel and may be unset.
                                    // When set, it receives JSON with cType
                                    // "OverseasUserBindCallback" and userInfo holding the filtered
                                    // login result, with the memo set to the bind success text.
                                    if (currentChannel.mGlobalCallback != null) {
                                        LoginBackBean loginBean = new LoginBackBean();
                                        loginBean.setUserId(bindUser.getSid());
                                        loginBean.setChannelNo(mChannelNo);
                                        loginBean.setGame(mGame);
                                        loginBean.setUserName(bindUser.getUsername());
                                        loginBean.setStatus(bindUser.getStatus());
                                        loginBean.setMemo(ResUtil.getLocalString("lt_android_bind_success_msg"));
                                        loginBean.setStatusCode("0");
                                        loginBean.setBind(bindUser.getBind());
                                        loginBean.setToken(bindUser.getToken());
                                        loginBean.setTimestamp(bindUser.getTimestamp());
                                        loginBean.setThirdImageUrl(thirdImageUrl);
                                        loginBean.setAbTest(bindUser.getAbTest());

                                        Map<String, Object> oGlobalCallback = new HashMap<>();
                                        oGlobalCallback.put("cType", "OverseasUserBindCallback");
                                        oGlobalCallback.put("userInfo", CommonFilter.getInstanse().loginCallBackFilter(loginBean.objToStr()));
                                        //首次绑定奖励的通知
                                        BaseUtil.logErrorMsg(ConstantUtil.TAG, "=====通知游戏,开始发放首次绑定奖励======");
                                        currentChannel.mGlobalCallback.call(new Gson().toJson(oGlobalCallback));
                                    } else {
                                        BaseUtil.logErrorMsg(ConstantUtil.TAG, "======游戏没有设置全局通知监听！！！通知游戏,开始发放首次绑定奖励=====");
                                    }
                                    // The dialog style is found by resource name at runtime, so it
                                    // must exist in the host app's resources.
                                    int welcomeTheme = ResUtil.getResId(mActivity, "style", "PritatixCustomDialog");
                                    WelcomeBar welcomeBar = new WelcomeBar(mActivity, welcomeTheme);
                                    welcomeBar.show(newUser.getNickName());
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case BaseConstantUtil.MSG_ACCOUNT_STOP_USE:
                    // Both buttons return false. The left one also opens the helper with "1" and
                    // empty extras, the same call the region dialog below makes.
                    OverseaShowTipDialogManager.getInstanse().showBanLoginForViolationRecharge(mActivity, new OverseaShowTipDialogManager.DClickListener() {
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
                    break;
                case BaseConstantUtil.MSG_AREA_STINT:
                    Bundle regionBundle = msg.getData();
                    // Without data nothing happens, not even the dialog.
                    if (regionBundle == null) {
                        return;
                    }
                    // Only userId and isGuest are serialized and handed to PlugManager.login,
                    // before the blocking dialog is shown.
                    LoginBackBean regionBackBean = new LoginBackBean();
                    regionBackBean.setUserId(regionBundle.getString("userId"));
                    regionBackBean.setIsGuest(regionBundle.getString("isGuest"));
                    PlugManager.getInstance().login(regionBackBean.objToStr());
                    //屏蔽地区玩家登录弹窗
                    OverseaShowTipDialogManager.getInstanse().showNonOverseasUsersDialog(mActivity, new OverseaShowTipDialogManager.DClickListener() {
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
                    break;

                case BaseConstantUtil.MSG_ACTION:
                    ProgressUtil.dismiss();
                    // String.valueOf turns a null obj into the text "null", and that text is then
                    // used as the channel name for processAction.
                    mChannelName = String.valueOf(msg.obj);
                    processAction(mChannelName, msg.getData());
                    break;
            }
        }
    };

    /**
     * Builds the user from the bundle, overlays channel details, notifies the matching channels
     * and saves the user. It then passes the serialized result to the privacy step, which is where
     * the game is eventually told.
     */
    private void doAfterLoginSuccess(Bundle userBundle, boolean isRegister) {
        UserBean user = PritatixSdkUserLite.getLoginUserInfo(userBundle);
        String channelName = userBundle.getString("channelName");

        // channelName is present only on the channel path (msg.obj set); own-dialog and auto
        // logins skip this block.
        if (!TextUtils.isEmpty(channelName)) {
            ChannelSdkBase channel = mChannelMap.get(channelName);
            if (channel != null && channel.getLoginUser() != null) {
                user.setNickName(channel.getLoginUser().getNickName());
                user.setChannelType(channel.getLoginUser().getChannelType());
                String thirdImageUrl = channel.getLoginUser().getThirdImageUrl();
                // A blank channel avatar is stored as "" rather than kept as is.
                user.setThirdImageUrl(PreCheck.isAnyBlank(thirdImageUrl) ? "" : thirdImageUrl);
                channel.onLoginSuccess(userBundle);
            }
        }
        // A second lookup by the user's channel type, which after the overlay above is the
        // channel's own type. This reaches the channel even when no channel name was carried.
        ChannelSdkBase channel = mChannelMap.get(ChannelUtil.getChannelName(user.getChannelType()));
        if (channel != null) {
            channel.onLoginSuccess(userBundle);
        }
        LoginBackBean loginBean = new LoginBackBean();
        loginBean.setUserId(user.getSid());
        loginBean.setChannelNo(mChannelNo);
        loginBean.setGame(mGame);
        loginBean.setUserName(user.getUsername());
        loginBean.setStatus(user.getStatus());
        loginBean.setMemo(ResUtil.getLocalString("lt_android_login_success_msg"));
        loginBean.setStatusCode("0");
        loginBean.setBind(user.getBind());
        loginBean.setToken(user.getToken());
        loginBean.setTimestamp(user.getTimestamp());
        loginBean.setThirdImageUrl(user.getThirdImageUrl());
        loginBean.setAbTest(user.getAbTest());
        // priority为空表示非游客登录
        if (PreCheck.isAnyBlankOrNull(userBundle.getString("priority"))) {
            loginBean.setIsGuest("0");
        } else {
            // Priority "0" marks a fast login, and isGuest becomes "1" only for channelType 0.
            // Example: priority "0" with channelType 0 gives isFast "1" and isGuest "1"; with
            // channelType 1 it gives isFast "1" and isGuest "0". Any other non-blank priority
            // leaves isGuest unset.
            if ("0".equals(userBundle.getString("priority"))) {
                user.setIsFast("1");
                if (userBundle.getInt("channelType") == 0) {
                    loginBean.setIsGuest("1");
                } else {
                    loginBean.setIsGuest("0");
                }
            }
        }
        // Saved after isFast is set, so the stored user carries it. params is serialized
        // afterwards and includes the isGuest chosen above.
        PritatixUserManagerLite.getInstance().saveNewUser(mActivity, user);
        String params = loginBean.objToStr();
        ShushuLogHelper.getInstance().setUser(user);
        SdkConfigManager.getInstanse().setLoginChannelType(user.getChannelType());
        // The analytics finish report is sent here, before the privacy step, so it does not wait
        // for any dialog.
        ShushuLogHelper.getInstance().doSdkLoginFinishReport(
                mActivity,
                "成功",
                null
        );
        dealPrivacyDialogShow(user, params, isRegister, loginBean);
    }

    /**
     * Starts by resending queued policy and birth reports. Their callbacks do not hold up this
     * method. Only isGuest "1" can lead to the bind prompt.
     */
    private void finalAfterLoginSuccess(UserBean user, String params, boolean isRegister, String isGuest) {
        reportFailSeaPolicy("agree");
        reportFailSeaPolicy("withdraw");
        addBirthFailDataReport();

        if (isGuest.equals("1")) {
            // Under no-feeling login a guest is finished at once with no bind prompt, matching
            // tologin's silent guest path.
            if (SdkConfigManager.getInstanse().isNoFeelingLogin()) {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "采用无感登录，免提示");
                finishLoginSuccess(user, params, isRegister, isGuest);
            } else {
                // Left, right, back and close all end in finishLoginSuccess, so the game gets its
                // login result whichever way the prompt is left.
                OverseaShowTipDialogManager.getInstanse().showGuestGotoBind(mActivity, new OverseaShowTipDialogManager.DClickListener() {
                    @Override
                    public boolean left() {
                        finishLoginSuccess(user, params, isRegister, isGuest);
                        return false;
                    }

                    @Override
                    public boolean right() {
                        // The right button pops the prompt itself and returns true, unlike the
                        // left button, which returns false.
                        DialogStack.getInstance().pop(mActivity);
                        if (PritatixUserManagerLite.getInstance().isUserLogin()) {
                            // Only these two channel numbers open the bind dialog here;
                            // showBindAccountPage decides the same thing with BaseUtil.userGpLogin
                            // instead.
                            if ("310001".equals(mChannelNo) || "310006".equals(mChannelNo)) {
                                OverseaAccountDialogManager.getInstanse().showAccountConnectDialogForBind(mActivity);
                            } else {
                                Toast.makeText(mActivity, "this channel no accountCenter", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(mActivity, ResUtil.getLocalString("lt_android_no_login_msg"), Toast.LENGTH_SHORT).show();
                        }
                        finishLoginSuccess(user, params, isRegister, isGuest);
                        return true;
                    }
                }, new CommonLongPanelDialog.Listener() {
                    @Override
                    public void onBack() {
                        finishLoginSuccess(user, params, isRegister, isGuest);
                    }

                    // Closing this prompt completes the login too, as its buttons and back do.
                    @Override
                    public void onClose() {
                        finishLoginSuccess(user, params, isRegister, isGuest);
                    }
                });
            }
        } else {
            finishLoginSuccess(user, params, isRegister, isGuest);
        }
    }

    private void finishLoginSuccess(UserBean user, String params, boolean isRegister, String isGuest) {
        try {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, params);
            // registerCallBack must run before loginCallBack so a new account is reported as
            // registered before it is reported as logged in. CallBackService gets the raw params,
            // and IPritaTixCallback gets the filtered copy.
            if (mCallBackService != null) {
                if (isRegister) {
                    mCallBackService.registerCallBack(params, mIPritaTixCallback);
                }
                mCallBackService.loginCallBack(params, mIPritaTixCallback);
            }
            if (mIPritaTixCallback != null) {
                mIPritaTixCallback.loginCallBack(CommonFilter.getInstanse().loginCallBackFilter(params));
            }
            int welcomeTheme = ResUtil.getResId(mActivity, "style", "PritatixCustomDialog");
            WelcomeBar welcomeBar = new WelcomeBar(mActivity, welcomeTheme);
            // Name shown: the nickname; if it is empty, a localized guest label when both isFast
            // and isGuest are "1"; otherwise the username. Example: a fast login with isGuest "0"
            // and no nickname shows the username.
            String showName = user.getNickName();
            if (TextUtils.isEmpty(showName)) {
                if ("1".equals(user.getIsFast()) && "1".equals(isGuest)) {
                    showName = ResUtil.getLocalString("lt_login_common_account_center_guest");
                } else {
                    showName = user.getUsername();
                }
            }
            welcomeBar.show(showName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The left button continues the interrupted login. The right button only logs out the named
     * channel, so neither a login callback nor a failure callback reaches the game for that
     * attempt.
     */
    private void remindSwitchAccount(final String channelName, final Bundle userBundle, final boolean isRegister) {
        OverseaShowTipDialogManager.getInstanse().showSwitchRemind(mActivity, new OverseaShowTipDialogManager.DClickListener() {
            @Override
            public boolean left() {
                // A null or empty channelName comes from the own-dialog path, where the connector
                // is not told.
                if (mConnectCallback != null && !TextUtils.isEmpty(channelName)) {
                    mConnectCallback.call(1);
                }
                doAfterLoginSuccess(userBundle, isRegister);
                return false;
            }

            @Override
            public boolean right() {
                if (!TextUtils.isEmpty(channelName)) {
                    // When channelName is empty nothing is logged out, and the current user stays
                    // logged in.
                    mChannelSdkBase = mChannelMap.get(channelName);
                    if (mChannelSdkBase != null) {
                        mChannelSdkBase.doSdkLogout(null);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Dispatches on the bundle's "action" text; an absent or unknown action does nothing.
     */
    private void processAction(String channelName, Bundle data) {
        String action = data.getString("action");

        if ("create".equals(action)) {
            // A fresh register user takes the channel's cid and type and logs in as a guest with
            // true, where fastLogin passes false; a null register user stops the action.
            UserBean user = PritatixUserManagerLite.getInstance().createRegisterInfo(mActivity);
            if (user != null) {
                user.setCid(data.getString("cid"));
                user.setChannelType(data.getInt("channelType"));
                user.setGame(mGame);
                user.setChannelNo(mChannelNo);
                user.setMedia(mMedia);
                PritatixSdkUserLite.guestLogin(mActivity, user, mHandler, true);
            }
        } else if ("switch".equals(action)) {
            // Only informs the user; no listener is passed.
            OverseaShowTipDialogManager.getInstanse().showAccountBinded(mActivity, null);
        } else if ("bind".equals(action)) {
            OverseaShowTipDialogManager.getInstanse().showBindRemind(mActivity, new OverseaShowTipDialogManager.DClickListener() {
                @Override
                public boolean left() {
                    // The bind goes ahead only when the channel is registered and a user is logged
                    // in; otherwise the button just returns false.
                    ChannelSdkBase channelSdkBase = mChannelMap.get(channelName);
                    if (channelSdkBase != null) {
                        UserBean userBean = PritatixUserManagerLite.getInstance().getLoginUser();
                        if (userBean == null) {
                            return false;
                        }
                        UserBean bindUser = new UserBean();
                        // The game is read from SdkConfigManager here, not from mGame.
                        bindUser.setGame(SdkConfigManager.getInstanse().getGame());
                        bindUser.setUsername(userBean.getUsername());
                        bindUser.setCid(data.getString("cid"));
                        bindUser.setChannelType(data.getInt("channelType"));
                        // doSdkBindAccount is given mHandler, so its outcome arrives here as a
                        // message.
                        PritatixSdkUserLite.doSdkBindAccount(mActivity, bindUser, mHandler);
                    }
                    return false;
                }

                @Override
                public boolean right() {
                    return false;
                }
            });
        } else if ("checkBind".equals(action)) {
            UserBean user = new UserBean();
            user.setGame(mGame);
            user.setCid(data.getString("cid"));
            user.setChannelType(data.getInt("channelType"));
            checkChannelBindStatus(user);
        } else if ("upgradeAccount".equals(action)) {
            if (mLoginDialog != null) {
                // The login dialog is closed before the upgrade prompt, so the two are not shown
                // together.
                mLoginDialog.dismiss();
            }
            OverseaShowTipDialogManager.getInstanse().showGuestUpgrade(mActivity, new OverseaShowTipDialogManager.DClickListener() {
                @Override
                public boolean left() {
                    UserBean user = new UserBean();
                    user.setGame(mGame);
                    // The username, password and sid come from the action bundle, not from the
                    // stored login user.
                    user.setUsername(data.getString("username"));
                    user.setUserpwd(data.getString("userpwd"));
                    user.setSid(data.getString("sid"));
                    user.setChannelNo(mChannelNo);
                    PritatixSdkUserLite.upgradeAccount(mActivity, user, mHandler);
                    return false;
                }

                @Override
                public boolean right() {
                    return false;
                }
            });
        } else if ("activateGame".equals(action)) {
            if (mLoginDialog != null) {
                mLoginDialog.dismiss();
            }
            OverseaShowTipDialogManager.getInstanse().showActivateGame(mActivity, new OverseaShowTipDialogManager.DClickListener() {
                @Override
                public boolean left() {
                    // Starts from createRegisterInfo's values and then takes the username and
                    // password from the bundle.
                    UserBean user = PritatixUserManagerLite.getInstance().createRegisterInfo(mActivity);
                    user.setGame(mGame);
                    user.setUsername(data.getString("username"));
                    user.setUserpwd(data.getString("userpwd"));
                    user.setChannelNo(mChannelNo);
                    user.setMedia(mMedia);
                    PritatixSdkUserLite.activateGame(mActivity, user, mHandler);
                    return false;
                }

                @Override
                public boolean right() {
                    return false;
                }
            });
        } else if ("guestLogin".equals(action)) {
            OverseaShowTipDialogManager.getInstanse().showAutoLoginFail(mActivity, new OverseaShowTipDialogManager.DClickListener() {
                @Override
                public boolean left() {
                    // The current user is logged out locally before a new guest login, so the
                    // failed auto-login user is not reused.
                    PritatixUserManagerLite.getInstance().userLogout(mActivity);
                    fastLogin();
                    return false;
                }

                @Override
                public boolean right() {
                    return false;
                }
            });
        }
    }

    @Override
    public void init(Activity activity, IPritaTixCallback callback, CallBackService service) {
        // Stores the callbacks and reads the property values, then builds the login dialog. The
        // handler is registered on ChannelSdkBase last, so channel SDKs report to the same handler
        // that the dialog uses.
        mActivity = activity;
        mIPritaTixCallback = callback;
        mCallBackService = service;
        mGame = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);
        mGameName = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME_NAME);
        mChannelNo = PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE);
        mMedia = PropertiesUtil.getPropertiesValue("media");
        mLoginDialog = new LoginDialogLite(mActivity, mHandler);
        ChannelSdkBase.setPritatixHandler(mHandler);
    }

    @Override
    public void setChannelMap(Map<String, ChannelSdkBase> channelMap) {
        // The map is kept by reference, so entries the caller adds later are seen by lookups here.
        mChannelMap = channelMap;
    }

    @Override
    public void setConnectCallback(Callable<Integer> connectCallback) {
        mConnectCallback = connectCallback;
    }

    @Override
    public void showBindAccountPage() {
        // Requires a logged-in user and a channel accepted by BaseUtil.userGpLogin; in every other
        // case only a toast is shown.
        if (PritatixUserManagerLite.getInstance().isUserLogin()) {
            if (BaseUtil.userGpLogin(mChannelNo)) {
                OverseaAccountDialogManager.getInstanse().showAccountConnectDialogForBind(mActivity);
            } else {
                Toast.makeText(mActivity, "this channel no accountCenter", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mActivity, ResUtil.getLocalString("lt_android_no_login_msg"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showSwitchAccountPage() {
        if (PritatixUserManagerLite.getInstance().isUserLogin()) {
            OverseaAccountDialogManager.getInstanse().showAccountConnectDialogForChange(mActivity);
        } else {
            Toast.makeText(mActivity, ResUtil.getLocalString("lt_android_no_login_msg"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void accountCenter() {
        if (PritatixUserManagerLite.getInstance().isUserLogin()) {
            OverseaAccountDialogManager.getInstanse().showAccountCenterDialog(mActivity);
        } else {
            Toast.makeText(mActivity, ResUtil.getLocalString("lt_android_no_login_msg"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void login() {
        // Area "3" first runs an HTTP GET to a fixed external site. A blank reply sets the area to
        // "0", anything else sets "1", and then tologin runs. Other area values go straight to
        // tologin.
        if (PhoneUtil.mArea.equalsIgnoreCase("3")) {
            ProgressUtil.show(mActivity, ResUtil.getLocalString("lt_android_wait_verify_msg"), new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    PhoneUtil.mArea = "0";
                }
            });
            HttpUtils.asyncGet("https://zh.wikipedia.org", "", new Callable<String>() {
                @Override
                public void call(String resultData) {
                    ProgressUtil.dismiss();
                    if (PreCheck.isAnyBlank(resultData)) {
                        PhoneUtil.mArea = "0";
                    } else {
                        PhoneUtil.mArea = "1";
                    }
                    tologin();
                }
            });
        } else {
            tologin();
        }
    }


    /**
     * A stored auto-login user is logged in directly with auto flag "1". Otherwise the auto flag
     * is "0" and the channel decides: a silent guest login, a third-party channel login, or the
     * SDK's own login dialog.
     */
    private void tologin() {
        BaseUtil.logErrorMsg("matl", "===================area: " + PhoneUtil.mArea);
        // 获取自动登录用户
        final UserBean user = PritatixUserManagerLite.getInstance().getAutoLoginUser(mActivity);
        if (user != null) {
            if (PritatixUserManagerLite.getInstance().isGuestUser(user.getUsername())) {
                // Known guest usernames are marked fast before login, the same flag
                // doAfterLoginSuccess sets for priority "0".
                user.setIsFast("1");
            }
            user.setGame(mGame);
            user.setChannelNo(mChannelNo);
            SdkConfigManager.getInstanse().setLoginIsAuto("1");
            SdkConfigManager.getInstanse().setLoginChannelType(user.getChannelType());
            PritatixSdkUserLite.doSdkLogin(mActivity, user, mHandler, true);
        } else {
            SdkConfigManager.getInstanse().setLoginIsAuto("0");
            if (BaseUtil.userGpLogin(mChannelNo)) {
                if (SdkConfigManager.getInstanse().isNoFeelingLogin()) {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "采用游客登录");
                    // The login channel type recorded before starting is 0 for guest, 2 for
                    // channel number 310012 and 1 for the other channels on this branch.
                    SdkConfigManager.getInstanse().setLoginChannelType(0);
                    fastLogin();
                } else {
                    if ("310012".equals(mChannelNo)) {
                        SdkConfigManager.getInstanse().setLoginChannelType(2);
                        PritatixSDK.getInstance("Facebook").switchAccount(null);
                    } else {
                        SdkConfigManager.getInstanse().setLoginChannelType(1);
                        PritatixSDK.getInstance("Googleplay").switchAccount(null);
                    }
                }
            } else {
                // Channels not accepted by BaseUtil.userGpLogin always open the SDK's own login
                // dialog.
                pritatixLogin();
            }
        }
    }

    /**
     * 游客登录
     */
    @Override
    public void fastLogin() {
        // Reuses the stored guest user when there is one, so the same guest account logs in again;
        // only without one is a new register user made.
        UserBean user = PritatixUserManagerLite.getInstance().loadGuestUser(mActivity);
        if (user == null) {
            user = PritatixUserManagerLite.getInstance().createRegisterInfo(mActivity);
        }
        user.setGame(mGame);
        user.setChannelNo(mChannelNo);
        user.setMedia(mMedia);
        // The result reaches mHandler as a login message, so success and failure take the same
        // path as the other logins.
        PritatixSdkUserLite.guestLogin(mActivity, user, mHandler, false);
    }

    @Override
    public void logout() {
        // Only the channel registered under "Googleplay" is logged out here; the local user is
        // cleared after it.
        ChannelSdkBase channelSdkBase = mChannelMap.get("Googleplay");
        if (channelSdkBase != null) {
            channelSdkBase.doSdkLogout(null);
        }
        PritatixUserManagerLite.getInstance().userLogout(mActivity);
        // An empty message gets the default logout status and memo, and the callbacks run later on
        // the handler's thread, after logout has returned.
        mHandler.sendEmptyMessage(BaseConstantUtil.MSG_LOGOUT);
    }

    @Override
    public UserBean getLoginUser() {
        return PritatixUserManagerLite.getInstance().getLoginUser();
    }

    @Override
    public boolean isUserLogin() {
        return PritatixUserManagerLite.getInstance().isUserLogin();
    }

    @Override
    public void pritatixLogin() {
        if (mLoginDialog != null) {
            // Does nothing if init has not created the dialog yet.
            mLoginDialog.showHomePage();
        }
    }

    @Override
    public void checkChannelBindStatus(UserBean user) {
        PritatixSdkUserLite.checkChannelBindStatus(mActivity, user, mHandler);
    }

    @Override
    public void openSdkActivity(String fragmentType) {
        // An unrecognized type leaves the fragment name empty but still starts the activity.
        String fragmentName = "";
        if ("register".equals(fragmentType)) {
            fragmentName = RegisterFragment.class.getName();
        } else if ("findPwd".equals(fragmentType)) {
            fragmentName = ForgetPasswordFragment.class.getName();
        }
        Bundle bundle = new Bundle();
        bundle.putString("layout", "activity_fragment");
        bundle.putString("fragmentName", fragmentName);
        Intent intent = new Intent();
        intent.setClass(mActivity, SdkFragmentActivity.class);
        intent.putExtras(bundle);
        // Request code 1 is not one that onActivityResult reacts to.
        mActivity.startActivityForResult(intent, 1);
    }

    @Override
    public void getPayOrderStatus(String cpOrder, Callable<String> callable) {
        // The server query sends the game's order id as gameOrder, together with the game and
        // channel number from the properties.
        Map<String, String> params = new HashMap<>();
        params.put("gameOrder", cpOrder);
        params.put("game", mGame);
        params.put("channelNo", mChannelNo);
        PritatixSdkUserLite.getPayOrderStatus(params, callable);
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the code for returning from system settings restarts login; all other results are
        // ignored.
        if (requestCode == BaseConstantUtil.PERMISSION_GOTO_SETTING_LOGIN_CODE) {
            login();
        }
    }

    public static void addAgreePrivacyPolicy(String sid, Activity activity) {
        // Kept per sid under the key "policy_exist_type_" plus the sid; isPrivacyPolicyExist reads
        // it back with a default of false.
        SharedPreferencesUtil.put(activity, "policy_exist_type_" + sid, true);
    }

    public static void disagreePrivacyPolicy(String sid, Activity activity) {
        SharedPreferencesUtil.put(activity, "policy_exist_type_" + sid, false);
        // Disagreeing also resets the per-sid report flag that reportSeaPolicy sets to true.
        SharedPreferencesUtil.put(activity, "oversea_first_policy_tags_file", "policyReport_" + sid, false);
    }

    public boolean isPrivacyPolicyExist(String sid, Activity activity) {
        return (boolean) SharedPreferencesUtil.get(activity, "policy_exist_type_" + sid, false);
    }

    /**
     * Three paths: consent already reported goes straight on; consent shown this session is
     * reported now and the session flag cleared; otherwise the policy dialog is shown. There,
     * agreement continues the login and back or close ends the app.
     */
    private void dealPrivacyDialogShow(UserBean user, String params, boolean isRegister, LoginBackBean loginBackBean) {
        if (SdkConfigManager.getInstanse().isSeaPolicyAgreementReport(mActivity, user.getSid())) {
            dealYuenanRegisterLogic(user, params, isRegister, loginBackBean);
        } else {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "sid=" + user.getSid() + "隐私协议同意未上报");
            // The session flag is cleared right after use, so a later login in the same session
            // reaches the dialog branch if its report is still missing.
            if (SdkConfigManager.getInstanse().isThisTimeShowSeaPolicy()) {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "进行首次弹窗同意的上报");
                reportSeaPolicy(user.getSid());
                SdkConfigManager.getInstanse().setThisTimeShowSeaPolicy(false);
                dealYuenanRegisterLogic(user, params, isRegister, loginBackBean);
            } else {
                SeaLoginPrivacyProtocolDialog dialog = new SeaLoginPrivacyProtocolDialog(mActivity);
                dialog.showNormal(user.getSid(), new Callable() {
                    @Override
                    public void call(Object data) {
                        reportSeaPolicy(user.getSid());
                        DialogStack.getInstance().pop(mActivity);
                        dealYuenanRegisterLogic(user, params, isRegister, loginBackBean);
                    }
                });
                dialog.setListener(new CommonLongPanelDialog.Listener() {
                    @Override
                    public void onBack() {
                        // Back and close both go through reportDisagreeSeaPolicy, which finishes
                        // the activity and exits the process after its report callback.
                        reportDisagreeSeaPolicy(user.getSid(), mActivity, "不同意相关政策");
                    }

                    @Override
                    public void onClose() {
                        reportDisagreeSeaPolicy(user.getSid(), mActivity, "不同意相关政策");
                    }
                });
                DialogStack.getInstance().push(dialog, mActivity);
            }
        }
    }

    private void dealYuenanRegisterLogic(UserBean user, String params, boolean isRegister, LoginBackBean loginBackBean) {
        // 先进行实名查询，查询未通过或失败时打开注册表
        if (SdkConfigManager.getInstanse().isYuenanGzone() && SdkConfigManager.getInstanse().isOpenYuenanCheck()) {
            try {
                Map<String, String> rHeader = new HashMap<>();
                rHeader.put("Content-Type", "application/json");
                rHeader.put("User-Agent", "Mozilla/5.0\u00a0(platform;\u00a0rv:geckoversion)\u00a0Gecko/geckotrail\u00a0Firefox/firefoxversion");
                rHeader.put("app", SdkConfigManager.getInstanse().getYuenanGzoneAppKey());

                String uid = user.getSid();
                // The sign is the MD5 of the sid followed by the configured secret. Example: sid
                // "1001" signs the text "1001" plus the secret.
                String sign = MD5Util.getMD5(uid + SdkConfigManager.getInstanse().getYuenanGzoneSecret());
                Map<String, String> rParam = new HashMap<>();
                rParam.put("user_id", uid);
                rParam.put("sign", sign);
                String rData = JsonUtil.getInstanceNoCode().toJson(rParam);

                HttpUtils.asyncPost(SdkConfigManager.getInstanse().getYuenanGzoneRealNameUrl(), rData, rHeader, new Callable<String>() {
                    @Override
                    public void call(String result) {
                        // A blank reply or one containing the fixed poor-network text opens the
                        // register dialog, as does any error_code other than "0" and any parse
                        // failure.
                        if (PreCheck.isAnyBlank(result) || result.contains("您当前网络不佳，请稍后再试")) {
                            showYuenanRegisterDialog(user, params, isRegister, loginBackBean);
                        } else {
                            try {
                                Map<String, Object> realNameMap = MapUtil.getInstance().getMapParams(result);
                                // error_code is compared as text after String.valueOf, so only a
                                // value whose text is exactly "0" passes.
                                if ("0".equals(String.valueOf(realNameMap.get("error_code")))) {
                                    showAgeDialogAfterPrivacy(user, params, isRegister, loginBackBean.getIsGuest());
                                } else {
                                    showYuenanRegisterDialog(user, params, isRegister, loginBackBean);
                                }
                            } catch (Exception e) {
                                BaseUtil.logErrorMsg(ConstantUtil.TAG, "实名查询结果异常，开启注册表");
                                showYuenanRegisterDialog(user, params, isRegister, loginBackBean);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "实名查询异常，开启注册表");
                showYuenanRegisterDialog(user, params, isRegister, loginBackBean);
            }
        } else {
            showAgeDialogAfterPrivacy(user, params, isRegister, loginBackBean.getIsGuest());
        }
    }

    /**
     * Shows the register dialog built by reflection. When the class cannot be built, or showing it
     * throws, the login moves straight on to the age step.
     */
    private void showYuenanRegisterDialog(UserBean user, String params, boolean isRegister, LoginBackBean loginBackBean) {
        try {
            BaseCommonLongPanelDialog yuenanRegisterDialog = getGzoneRegisterDialog();
            if (yuenanRegisterDialog != null) {
                yuenanRegisterDialog.setLogoVisible(View.GONE);
                yuenanRegisterDialog.setContentListener(new Callable<Object>() {
                    @Override
                    public void call(Object data) {
                        // The pop is posted through runOnUiThread, so it runs on the UI thread
                        // whichever thread calls the listener; the check below starts without
                        // waiting for it.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogStack.getInstance().pop(mActivity);
                            }
                        });
                        // The listener's data is treated as a JSON map of birthday fields by
                        // verifyGzoneAge.
                        String birthday = data.toString();
                        verifyGzoneAge(birthday, user, params, isRegister, loginBackBean, new Callable<Boolean>() {
                            @Override
                            public void call(Boolean resultBoolean) {
                                try {
                                    // Only a passing check continues the login. A failing one sets
                                    // status "2", tells the game about the failure, and never
                                    // reaches finishLoginSuccess.
                                    if (resultBoolean) {
                                        showAgeDialogAfterPrivacy(user, params, isRegister, loginBackBean.getIsGuest());
                                    } else {
                                        Toast.makeText(mActivity, ResUtil.getLocalString("lt_android_login_fail_msg"), Toast.LENGTH_SHORT).show();
                                        loginBackBean.setStatus("2");
                                        loginBackBean.setMemo(ResUtil.getLocalString("lt_android_login_fail_msg"));
                                        BaseUtil.logDebugMsg(ConstantUtil.TAG, "验证不通过 登录失败：" + loginBackBean.objToStr());
                                        if (mIPritaTixCallback != null) {
                                            mIPritaTixCallback.loginCallBack(loginBackBean.objToStr());
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(mActivity, ResUtil.getLocalString("lt_android_login_fail_msg"), Toast.LENGTH_SHORT).show();
                                    loginBackBean.setStatus("2");
                                    loginBackBean.setMemo(ResUtil.getLocalString("lt_android_login_fail_msg"));
                                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "验证不通过 发生异常：" + loginBackBean.objToStr());
                                    if (mIPritaTixCallback != null) {
                                        mIPritaTixCallback.loginCallBack(loginBackBean.objToStr());
                                    }
                                }
                            }
                        });
                    }
                });
                DialogStack.getInstance().push(yuenanRegisterDialog, mActivity);
            } else {
                showAgeDialogAfterPrivacy(user, params, isRegister, loginBackBean.getIsGuest());
            }
        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "注册表显示过程异常，显示年龄弹窗");
            showAgeDialogAfterPrivacy(user, params, isRegister, loginBackBean.getIsGuest());
        }
    }

    /**
     * Adds user_id to the parsed birthday map and posts it. The callback hears true only for
     * error_code "0"; blank or network-error replies, other codes and exceptions all give false.
     */
    private void verifyGzoneAge(String birthday, UserBean user, String params, boolean isRegister, LoginBackBean loginBackBean, Callable<Boolean> callback) {
        try {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "params=" + birthday);
            Map<String, Object> formatBirthday = MapUtil.getInstance().getMapParams(birthday);
            if (formatBirthday != null) {
                formatBirthday.put("user_id", user.getSid());
            }
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            header.put("User-Agent", "Mozilla");
            header.put("app", SdkConfigManager.getInstanse().getYuenanGzoneAppKey());

            HttpUtils.asyncPost(SdkConfigManager.getInstanse().getYuenanGzoneReportUrl(), JsonUtil.getInstance().toJson(formatBirthday), header, new Callable<String>() {
                @Override
                public void call(String result) {
                    try {
                        if (PreCheck.isAnyBlank(result) || result.contains("您当前网络不佳，请稍后再试")) {
                            if (callback != null) {
                                callback.call(false);
                            }
                        } else {
                            Map<String, Object> realNameMap = MapUtil.getInstance().getMapParams(result);
                            if ("0".equals(String.valueOf(realNameMap.get("error_code")))) {
                                if (callback != null) {
                                    callback.call(true);
                                }
                            } else {
                                // A rejection during a session that showed the register page
                                // clears that page's first-show flag and its saved data.
                                if (SdkConfigManager.getInstanse().isThisTimeShowSeaYuenanRegister()) {
                                    SharedPreferencesUtil.put(mActivity, "lt_sea_yuenan_tags_file", "lt_sea_yuenan_is_first_page_show", false);
                                    SharedPreferencesUtil.put(mActivity, "lt_sea_yuenan_tags_file", "lt_sea_yuenan_register_data", "");
                                }

                                Toast.makeText(mActivity, "验证不通过", Toast.LENGTH_SHORT).show();
                                if (callback != null) {
                                    callback.call(false);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.call(false);
                        }
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.call(false);
            }
        }
    }

    private void addBirthFailDataReport() {
        try {
            final List<String> datas = AddBirthReportUtils.getInstance().getFailData(mActivity);
            // Each stored entry is resent on its own. An entry that succeeds is removed from this
            // list and from the stored copy, so after a partial success only the entries not yet
            // sent are sent again next login.
            if (datas != null && datas.size() > 0) {
                // Every queued entry goes to the same addBirth endpoint under the configured login
                // URL.
                String url = SdkConfigManager.getInstanse().getLoginUrl() + "/login/addBirth.do";
                for (int i = 0; i < datas.size(); i++) {
                    final String params = datas.get(i);
                    Map<String, Object> paramsMap = MapUtil.getInstance().getMapParams(params);
                    if (paramsMap != null && !paramsMap.isEmpty()) {
                        // The stored string is parsed again for the request, while the unparsed
                        // string is kept so the success callback can find and remove it.
                        AddBirthReportUtils.getInstance().report(url, MapUtil.getInstance().getMapParams(params), new Callable<String>() {
                            @Override
                            public void call(String resultData) {
                                if (!PreCheck.isAnyBlank(resultData) && resultData.contains("success")) {
                                    datas.remove(params);
                                    // Storage is re-read, the sent entry removed, and the
                                    // remainder written back after a clear, so entries queued
                                    // while resends were in flight are kept.
                                    List<String> stored = AddBirthReportUtils.getInstance().getFailData(mActivity);
                                    if (stored != null && stored.remove(params)) {
                                        AddBirthReportUtils.getInstance().cleanFailData(mActivity);
                                        for (String rest : stored) {
                                            AddBirthReportUtils.getInstance().saveFailData(mActivity, rest);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when cmtBirth is "1". Otherwise it needs a non-empty "birthyear" plugin config
     * whose comma-separated language list contains "all" or the current language. Example: "en,th"
     * with current "th" gives true; entries are compared without trimming.
     */
    private boolean isNeedOpenBirthYearView(String cmtBirth) {
        if (!PreCheck.isAnyBlank(cmtBirth) && "1".equals(cmtBirth)) {
            return false;
        }
        try {
            Map<String, Object> valueMap = SdkConfigManager.getInstanse().getPlugConfig("birthyear");
            if (valueMap == null || valueMap.isEmpty()) {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "birthyear 配置为空，暂不开启");
                return false;
            }

            String language = String.valueOf(valueMap.get("language"));
            if (PreCheck.isAnyBlank(language)) {
                return false;
            }

            String[] languages = language.split(",");
            String localLanguage = LocalLanguageUtil.getInstance().getCurrentLanguage();
            if (languages != null && languages.length > 0 && !PreCheck.isAnyBlank(localLanguage)) {
                for (String lang : languages) {
                    if ("all".equals(lang)) {
                        return true;
                    }
                    if (localLanguage.equals(lang)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also reached when no entry matches or reading the config throws.
        return false;
    }

    private void addBirthReport(int index, UserBean user) {
        try {
            String postUrl = SdkConfigManager.getInstanse().getLoginUrl() + "/login/addBirth.do";

            // The chosen index is sent as text, built by concatenating it with an empty string.
            Map<String, Object> postParams = AddBirthReportUtils.getAddBirthReportParams(mActivity, "" + index, user);
            if (postParams != null) {
                // Serialized before sending, so a failed report queues exactly the parameters that
                // were sent.
                String postParamsJson = new Gson().toJson(postParams);
                AddBirthReportUtils.getInstance().report(postUrl, postParams, new Callable<String>() {
                    @Override
                    public void call(String resultData) {
                        if (!PreCheck.isAnyBlank(resultData) && resultData.contains("success")) {
                            BaseUtil.logDebugMsg(ConstantUtil.TAG, "年龄上报推送成功");
                        } else {
                            // Queued entries are resent by addBirthFailDataReport on the next
                            // login that reaches finalAfterLoginSuccess.
                            AddBirthReportUtils.getInstance().saveFailData(mActivity, postParamsJson);
                        }

                    }
                });
            } else {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "上报addBirth失败，params=null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BaseCommonLongPanelDialog getGzoneRegisterDialog() {
        try {
            // The class name comes from ResId; the class needs a public constructor taking one
            // Activity, and any reflection failure returns null.
            Class dialogClass = Class.forName(ResId.clazz.gzone_register_dialog);
            Constructor constructor = dialogClass.getConstructor(Activity.class);
            return (BaseCommonLongPanelDialog) constructor.newInstance(mActivity);
        } catch (Exception e) {
            e.printStackTrace();
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "getGzoneRegisterDialog", e);
            return null;
        }
    }

    private boolean isBirthYearChooseExist(Activity activity, String sid) {
        try {
            // A per-sid flag in its own preference file; a read error counts as not yet shown.
            return (boolean) SharedPreferencesUtil.get(activity, "oversea_birth_year_choose_file", sid, false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 年龄选择弹窗
     */
    private void showAgeDialogAfterPrivacy(UserBean user, String params, boolean isRegister, String isGuest) {
        // Skipped when the picker was already shown for this sid or isNeedOpenBirthYearView says
        // no; the login then goes straight to finalAfterLoginSuccess.
        if (isBirthYearChooseExist(mActivity, user.getSid()) || !isNeedOpenBirthYearView(user.getCmtBirth())) {
            finalAfterLoginSuccess(user, params, isRegister, isGuest);
        } else {
            CommonLongPanelDialog birthYearChooseDialog = new UserBirthYearChooseDialog(
                    mActivity,
                    new Callable<Object>() {
                        @Override
                        public void call(Object data) {
                            // Only an Integer choice is reported; any other data still closes the
                            // picker and continues the login.
                            if (data instanceof Integer) {
                                int index = (int) data;
                                addBirthReport(index, user);
                            }
                            DialogStack.getInstance().pop(mActivity);
                            finalAfterLoginSuccess(user, params, isRegister, isGuest);
                        }
                    }
            );
            birthYearChooseDialog.setListener(new CommonLongPanelDialog.Listener() {
                @Override
                public void onBack() {
                    finalAfterLoginSuccess(user, params, isRegister, isGuest);
                }

                @Override
                public void onClose() {
                    finalAfterLoginSuccess(user, params, isRegister, isGuest);
                }
            });
            DialogStack.getInstance().push(birthYearChooseDialog, mActivity);
            // The flag is saved as soon as the picker is pushed, so each sid sees it at most once,
            // even if it is closed without a choice.
            SharedPreferencesUtil.put(mActivity, "oversea_birth_year_choose_file", user.getSid(), true);
        }
    }

    /**
     * Sends a policy click report. Every branch, including an exception, ends by finishing the
     * activity and exiting the process. Only the withdraw action text, the one reportFailSeaPolicy
     * resends for "withdraw", queues a failed report.
     */
    public static void reportDisagreeSeaPolicy(String sid, Activity activity, String act) {
        try {
            Map<String, Object> params = new HashMap<>();
            // The report carries the current time formatted as year-month-day hour:minute:second,
            // the SDK version name and the sid as account.
            params.put("updateTime", DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss"));
            params.put("version", PropertiesUtil.getPropertiesValue("sdkVersionName"));
            params.put("account", sid);

            Map<String, Object> postParams = new HashMap<>();
            postParams.put("params", params);
            final String paramsJson = ObjectUtil.toJson(postParams);
            if ("取消授权并退出".equals(act)) {
                ShushuLogHelper.getInstance().clickReport(activity, act, paramsJson, new Callable<Boolean>() {
                    @Override
                    public void call(Boolean data) {
                        if (data) {
                            BaseUtil.logDebugMsg(ConstantUtil.TAG, "上报Withdraw成功");
                        } else {
                            BaseUtil.logDebugMsg(ConstantUtil.TAG, "上报Withdraw失败");
                            saveFailReportPolicyData(activity, "withdraw", paramsJson);
                        }
                        activity.finish();
                        // System.exit runs inside the report callback, so the process ends only
                        // after the analytics call has answered.
                        System.exit(0);
                    }
                });
            } else {
                ShushuLogHelper.getInstance().clickReport(activity, act, paramsJson, new Callable<Boolean>() {
                    @Override
                    public void call(Boolean data) {
                        activity.finish();
                        System.exit(0);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            activity.finish();
            System.exit(0);
        }
    }

    /**
     * Builds the same payload shape as reportDisagreeSeaPolicy. A failed send is queued under
     * "agree". The per-sid policyReport flag is set to true whether or not the send succeeds.
     */
    private void reportSeaPolicy(final String sid) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("updateTime", DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss"));
            params.put("version", PropertiesUtil.getPropertiesValue("sdkVersionName"));
            params.put("account", sid);

            Map<String, Object> postParams = new HashMap<>();
            postParams.put("params", params);
            final String paramsJson = ObjectUtil.toJson(postParams);
            ShushuLogHelper.getInstance().clickReport(mActivity, "同意相关政策", paramsJson, new Callable<Boolean>() {
                @Override
                public void call(Boolean data) {
                    if (data) {
                        BaseUtil.logErrorMsg(ConstantUtil.TAG, "report success:" + sid);
                    } else {
                        saveFailReportPolicyData(mActivity, "agree", paramsJson);
                    }
                    SharedPreferencesUtil.put(mActivity, "oversea_first_policy_tags_file", "policyReport_" + sid, true);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cleanFailReportData(String type) {
        if ("agree".equals(type)) {
            // An empty string makes getFailReportPolicyData return null for that type.
            SharedPreferencesUtil.put(mActivity, "oversea_first_policy_tags_file", "fail_report_data", "");
        } else if ("withdraw".equals(type)) {
            SharedPreferencesUtil.put(mActivity, "oversea_first_policy_tags_file", "fail_report_withdraw_data", "");
        }
    }

    /**
     * Resends queued reports of one type. A successful entry is removed from the in-memory list,
     * and from storage.
     */
    private void reportFailSeaPolicy(final String type) {
        try {
            final List<String> datas = getFailReportPolicyData(type);
            if (datas == null || datas.isEmpty()) {
                return;
            }
            for (int i = 0; i < datas.size(); i++) {
                final String params = datas.get(i);
                // Empty entries are skipped; storage rewritten after a success leaves them out.
                if (params == null || params.isEmpty()) {
                    continue;
                }
                // Each type is resent with its own action text, the same texts reportSeaPolicy and
                // reportDisagreeSeaPolicy use for the first send.
                if ("agree".equals(type)) {
                    ShushuLogHelper.getInstance().clickReport(mActivity, "同意相关政策", params, new Callable<Boolean>() {
                        @Override
                        public void call(Boolean data) {
                            if (data) {
                                datas.remove(params);
                                // If the entry is no longer in storage, the stored list is left
                                // untouched.
                                List<String> stored = getFailReportPolicyData(type);
                                if (stored != null && stored.remove(params)) {
                                    cleanFailReportData(type);
                                    for (String rest : stored) {
                                        saveFailReportPolicyData(mActivity, type, rest);
                                    }
                                }
                            }
                        }
                    });
                } else if ("withdraw".equals(type)) {
                    ShushuLogHelper.getInstance().clickReport(mActivity, "取消授权并退出", params, new Callable<Boolean>() {
                        @Override
                        public void call(Boolean data) {
                            if (data) {
                                datas.remove(params);
                                List<String> stored = getFailReportPolicyData(type);
                                if (stored != null && stored.remove(params)) {
                                    cleanFailReportData(type);
                                    for (String rest : stored) {
                                        saveFailReportPolicyData(mActivity, type, rest);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one JSON payload to the type's stored JSON list. Example: stored ["a"] plus "b"
     * becomes ["a","b"]. A blank param or null activity is ignored, and an unknown type reads ""
     * and writes nothing.
     */
    public static void saveFailReportPolicyData(Activity activity, String type, String param) {
        if (PreCheck.isAnyBlank(param) || activity == null) {
            return;
        }
        try {
            List<String> oldDatas = null;
            String oldData = "";
            if ("agree".equals(type)) {
                oldData = (String) SharedPreferencesUtil.get(activity, "oversea_first_policy_tags_file", "fail_report_data", "");
            } else if ("withdraw".equals(type)) {
                oldData = (String) SharedPreferencesUtil.get(activity, "oversea_first_policy_tags_file", "fail_report_withdraw_data", "");
            }

            if (!PreCheck.isAnyBlank(param) && !PreCheck.isAnyBlank(oldData)) {
                // If the stored text cannot be parsed, the exception is caught and the new entry
                // is not saved.
                oldDatas = JsonUtil.getInstance().fromJson(oldData, new TypeToken<List<String>>() {
                }.getType());
            }

            if (oldDatas == null) {
                oldDatas = new ArrayList<>();
            }

            oldDatas.add(param);

            String newData = new Gson().toJson(oldDatas);

            if ("agree".equals(type)) {
                SharedPreferencesUtil.put(activity, "oversea_first_policy_tags_file", "fail_report_data", newData);
            } else if ("withdraw".equals(type)) {
                SharedPreferencesUtil.put(activity, "oversea_first_policy_tags_file", "fail_report_withdraw_data", newData);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored list for "agree" or "withdraw", or null when nothing is stored, the type
     * is unknown or the text cannot be parsed.
     */
    private List<String> getFailReportPolicyData(String type) {
        try {
            List<String> datas = null;
            String oldData = "";
            if ("agree".equals(type)) {
                oldData = (String) SharedPreferencesUtil.get(mActivity, "oversea_first_policy_tags_file", "fail_report_data", "");
            } else if ("withdraw".equals(type)) {
                oldData = (String) SharedPreferencesUtil.get(mActivity, "oversea_first_policy_tags_file", "fail_report_withdraw_data", "");
            }
            if (!PreCheck.isAnyBlank(oldData)) {
                datas = JsonUtil.getInstance().fromJson(oldData, new TypeToken<List<String>>() {
                }.getType());
            }
            return datas;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
