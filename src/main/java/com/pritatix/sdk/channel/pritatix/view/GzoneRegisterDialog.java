/*
 * Builds a one-field register form, a birthday entry, on top of the common long panel and hands
 * the entered value to the caller. The constructor names the content layout and registers
 * initFormView as the sub-view listener, so the form is wired whenever the superclass builds its
 * content view. A confirm click checks the field and then passes a JSONObject to the content
 * listener that the caller set; without a listener the click does nothing further.
 */
package com.pritatix.sdk.channel.pritatix.view;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.overseaui.view.CommonLongPanelDialog;
import com.pritatix.sdk.util.ResUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 越南Gzone注册表: the register form of a Vietnam (Gzone) account (layout "pritatix_gzone_register").
 * Loaded by name (ResId.clazz.gzone_register_dialog). Confirming hands the form data, a JSONObject
 * whose toString() is the flat JSON {"birthday":"yyyy-MM-dd"}, to the content listener.
 */
public class GzoneRegisterDialog extends CommonLongPanelDialog {

    /**
     * Kept so that the click handlers can resolve resource ids and show toasts.
     */
    private Activity mActivity;

    public GzoneRegisterDialog(Activity activity) {
        super(activity);
        mActivity = activity;
        setContentView("pritatix_gzone_register", true);
        setOnCreateSubViewListener(new IOnCreateSubViewListener() {
            @Override
            public void setSubViewAction(View subView, int index) {
                initFormView(subView);
            }
        });
    }

    private void initFormView(View subView) {
        // Copied into a final local so the anonymous click listener can capture it.
        final Activity activity = mActivity;
        if (activity == null) {
            return;
        }
        final EditText birthdayEt = (EditText) subView.findViewById(ResUtil.getResId(activity, "id", "pritatix_gzone_birthday"));
        Button confirmBtn = (Button) subView.findViewById(ResUtil.getResId(activity, "id", "pritatix_gzone_confirm"));
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String birthday = birthdayEt.getText().toString().trim();
                // The text is only trimmed and checked for emptiness; no date format is checked
                // here, so any non-blank text is sent as the birthday.
                if (birthday.length() == 0) {
                    Toast.makeText(activity, ResUtil.getString(activity, "pritatix_gzone_birthday_empty"), Toast.LENGTH_SHORT).show();
                    return;
                }
                Callable<Object> listener = getContentListener();
                // Checked at click time, so setContentListener may be called any time before the
                // player confirms.
                if (listener == null) {
                    return;
                }
                JSONObject formData = new JSONObject();
                try {
                    // JSONObject.put declares the checked JSONException, so the call has to sit in
                    // a try block; on that exception the object is passed on without the field.
                    formData.put("birthday", birthday);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                listener.call(formData);
            }
        });
    }
}
