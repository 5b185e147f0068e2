// Stand-in for the Facebook SDK's `GameRequestDialog` and its `Result`, under the ProGuard names
// `com.facebook.share.b.b_2` / `b_2.d_2` that FacebookSocial uses (GAPS §3.4): g = registerCallback,
// i = show. Showing starts "stub.facebook.GAME_REQUEST" for result (see StubDialog).
package com.facebook.share.b;

import android.app.Activity;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.GameRequestContent;

public class b_2 extends StubDialog<b_2.d_2> {

    public static class d_2 {
    }

    public b_2(Activity activity) {
        super(activity, "stub.facebook.GAME_REQUEST", CallbackManagerImpl.GAME_REQUEST_REQUEST_CODE);
    }

    /** show */
    public void i(GameRequestContent content) {
        showContent(content);
    }

    @Override
    d_2 newResult() {
        return new d_2();
    }
}
