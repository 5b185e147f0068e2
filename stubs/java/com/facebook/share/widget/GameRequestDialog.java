// Stand-in for the Facebook SDK's `com.facebook.share.widget.GameRequestDialog` and its `Result`:
// registerCallback, show. Showing starts "stub.facebook.GAME_REQUEST" for result (see StubDialog).
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog extends StubDialog<GameRequestDialog.Result> {

    public static class Result {
    }

    public GameRequestDialog(Activity activity) {
        super(activity, "stub.facebook.GAME_REQUEST", CallbackManagerImpl.GAME_REQUEST_REQUEST_CODE);
    }

    public void show(GameRequestContent content) {
        showContent(content);
    }

    @Override
    Result newResult() {
        return new Result();
    }
}
