/*
 * Shows a web page in a WebView. onCreate inflates the layout and enables JavaScript. It may
 * expose a bridge object built by reflection, then loads the URL. onDestroy releases the WebView.
 */
package com.pritatix.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pritatix.sdk.util.BaseConstantUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.ResUtil;

/**
 * SDK网页容器: loads extra "url" in a WebView (layout "pritatix_sdk_web") and, when extra "objectName"
 * names a class, adds an instance of it (built with its (Activity) constructor) as the page's
 * JavaScript object BaseConstantUtil.JS_OBJECT. The close button finishes the page.
 */
public class SdkActivity extends Activity {

    /**
     * Set in onCreate; onDestroy checks it for null before destroying it.
     */
    private WebView mWebView;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtil.getResId(this, "layout", "pritatix_sdk_web"));

        findViewById(ResUtil.getResId(this, "id", "pritatix_web_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mWebView = (WebView) findViewById(ResUtil.getResId(this, "id", "pritatix_web_view"));
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // A plain WebViewClient makes link navigation load inside this WebView instead of being
        // handed to another app.
        mWebView.setWebViewClient(new WebViewClient());

        // Both extras are optional; with no extras neither a bridge object is added nor a URL
        // loaded.
        Bundle extras = getIntent().getExtras();
        String url = extras == null ? null : extras.getString("url");
        String objectName = extras == null ? null : extras.getString("objectName");
        if (!PreCheck.isAnyBlank(objectName)) {
            try {
                // The named class needs a public constructor taking an Activity. Any reflection
                // failure is logged and the page still loads without the bridge: a missing class,
                // no such constructor, or a constructor that throws.
                Object jsObject = Class.forName(objectName).getConstructor(Activity.class).newInstance(this);
                // Added before loadUrl so the object is present when the page's scripts first run.
                mWebView.addJavascriptInterface(jsObject, BaseConstantUtil.JS_OBJECT);
            } catch (Exception e) {
                BaseUtil.logErrorMsg(ConstantUtil.TAG, "SdkActivity js object " + objectName, e);
            }
        }
        BaseUtil.logDebugMsg(ConstantUtil.TAG, "SdkActivity url=" + url);
        if (!PreCheck.isAnyBlank(url)) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        // Null check covers an onCreate that never reached the view lookup.
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }
}
