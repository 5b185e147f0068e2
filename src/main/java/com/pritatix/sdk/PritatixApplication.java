/*
 * Prepares the app process once its base context attaches: it enables MultiDex, logs that attach
 * ran, and loads the default SDK properties before any SDK code reads them.
 */
package com.pritatix.sdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.pritatix.sdk.util.PropertiesUtil;

public class PritatixApplication extends Application {


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
        Log.e("com.pritatix.sdk","======PritatixApplication attachBaseContext");
        PropertiesUtil.defaultProperties(this);
    }
}
