/*
 * Runs Facebook Login for the SDK's Facebook channel and turns each result into either a server
 * login verification or a bind check handed to the channel base class. init has to run first: it
 * sets the channel codes, resolves the verify URL, creates the CallbackManager, registers the
 * login callback and drops any cached Facebook session. Bind, switch and login all start
 * LoginManager's login, and the outcome reaches the registered callback only when the host
 * Activity forwards onActivityResult. The mAction value set by bind (1) or switch (0) decides
 * which branch onSuccess takes.
 */
package com.pritatix.sdk.channel.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.channel.ChannelSdkBase;
import com.pritatix.sdk.util.BaseConstantUtil;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.ResUtil;

import java.util.Arrays;
import java.util.Map;

public class FacebookSdkUser extends ChannelSdkBase {

    private CallbackManager mCallbackManager;

    private static final String LOGIN_VERIFY_API = "facebookLoginVerify";
    /**
     * Static, so setLoginType changes the value for every instance, and isFastLogin reports it.
     */
    private static boolean isFast = true;


    public FacebookSdkUser(Activity activity, String gid) {
        super(activity, gid);
    }

    public static void setLoginType(boolean isFastLogin) {
        isFast = isFastLogin;
    }

    @Override
    public void doChannelPay(Bundle bundle) {

    }

    @Override
    public void doSdkBindAccount(IPritaTixCallback callback) {
        // Logging out a cached profile first means the following login does not run on top of the
        // existing Facebook session.
        if (Profile.getCurrentProfile() != null) {
            doSdkLogout(callback);
        }
        // A value of 1 makes onSuccess send a checkBind message instead of calling login
        // verification.
        mAction = 1;
        doSdkLogin(callback);
    }

