// Stand-in for the Facebook SDK's `AppInviteDialog` and its `Result`, under the ProGuard names
// `com.facebook.share.b.a_2` / `a_2.d_2` that FacebookSocial uses (GAPS §3.4): g = registerCallback,
// static m = canShow, p = show. Showing starts "stub.facebook.APP_INVITE" for result (see StubDialog).
package com.facebook.share.b;

import android.app.Activity;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.AppInviteContent;

public class a_2 extends StubDialog<a_2.d_2> {

    public static class d_2 {
    }

    public a_2(Activity activity) {
        super(activity, "stub.facebook.APP_INVITE", CallbackManagerImpl.APP_INVITE_REQUEST_CODE);
    }

    /** canShow */
    public static boolean m() {
        return true;
    }

    /** show */
    public void p(AppInviteContent content) {
        showContent(content);
    }

    @Override
    d_2 newResult() {
        return new d_2();
    }
}
