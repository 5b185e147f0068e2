// Stand-in for the AppsFlyer SDK's `com.appsflyer.AppsFlyerLib`. Nothing is sent anywhere:
// start() reports an organic install to the conversion listener (main thread), logEvent() prints
// each event and keeps it in the public list `loggedEvents` (for the host and tests), then answers onSuccess,
// getAppsFlyerUID() is an id made once per install and kept in SharedPreferences.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyerStub";

    /** An event as logEvent received it. */
    public static class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }

        @Override
        public String toString() {
            return name + " " + values;
        }
    }

    public static final List<Event> loggedEvents = Collections.synchronizedList(new ArrayList<Event>());

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private boolean debugLog;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        this.devKey = devKey;
        this.conversionListener = conversionListener;
        return this;
    }

    public void start(Context context) {
        if (debugLog) {
            Log.d(TAG, "start, dev key set: " + (devKey != null && !devKey.isEmpty()));
        }
        final AppsFlyerConversionListener listener = conversionListener;
        if (listener != null) {
            // Sends fixed organic conversion data without any network request; the real SDK
            // fetches attribution from AppsFlyer's servers.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> conversionData = new HashMap<>();
                    conversionData.put("af_status", "Organic");
                    listener.onConversionDataSuccess(conversionData);
                }
            });
        }
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer_stub", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + (new Random().nextLong() & Long.MAX_VALUE);
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    /**
     * Records the event and calls onSuccess at once on the calling thread, never onError; the real
     * SDK sends the event to AppsFlyer and answers later.
     */
    public void logEvent(Context context, String eventName, Map<String, Object> eventValues, AppsFlyerRequestListener listener) {
        Event event = new Event(eventName, eventValues == null ? null : new HashMap<>(eventValues));
        loggedEvents.add(event);
        System.out.println("[AppsFlyer] logEvent " + event);
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