    @Override
    public void doSdkLogin(IPritaTixCallback callback) {
        // A null callback keeps the one stored earlier, so callers can pass null to reuse it.
        if (callback != null) {
            this.mIPritaTixCallback = callback;
        }
        // The result arrives later through the callback registered in init. mAction is not set
        // here, so a plain login follows whichever branch the last bind or switch chose.
        LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("public_profile"));
    }

    @Override
    public void doSdkLogout(IPritaTixCallback callback) {
        if (callback != null) {
            this.mIPritaTixCallback = callback;
        }
        LoginManager.getInstance().logOut();
        // Clears the cached user so stale data is not kept after logout.
        mLoginUser = null;
    }

    @Override
    public void doSdkPay(String orderJson, IPritaTixCallback callback) {
        this.mIPritaTixCallback = callback;
        // The order parameters go through payFormat into generateOrder. The callback returns an
        // empty Bundle, so no Facebook-specific fields are added to the order.
        generateOrder(payFormat(getPayParams(orderJson)), new IChannelPayData() {

            @Override
            public Bundle onGenerateOrder(Map<String, String> response) {
                Bundle bundle = new Bundle();
                return bundle;
            }

        });

    }

    @Override
    public void doSdkQuit(IPritaTixCallback callback) {
        mIPritaTixCallback = callback;
        // Quit is handled on the base handler rather than inline, with the callback stored first
        // so the handler can answer it.
        mHandler.sendEmptyMessage(BaseConstantUtil.MSG_QUIT);
    }

    @Override
    public void doSdkSwitchAccount(IPritaTixCallback callback) {
        if (Profile.getCurrentProfile() != null) {
            doSdkLogout(callback);
        }
        // A value of 0 sends onSuccess down the login-verification branch.
        mAction = 0;
        doSdkLogin(callback);
    }

    @Override
    public UserBean getLoginUser() {
        // Each call refreshes the nickname and the 200x200 picture URL from the current profile
        // onto the user that onSuccess created.
        Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
            mLoginUser.setNickName(profile.getName());
            mLoginUser.setThirdImageUrl(profile.getProfilePictureUri(200, 200).toString());
        }
        return mLoginUser;
    }

    public void finish() {

    }

    @Override
    public void init(final Callable<Boolean> initCallable) {
        // Set before the callback is registered, because onSuccess stamps mChannelType (2) on the
        // user and on every bundle.
        mResponseType = 1;
        mChannelType = 2;
        mCallbackManager = CallbackManager.Factory.create();

        // A URL from the SDK config wins, and the built-in path is used only when the config gives
        // none or an empty one.
        if ((SdkConfigManager.getInstanse().getUrlApi(FacebookSdkUser.LOGIN_VERIFY_API) != null)) {
            this.mLoginVerifyUrl = SdkConfigManager.getInstanse().getUrlApi(FacebookSdkUser.LOGIN_VERIFY_API);
        }

        if (TextUtils.isEmpty(mLoginVerifyUrl)) {
            this.mLoginVerifyUrl = "/login/phoneLoginVerify/facebookVerifySession.do";
        }
        // Registered once per init; FacebookCallback methods fire only through
        // mCallbackManager.onActivityResult.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                //登录成功
                AccessToken token = loginResult.getAccessToken();
                String accessToken = token.getToken();
                final String userId = token.getUserId();
                // Stays empty when no profile is cached yet at callback time.
                String imageUri = "";
                if (Profile.getCurrentProfile() != null) {
                    imageUri = Profile.getCurrentProfile().getProfilePictureUri(200, 200).toString();
                }
                //保存登录用户数据
                mLoginUser = new UserBean();
                mLoginUser.setCid(userId);
                mLoginUser.setToken(accessToken);
                mLoginUser.setChannelType(mChannelType);
                mLoginUser.setThirdImageUrl(imageUri);

                if (mAction == 1) {
                    //执行绑定操作
                    Message msg = obtainMessage();
                    Bundle data = new Bundle();
                    data.putString("action", "checkBind");
                    data.putString("cid", userId);
                    data.putInt("channelType", mChannelType);
                    msg.what = BaseConstantUtil.MSG_ACTION;
                    msg.setData(data);
                    msg.sendToTarget();
                } else {
                    //执行登录操作
                    Map<String, Object> params = getVerifyParams();
                    params.put("token", accessToken);
                    params.put("area", PhoneUtil.mArea);
                    loginVerify(loginFormat(params), new IChannelLoginData() {

                        /**
                         * 调用loginverify返回结果处理
                         */
                        @Override
                        public Bundle onLoginVerify(Map<String, String> response) {
                            Bundle bundle = new Bundle();
                            bundle.putString("username", response.get("username"));
                            // A non-empty cookie is copied into the response map's token entry.
                            // The bundle itself carries only username, sid, bind and channelType.
                            if (!TextUtils.isEmpty(response.get("cookie"))) {
                                response.put("token", response.get("cookie"));
                            }

                            bundle.putString("sid", response.get("sid"));
                            bundle.putString("bind", response.get("bind"));
                            bundle.putInt("channelType", mChannelType);
                            return bundle;
                        }

                    });

                }

            }

            @Override
            public void onCancel() {
                //登录取消
                String msg = ResUtil.getLocalString("lt_login_common_user_login_cancel");
                // The same localized text is passed as both message arguments, with the cancel
                // status code.
                loginFailNotify(BaseConstantUtil.STATUS_LOGIN_AUTH_CANCLE, msg, msg);
            }

            @Override
            public void onError(FacebookException exception) {
                //登录错误
                String msg = ResUtil.getLocalString("lt_android_login_auth_fail_msg");
                // Auth errors use a separate status code, with the same localized message passed
                // twice.
                loginFailNotify(BaseConstantUtil.STATUS_LOGIN_AUTH_FAIL, msg, msg);
            }
        });

        //清除之前的Facebook登录状态
        if (Profile.getCurrentProfile() != null) {
            LoginManager.getInstance().logOut();
        }

    }

    @Override
    public void initSuccessCallback() {
        super.initSuccessCallback();
    }
    @Override
    public boolean isFastLogin() {
        return isFast;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host Activity has to call this for the login callbacks to fire, and only after init,
        // which creates mCallbackManager.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    public void onResume(IPritaTixCallback callback) {
    }

    @Override
    public void onStop() {
    }

}
