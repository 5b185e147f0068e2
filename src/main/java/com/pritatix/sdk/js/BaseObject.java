/*
 * Exposes a close() method to a web page's JavaScript that finishes the hosting activity, if one
 * was given.
 */
package com.pritatix.sdk.js;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * SdkActivity 网页使用的JS对象
 */
public class BaseObject {

    private Activity mActivity;

    public BaseObject(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * 关闭页面
     */
    @JavascriptInterface
    public void close() {
        if (mActivity != null) {
            mActivity.finish();
        }
    }
}
