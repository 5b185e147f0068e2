// Stand-in for the Facebook SDK's `com.facebook.share.widget.AppInviteDialog` and its `Result`:
// registerCallback, static canShow, show. Showing starts "stub.facebook.APP_INVITE" for result
// (see StubDialog).
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog extends StubDialog<AppInviteDialog.Result> {

    public static class Result {
    }

    public AppInviteDialog(Activity activity) {
        super(activity, "stub.facebook.APP_INVITE", CallbackManagerImpl.APP_INVITE_REQUEST_CODE);
    }

    public static boolean canShow() {
        return true;
    }

    public void show(AppInviteContent content) {
        showContent(content);
    }

    @Override
    Result newResult() {
        return new Result();
    }
}
