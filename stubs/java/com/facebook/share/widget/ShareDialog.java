// Stand-in for the Facebook SDK's `com.facebook.share.widget.ShareDialog`: registerCallback,
// show, static canShow. Showing starts "stub.facebook.SHARE" for result (see StubDialog).
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog extends StubDialog<Sharer.Result> {

    public ShareDialog(Activity activity) {
        super(activity, "stub.facebook.SHARE", CallbackManagerImpl.SHARE_REQUEST_CODE);
    }

    /** The stand-in can show every kind of content. */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    public void show(ShareContent content) {
        String error = content.validationError();
        if (error != null) {
            fail(error);
            return;
        }
        showContent(content);
    }

    @Override
    Sharer.Result newResult() {
        return new Sharer.Result();
    }
}
