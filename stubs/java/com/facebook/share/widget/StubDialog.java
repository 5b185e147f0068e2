// Stand-in base for the Facebook SDK's share dialogs (ShareDialog, GameRequestDialog,
// AppInviteDialog). There is no Facebook app here: showing a dialog starts the Intent named by
// its action for result, with the content described in extra "content"; the answer (GameHost's `answer`) reaches the registered callback through the
// CallbackManager: extra "error" -> onError; RESULT_CANCELED -> onCancel; otherwise onSuccess.
// Content that cannot be shared (see ShareContent.validationError) starts nothing: the callback
// gets onError on the main thread.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

abstract class StubDialog<RESULT> {

    private final Activity activity;
    private final String action;
    private final int requestCode;
    private FacebookCallback<RESULT> callback;

    StubDialog(Activity activity, String action, int requestCode) {
        this.activity = activity;
        this.action = action;
        this.requestCode = requestCode;
    }

    abstract RESULT newResult();

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<RESULT> callback) {
        this.callback = callback;
        ((CallbackManagerImpl) callbackManager).registerCallback(requestCode, new CallbackManagerImpl.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String error = data == null ? null : data.getStringExtra("error");
                if (error != null) {
                    callback.onError(new FacebookException(error));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onSuccess(newResult());
                }
            }
        });
    }

    void fail(final String error) {
        final FacebookCallback<RESULT> target = callback;
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onError(new FacebookException(error));
            }
        });
    }

    void showContent(Object content) {
        Intent intent = new Intent(action);
        intent.putExtra("content", String.valueOf(content));
        activity.startActivityForResult(intent, requestCode);
    }
}
