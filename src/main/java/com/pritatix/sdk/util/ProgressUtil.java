/*
 * Keeps at most one ProgressDialog on screen, held in the static mProgressDialog and handled only
 * on the main thread. Each show first dismisses the previous dialog. dismiss can be called from
 * any thread because it moves its work to the main looper.
 */
package com.pritatix.sdk.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * 进度框工具类，同一时间只显示一个
 */
public class ProgressUtil {

    /**
     * Read and written only inside main-thread code, since both the show path and the dismiss path
     * run there.
     */
    private static ProgressDialog mProgressDialog;

    public static void show(Activity activity, String title, String msg, DialogInterface.OnCancelListener cancelListener) {
        showDialog(activity, title, msg, cancelListener);
    }

    public static void show(Activity activity, String msg, DialogInterface.OnCancelListener cancelListener) {
        showDialog(activity, null, msg, cancelListener);
    }

    /**
     * 等待提示，msg 为 null 时只显示进度
     */
    public static void showTip(Activity activity, String msg) {
        showDialog(activity, null, msg, null);
    }

    public static void dismiss() {
        // On the main thread the dismissal happens synchronously; from any other thread it is
        // posted and happens later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismissDialog();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                }
            });
        }
    }

    private static void showDialog(final Activity activity, final String title, final String msg, final DialogInterface.OnCancelListener cancelListener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissing before the finishing check means that a show on a closing activity
                // still removes the old dialog.
                dismissDialog();
                // Showing a dialog on a finishing activity can fail on its window token, so
                // nothing is shown in that case.
                if (activity.isFinishing()) {
                    return;
                }
                ProgressDialog dialog = new ProgressDialog(activity);
                if (title != null) {
                    dialog.setTitle(title);
                }
                if (msg != null) {
                    dialog.setMessage(msg);
                }
                // Back cancels the dialog and calls cancelListener, while a touch outside it does
                // nothing.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(cancelListener);
                dialog.show();
                // Stored only after show succeeds; if show throws, the field stays null from the
                // earlier dismissDialog call.
                mProgressDialog = dialog;
            }
        });
    }

    private static void dismissDialog() {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when dismiss throws, for example after the dialog's activity is gone,
            // so the next show starts from a clean state.
            mProgressDialog = null;
        }
    }
}
