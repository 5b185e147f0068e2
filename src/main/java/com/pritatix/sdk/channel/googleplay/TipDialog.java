/*
 * Shows a simple title-and-message alert in a DialogFragment, adding localized cancel and OK
 * buttons only for the listeners that were set.
 */
package com.pritatix.sdk.channel.googleplay;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pritatix.sdk.util.ResUtil;

public class TipDialog extends DialogFragment {
    private String title;
    private String message;
    private DialogInterface.OnClickListener confirmListener;
    private DialogInterface.OnClickListener cancelListener;

    /**
     * The system recreates fragments through a no-argument constructor.
     */
    public TipDialog() {

    }

    /**
     * Lint's ValidFragment check is suppressed because this constructor takes arguments.
     */
    @SuppressLint("ValidFragment")
    public TipDialog(String title, String message) {
        this.message = message;
        this.title = title;
    }

    public void setOnCancelListener(DialogInterface.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setOnConfirmListener(DialogInterface.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // Each button appears only when its listener was set. With neither set, the dialog shows
        // only the title and message.
        if (cancelListener != null) {
            builder.setNegativeButton(ResUtil.getLocalString("lt_other_common_cancel"), cancelListener);
        }
        if (confirmListener != null) {
            builder.setPositiveButton(ResUtil.getLocalString("lt_other_common_ok"), confirmListener);

        }
        return builder.create();
    }
}
