/*
 * Collects an account, a password and an optional e-mail, posts them to the login server's
 * register.do endpoint, and shows the server's answer in the result text and as a toast.
 * onCreateView resolves the layout and views by name through ResUtil and wires the submit button
 * to register. On a success status the entered credentials are put into a result Intent and the
 * hosting activity is finished, so the activity that started it receives them in its result. The
 * callback does nothing once the fragment has no activity.
 */
package com.pritatix.sdk.channel.pritatix.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.BaseConstantUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.MapUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 账号注册（SdkFragmentActivity 中显示）。注册成功后返回 RESULT_OK，附带 username / userpwd
 */
public class RegisterFragment extends Fragment {
    private EditText mAccountEdit;
    private EditText mPasswordEdit;
    private EditText mEmailEdit;
    private TextView mResultText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        View view = inflater.inflate(ResUtil.getResId(activity, "layout", "pritatix_register_fragment"), container, false);
        // All ids come from name lookups, so the layout must define et_account, et_password,
        // et_email, tv_result and btn_submit.
        mAccountEdit = view.findViewById(ResUtil.getResId(activity, "id", "et_account"));
        mPasswordEdit = view.findViewById(ResUtil.getResId(activity, "id", "et_password"));
        mEmailEdit = view.findViewById(ResUtil.getResId(activity, "id", "et_email"));
        mResultText = view.findViewById(ResUtil.getResId(activity, "id", "tv_result"));
        view.findViewById(ResUtil.getResId(activity, "id", "btn_submit")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        return view;
    }

    private void register() {
        // Account and password are final because the asynchronous callback captures them for the
        // result Intent.
        final String account = mAccountEdit.getText().toString().trim();
        // The password is taken as typed, so spaces around it are kept, while account and e-mail
        // are trimmed.
        final String password = mPasswordEdit.getText().toString();
        String email = mEmailEdit.getText().toString().trim();
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            Toast.makeText(getActivity(), ResUtil.getString(getActivity(), "lt_lite_input_empty_msg"), Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", account);
        params.put("userpwd", password);
        // The e-mail is optional: an empty field leaves the key out of the request entirely rather
        // than sending an empty value.
        if (!TextUtils.isEmpty(email)) {
            params.put("email", email);
        }
        HttpUtils.asyncPost(SdkConfigManager.getInstanse().getLoginUrl() + "/login/register.do", params, new Callable<String>() {
            @Override
            public void call(String result) {
                Activity activity = getActivity();
                // A reply arriving after the fragment is detached finds no activity and is
                // ignored; no result is set and nothing is finished.
                if (activity == null) {
                    return;
                }
                Map<String, Object> reply = PreCheck.isAnyBlank(result) ? null : MapUtil.getInstance().getMapParams(result);
                // String.valueOf makes a numeric or a string status compare the same way with
                // STATUS_SUCCESS.
                boolean success = reply != null && BaseConstantUtil.STATUS_SUCCESS.equals(String.valueOf(reply.get("status")));
                String memo;
                if (reply == null) {
                    // With no parsed map, a blank result shows the request-failed text and any
                    // other body is shown as received.
                    memo = PreCheck.isAnyBlank(result) ? ResUtil.getString(activity, "lt_lite_request_fail_msg") : result;
                } else {
                    memo = reply.get("memo") == null ? "" : String.valueOf(reply.get("memo"));
                    if (PreCheck.isAnyBlank(memo)) {
                        // A blank or missing memo falls back by status, e.g. a success status
                        // without a memo shows the register success message.
                        memo = ResUtil.getString(activity, success ? "lt_lite_register_success_msg" : "lt_lite_request_fail_msg");
                    }
                }
                mResultText.setText(memo);
                Toast.makeText(activity, memo, Toast.LENGTH_SHORT).show();
                // Only a success status finishes the activity; on failure the form stays filled so
                // the player can correct it and submit again.
                if (success) {
                    Intent data = new Intent();
                    data.putExtra("username", account);
                    data.putExtra("userpwd", password);
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                }
            }
        });
    }
}
