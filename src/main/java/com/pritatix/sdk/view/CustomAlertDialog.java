/*
 * Collects a title, a message and up to two button texts with listeners through chained setters.
 * create then inflates the layout by resource name and builds a Dialog from it. create does not
 * show anything; the caller calls show on the returned Dialog. Setter calls made after create do
 * not change a dialog that was already built.
 */
package com.pritatix.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pritatix.sdk.util.ResUtil;

/**
 * SDK风格的提示框, built like AlertDialog.Builder (layout "pritatix_custom_alert"). A button is shown
 * only when its text is set; pressing it closes the dialog and calls its listener. The dialog cannot be
 * cancelled with Back, so one of the buttons always answers.
 */
public class CustomAlertDialog {

    /**
     * These values are read only in create, so the setters may be called in any order and more
     * than once, the last call winning.
     */
    private Activity mActivity;
    private String mTitle;
    private String mMessage;
    private String mPositiveText;
    private String mNegativeText;
    private DialogInterface.OnClickListener mPositiveListener;
    private DialogInterface.OnClickListener mNegativeListener;

    public CustomAlertDialog(Activity activity) {
        mActivity = activity;
    }

    public CustomAlertDialog setTitle(String title) {
        mTitle = title;
        return this;
    }

    public CustomAlertDialog setMessage(String message) {
        mMessage = message;
        return this;
    }

    public CustomAlertDialog setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        mPositiveText = text;
        mPositiveListener = listener;
        return this;
    }

    public CustomAlertDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        mNegativeText = text;
        mNegativeListener = listener;
        return this;
    }

    public Dialog create() {
        // The Material light no-action-bar dialog theme supplies the frame. The window background
        // is made transparent below so the layout's own background shows.
        final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        View view = LayoutInflater.from(mActivity).inflate(ResUtil.getResId(mActivity, "layout", "pritatix_custom_alert"), null);

        TextView titleTv = (TextView) view.findViewById(ResUtil.getResId(mActivity, "id", "pritatix_alert_title"));
        // A null title or message leaves the TextView empty but still in the layout.
        titleTv.setText(mTitle);
        TextView messageTv = (TextView) view.findViewById(ResUtil.getResId(mActivity, "id", "pritatix_alert_message"));
        messageTv.setText(mMessage);

        // Each button is configured only if its text was set; otherwise it keeps whatever
        // visibility the layout gives it.
        initButton(dialog, (Button) view.findViewById(ResUtil.getResId(mActivity, "id", "pritatix_alert_positive")),
                mPositiveText, mPositiveListener, DialogInterface.BUTTON_POSITIVE);
        initButton(dialog, (Button) view.findViewById(ResUtil.getResId(mActivity, "id", "pritatix_alert_negative")),
                mNegativeText, mNegativeListener, DialogInterface.BUTTON_NEGATIVE);

        dialog.setContentView(view);
        // A dialog that is not cancelable also ignores touches outside it.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Full width, with height wrapped to the content, applied after setContentView has
            // attached the view.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    private void initButton(final Dialog dialog, Button button, String text,
                            final DialogInterface.OnClickListener listener, final int which) {
        // Only null skips the button: an empty string still makes it visible, with no label.
        if (text == null) {
            return;
        }
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the listener runs. The listener receives the dismissed dialog
                // and BUTTON_POSITIVE or BUTTON_NEGATIVE as which.
                dialog.dismiss();
                // With a null listener, the button just closes the dialog.
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        });
    }
}
