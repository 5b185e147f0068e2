/*
 * Opens the agreement page inside SdkActivity. The URL comes from SdkConfigManager for
 * protocolType(), and the extras also name BaseObject, whose close() lets the page finish itself.
 * Privacy reuses the same flow with a different type.
 */
package com.pritatix.sdk.plug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.activity.SdkActivity;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.js.BaseObject;
import com.pritatix.sdk.plug.base.ToolPlug;

/**
 * 打开用户协议页面
 */
public class License extends ToolPlug {

    @Override
    public void start(Context context, Callable<Object> callable, String data) {
        // The callback is not called by this plug.
        super.start(context, callable, data);
        String url = SdkConfigManager.getInstanse().getPrivacyProtocolUrl(context, protocolType());

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("objectName", BaseObject.class.getName());

        Intent intent = new Intent();
        intent.setClass(context, SdkActivity.class);
        intent.putExtras(bundle);
        // A context that is not an Activity has no task to start into, so Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** 2: the user agreement (SdkConfigManager.getPrivacyProtocolUrl). */
    protected int protocolType() {
        // Subclasses override this value to open another protocol page.
        return 2;
    }
}
