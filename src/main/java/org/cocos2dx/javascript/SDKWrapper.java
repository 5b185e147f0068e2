package org.cocos2dx.javascript;

import android.content.Context;

/**
 * Holds the game's Context for the helpers that have none of their own (CocosUtils). AppActivity
 * calls init from onCreate.
 */
public class SDKWrapper {
    private Context mContext = null;

    private static class SDKWrapperInstance {
        private static final SDKWrapper mInstance = new SDKWrapper();
    }

    private SDKWrapper() {
    }

    public static SDKWrapper getInstance() {
        return SDKWrapperInstance.mInstance;
    }

    public void init(Context context) {
        this.mContext = context;
    }

    public Context getContext() {
        return this.mContext;
    }
}
