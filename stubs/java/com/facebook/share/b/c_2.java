// Stand-in for the Facebook SDK's `ShareDialog`, under the ProGuard name
// `com.facebook.share.b.c_2` that FacebookSocial uses (GAPS §3.4): g = registerCallback,
// i = show, static r = canShow. Showing starts "stub.facebook.SHARE" for result (see StubDialog).
package com.facebook.share.b;

import android.app.Activity;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.a_2;
import com.facebook.share.model.ShareContent;

public class c_2 extends StubDialog<a_2> {

    public c_2(Activity activity) {
        super(activity, "stub.facebook.SHARE", CallbackManagerImpl.SHARE_REQUEST_CODE);
    }

    /** canShow: the stand-in can show every kind of content. */
    public static boolean r(Class<? extends ShareContent> contentType) {
        return true;
    }

    /** show */
    public void i(ShareContent content) {
        String error = content.validationError();
        if (error != null) {
            fail(error);
            return;
        }
        showContent(content);
    }

    @Override
    a_2 newResult() {
        return new a_2();
    }
}
