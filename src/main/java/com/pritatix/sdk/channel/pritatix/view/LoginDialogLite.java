/*
 * Shows a title-less dialog for account and password login, with buttons that hand off to guest
 * login, registration and password recovery through the PritatixSDK singleton. Views are found by
 * resource name through getId, which resolves ids against the activity passed to the constructor.
 * login checks the two fields, packs them with the game and channel values from the properties
 * file into a UserBean, and passes the bean and the caller's Handler to
 * PritatixSdkUserLite.doSdkLogin. Touching outside the dialog does not cancel it.
 */
package com.pritatix.sdk.channel.pritatix.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.pritatix.sdk.PritatixSDK;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.channel.pritatix.PritatixSdkUserLite;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;

/**
 * pritatix 账号登录界面：账号密码登录、游客登录、注册和找回密码入口。登录结果以消息发给 Handler
 * （0 成功，obj 为 null；2 失败；10 动作），界面由 PritatixServiceLite 在登录成功后关闭
 */
public class LoginDialogLite extends Dialog {
    private Activity mActivity;
    private Handler mHandler;
    private EditText mAccountEdit;
    private EditText mPasswordEdit;

    public LoginDialogLite(Activity activity, Handler handler) {
        super(activity);
        mActivity = activity;
        mHandler = handler;
        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResUtil.getResId(activity, "layout", "pritatix_login_dialog"));
        setCanceledOnTouchOutside(false);
        mAccountEdit = findViewById(getId("et_account"));
        mPasswordEdit = findViewById(getId("et_password"));
        findViewById(getId("btn_login")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(getId("btn_guest")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guest, register and find-password buttons each pass null to the SDK and
                // leave this dialog open.
                PritatixSDK.getInstance().fastRegister(null);
            }
        });
        findViewById(getId("tv_register")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PritatixSDK.getInstance().register(null);
            }
        });
        findViewById(getId("tv_find_pwd")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PritatixSDK.getInstance().findPwd(null);
            }
        });
    }

    /**
     * Thin wrappers over show and isShowing, so callers can treat this dialog like the other login
     * panels.
     */
    public void showHomePage() {
        show();
    }

    public boolean isVisible() {
        return isShowing();
    }

    /**
     * Resolves a view id from its resource name; an unknown name yields whatever ResUtil returns
     * for a missing resource.
     */
    private int getId(String name) {
        return ResUtil.getResId(mActivity, "id", name);
    }

    private void login() {
        String account = mAccountEdit.getText().toString().trim();
        // Unlike the account, the password is not trimmed, so leading or trailing spaces are part
        // of it.
        String password = mPasswordEdit.getText().toString();
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            Toast.makeText(mActivity, ResUtil.getString(mActivity, "lt_lite_input_empty_msg"), Toast.LENGTH_SHORT).show();
            return;
        }
        UserBean user = new UserBean();
        user.setUsername(account);
        user.setUserpwd(password);
        // Game and channel come from the SDK properties file, not from the player's input.
        user.setGame(PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME));
        user.setChannelNo(PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE));
        PritatixSdkUserLite.doSdkLogin(mActivity, user, mHandler, false);
    }
}
