// Stand-in for the Facebook SDK's CallbackManager implementation: one result handler per request
// code. LoginManager and the share dialogs register here and read the result Intent that
// GameHost's `answer` delivers: extra "error" = error, result code RESULT_CANCELED = cancel,
// otherwise success.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public class CallbackManagerImpl implements CallbackManager {

    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final int SHARE_REQUEST_CODE = 64207;
    public static final int APP_INVITE_REQUEST_CODE = 64208;
    public static final int GAME_REQUEST_REQUEST_CODE = 64209;

    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }
}
