/*
 * Keeps the logged-in user in memory and stores two UserBean records as Gson JSON in one
 * SharedPreferences file: the auto-login user and the device's guest account. The same file also
 * holds a stable device id for guest logins. A single lazily created instance is shared by all
 * callers. Methods that receive a Context or Activity store its application context in mContext;
 * isGuestUser and deleteGuestUser depend on one of those calls having happened first, and before
 * that they return false or do nothing.
 */
package com.pritatix.sdk.channel.pritatix;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;

import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.PhoneUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.SharedPreferencesUtil;

import java.util.UUID;

/**
 * 轻量账号管理：当前登录用户在内存中，自动登录用户和本机游客账号以 JSON 存在 SharedPreferences
 */
public class PritatixUserManagerLite {
    private static final String USER_FILE = "pritatix_lite_user_file";
    private static final String KEY_AUTO_LOGIN_USER = "auto_login_user";
    private static final String KEY_GUEST_USER = "guest_user";
    private static final String KEY_GUEST_DEVICE_ID = "guest_device_id";

    private static PritatixUserManagerLite mInstance;

    /**
     * Shared object: PritatixSdkUserLite changes its bind and channelType in place after a bind.
     */
    private UserBean mLoginUser;
    /**
     * Application context from the most recent call that passed one, kept instead of the activity
     * itself.
     */
    private Context mContext;

    private PritatixUserManagerLite() {
    }

    public static synchronized PritatixUserManagerLite getInstance() {
        if (mInstance == null) {
            mInstance = new PritatixUserManagerLite();
        }
        return mInstance;
    }

    public UserBean getLoginUser() {
        return mLoginUser;
    }

    public boolean isUserLogin() {
        return mLoginUser != null;
    }

    /**
     * 自动登录用户（上次登录成功保存的用户），没有则返回 null
     */
    public UserBean getAutoLoginUser(Activity activity) {
        return loadUser(activity, KEY_AUTO_LOGIN_USER);
    }

    /**
     * 设为当前用户；有 token 时保存为自动登录用户（未激活的登录没有 token），渠道类型 0 的游客同时保存为本机游客账号
     */
    public void saveNewUser(Activity activity, UserBean user) {
        mLoginUser = user;
        // A null user clears the in-memory login without touching storage, and a login without a
        // token becomes current but is not remembered.
        if (user == null || PreCheck.isAnyBlank(user.getToken())) {
            return;
        }
        saveUser(activity, KEY_AUTO_LOGIN_USER, user);
        if ("1".equals(user.getIsFast()) && user.getChannelType() == 0) {
            saveUser(activity, KEY_GUEST_USER, user);
        }
    }

    /**
     * 新的游客注册信息：账号由服务端按设备标识分配
     */
    public UserBean createRegisterInfo(Activity activity) {
        if (activity == null) {
            return null;
        }
        mContext = activity.getApplicationContext();
        UserBean user = new UserBean();
        // These two values are the ones saveNewUser checks before storing an account as the device
        // guest.
        user.setIsFast("1");
        user.setChannelType(0);
        return user;
    }

    public void userLogout(Activity activity) {
        // Only the auto-login record is removed; the guest account and device id stay for later
        // guest logins.
        mLoginUser = null;
        if (activity != null) {
            mContext = activity.getApplicationContext();
            SharedPreferencesUtil.remove(mContext, USER_FILE, KEY_AUTO_LOGIN_USER);
        }
    }

    public boolean isGuestUser(String username) {
        if (mContext == null || PreCheck.isAnyBlank(username)) {
            return false;
        }
        UserBean guest = loadUser(mContext, KEY_GUEST_USER);
        return guest != null && username.equals(guest.getUsername());
    }

    /**
     * 本机保存的游客账号，没有则返回 null
     */
    public UserBean loadGuestUser(Activity activity) {
        return loadUser(activity, KEY_GUEST_USER);
    }

    /**
     * 删除本机游客账号；之后的游客登录使用新的设备标识，得到新的游客账号
     */
    public void deleteGuestUser() {
        if (mContext == null) {
            return;
        }
        SharedPreferencesUtil.remove(mContext, USER_FILE, KEY_GUEST_USER);
        // A fresh random id is stored instead of removing the key, so getGuestDeviceId keeps using
        // it rather than falling back to the androidId again.
        SharedPreferencesUtil.put(mContext, USER_FILE, KEY_GUEST_DEVICE_ID, UUID.randomUUID().toString());
    }

    /**
     * 游客登录的设备标识：首次取 androidId（为空时生成），保存后一直使用
     */
    String getGuestDeviceId(Context context) {
        mContext = context.getApplicationContext();
        String deviceId = (String) SharedPreferencesUtil.get(mContext, USER_FILE, KEY_GUEST_DEVICE_ID, "");
        // Blank means nothing is stored yet; the chosen id is saved once, and later calls return
        // it unchanged.
        if (PreCheck.isAnyBlank(deviceId)) {
            deviceId = PhoneUtil.getAndroidId(mContext);
            if (PreCheck.isAnyBlank(deviceId)) {
                deviceId = UUID.randomUUID().toString();
            }
            SharedPreferencesUtil.put(mContext, USER_FILE, KEY_GUEST_DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    private void saveUser(Context context, String key, UserBean user) {
        if (context == null || user == null) {
            return;
        }
        mContext = context.getApplicationContext();
        SharedPreferencesUtil.put(mContext, USER_FILE, key, new Gson().toJson(user));
    }

    private UserBean loadUser(Context context, String key) {
        if (context == null) {
            return null;
        }
        mContext = context.getApplicationContext();
        String json = (String) SharedPreferencesUtil.get(mContext, USER_FILE, key, "");
        if (PreCheck.isAnyBlank(json)) {
            return null;
        }
        try {
            // Unreadable JSON is logged and treated like an absent record.
            return new Gson().fromJson(json, UserBean.class);
        } catch (Exception e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "load user fail: " + key);
            return null;
        }
    }
}
