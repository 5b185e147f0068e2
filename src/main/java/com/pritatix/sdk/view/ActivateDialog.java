/*
 * Builds the activation-code panel inside the long panel dialog, and showActivatePage pushes it
 * onto DialogStack. The views are wired when the base class creates the sub view. The confirm
 * button trims the code and posts username, sid and code to the login server. The reply handler
 * either closes the panel and reports a successful login through CommonFilter, or shows the
 * server's memo under the field. setUserBean should be called before confirm is pressed, because
 * activate reads mUserBean at that moment.
 */
package com.pritatix.sdk.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.LoginBackBean;
import com.pritatix.sdk.bean.UserBean;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IPritaTixCallback;
import com.pritatix.sdk.channel.pritatix.PritatixUserManagerLite;
import com.pritatix.sdk.dialog.BaseCommonLongPanelDialog;
import com.pritatix.sdk.dialog.DialogStack;
import com.pritatix.sdk.filter.CommonFilter;
import com.pritatix.sdk.util.BaseConstantUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.MapUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;
import com.pritatix.sdk.util.ResUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 激活码页面: shown for a login answered with status 9. The code is sent with the account to the
 * account server; on success the panel closes and the game's loginCallBack receives the login result
 * (status "1"), otherwise the server's memo is shown and the player can try again.
 */
public class ActivateDialog extends BaseCommonLongPanelDialog {

    private Activity mActivity;
    private IPritaTixCallback mCallback;
    private UserBean mUserBean;
    /**
     * Assigned when the sub view is built and null before that; onActivateResult checks it before
     * use.
     */
    private TextView mMemoTv;

    public ActivateDialog(Activity activity, IPritaTixCallback callback) {
        super(activity);
        mActivity = activity;
        mCallback = callback;
        setContentView("pritatix_activate", true);
        // The listener runs when the base dialog creates its sub view, which is when the views can
        // be looked up.
        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View subView, int index) {
                initActivateView(subView);
            }
        });
    }

    /**
     * A lite (account dialog) login has no channel user: the lite service's current user is taken.
     */
    public void setUserBean(UserBean userBean) {
        mUserBean = userBean != null ? userBean : PritatixUserManagerLite.getInstance().getLoginUser();
    }

    public void showActivatePage() {
        // The panel is pushed onto DialogStack with the owning activity; on success,
        // onActivateResult calls back().
        DialogStack.getInstance().push(this, mActivity);
    }

    private void initActivateView(View subView) {
        // Without an activity the views are never wired, so pressing confirm does nothing.
        if (mActivity == null) {
            return;
        }
        final EditText codeEt = (EditText) subView.findViewById(ResUtil.getResId(mActivity, "id", "pritatix_activate_code"));
        mMemoTv = (TextView) subView.findViewById(ResUtil.getResId(mActivity, "id", "pritatix_activate_memo"));
        Button confirmBtn = (Button) subView.findViewById(ResUtil.getResId(mActivity, "id", "pritatix_activate_confirm"));
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeEt.getText().toString().trim();
                // A code made only of spaces is empty after trim; it shows a toast and sends no
                // request.
                if (code.length() == 0) {
                    Toast.makeText(mActivity, ResUtil.getString(mActivity, "pritatix_activate_empty"), Toast.LENGTH_SHORT).show();
                    return;
                }
                activate(code);
            }
        });
    }

    private void activate(String code) {
        Map<String, Object> params = new HashMap<>();
        // A missing user or field is sent as an empty string rather than left out, so the request
        // always carries all three keys.
        params.put("username", mUserBean == null || mUserBean.getUsername() == null ? "" : mUserBean.getUsername());
        params.put("sid", mUserBean == null || mUserBean.getSid() == null ? "" : mUserBean.getSid());
        params.put("code", code);
        // The activate path is appended to the login base URL taken from SdkConfigManager.
        String url = SdkConfigManager.getInstanse().getLoginUrl() + BaseConstantUtil.PRITATIX_ACTIVATE_GAME;
        HttpUtils.asyncPost(url, params, new Callable<String>() {
            @Override
            public void call(String result) {
                onActivateResult(result);
            }
        });
    }

    private void onActivateResult(String result) {
        BaseUtil.logDebugMsg(ConstantUtil.TAG, "activate result:" + result);
        // A blank reply leaves reply null. The failure branch then sees a blank memo and shows
        // lt_data_format_msg instead.
        Map<String, Object> reply = PreCheck.isAnyBlank(result) ? null : MapUtil.getInstance().getMapParams(result);
        // status is compared through String.valueOf, so a reply with no status becomes the text
        // "null" and goes to the failure branch.
        if (reply != null && BaseConstantUtil.STATUS_SUCCESS.equals(String.valueOf(reply.get("status")))) {
            // The panel is closed before the game callback runs.
            back();
            LoginBackBean loginBean = new LoginBackBean();
            if (mUserBean != null) {
                // The status-9 login carried no token: the activation reply has the login's token.
                mUserBean.setToken(String.valueOf(reply.get("token")));
                // String.valueOf turns a missing token or timestamp into the text "null", not a
                // null reference.
                mUserBean.setTimestamp(String.valueOf(reply.get("timestamp")));
                loginBean.setUserId(mUserBean.getSid());
                loginBean.setUserName(mUserBean.getUsername());
                loginBean.setBind(mUserBean.getBind());
                loginBean.setToken(mUserBean.getToken());
                loginBean.setTimestamp(mUserBean.getTimestamp());
                loginBean.setThirdImageUrl(mUserBean.getThirdImageUrl());
                loginBean.setAbTest(mUserBean.getAbTest());
            }
            // Channel and game come from the assets properties. Without a user bean, only these
            // and the status fields are filled.
            loginBean.setChannelNo(PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE));
            loginBean.setGame(PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME));
            loginBean.setStatus(BaseConstantUtil.STATUS_SUCCESS);
            loginBean.setMemo(ResUtil.getLocalString("lt_android_login_success_msg"));
            // statusCode is fixed to "0" on this success path, next to status "1".
            loginBean.setStatusCode("0");
            if (mCallback != null) {
                // The bean is serialised and passed through CommonFilter, so the game receives the
                // filtered string rather than the raw one.
                mCallback.loginCallBack(CommonFilter.getInstanse().loginCallBackFilter(loginBean.objToStr()));
            }
        } else {
            // An unparseable reply shows its raw text. A parsed reply without a memo gives "null",
            // which isAnyBlankOrNull catches below.
            String memo = reply == null ? result : String.valueOf(reply.get("memo"));
            if (PreCheck.isAnyBlankOrNull(memo)) {
                memo = ResUtil.getString(mActivity, "lt_data_format_msg");
            }
            // Before the sub view exists mMemoTv is null, and the memo is then not shown at all.
            if (mMemoTv != null) {
                mMemoTv.setText(memo);
                mMemoTv.setVisibility(View.VISIBLE);
            }
        }
    }
}
