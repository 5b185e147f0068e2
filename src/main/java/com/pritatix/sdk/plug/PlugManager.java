/*
 * Keeps one process-wide registry of plug-ins, built by reflection from the comma-separated
 * "plugs" property and sorted into monitor, social and tool maps by type, and forwards account and
 * activity events to them. initOnApplication must run first because it creates every collection;
 * before that, most dispatch methods see null collections and do nothing. initOnActivity then
 * calls init on each configured plug, which is where plugs such as SystemSocial register
 * themselves as activity listeners. Login, logout, pay and register go to every monitor plug,
 * login and logout also go to registered login listeners, and host activity callbacks go to
 * registered action or permission listeners.
 */
package com.pritatix.sdk.plug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.callback.IOnLoginListener;
import com.pritatix.sdk.plug.base.MonitorPlug;
import com.pritatix.sdk.plug.base.PlugBase;
import com.pritatix.sdk.plug.base.SocialPlug;
import com.pritatix.sdk.plug.base.ToolPlug;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlugManager {
    /**
     * Volatile so that, with the double-checked locking in getInstance, another thread never sees
     * a partly constructed instance.
     */
    private static volatile PlugManager _instance;
    /**
     * Only plugs created in initOnApplication, in property order; plugs created later by
     * getToolPlug or getSocialPlug are not added, so they miss init in initOnActivity and
     * setGlobalNotificationListener.
     */
    private List<PlugBase> mPlugs;
    /**
     * Each of these maps is keyed by the configured name, or by the derived name in getSocialPlug;
     * a plug lands in at most one of them.
     */
    private Map<String, MonitorPlug> mMonitorPlugMap;
    private Map<String, SocialPlug> mSocialPlugMap;
    private Map<String, ToolPlug> mToolPlugMap;
    private List<IOnLoginListener> mLoginListenerList;
    private List<IActivityActionListener> mActivityActionListenerList;
    private List<IActivityRequestPermissionListener> mActivityRequestPermissionListenerList;

    /**
     * Set only by onResume after it reached at least one listener; nothing shown resets it, so
     * once true initOnActivity stops replaying onResume.
     */
    private boolean isOnResume = false;

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each building an instance.
     */
    public static PlugManager getInstance() {
        if (_instance == null){
            synchronized (PlugManager.class){
                if (_instance == null){
                    _instance = new PlugManager();
                }
            }
        }
        return _instance;
    }

    /**
     * Does nothing when no monitor plug is registered under that name.
     */
    public void eventReport(String plugName , final String eventName, final String eventData){
        MonitorPlug monitorPlug = getMonitorPlug(plugName);
        if (monitorPlug == null){
            return;
        }
        monitorPlug.eventReport(eventName,eventData);
    }

    public MonitorPlug getMonitorPlug(String plugName) {
        return mMonitorPlugMap.get(plugName);
    }

    /**
     * Returns the live map itself, so changes made by a caller alter which plugs later dispatch
     * calls reach.
     */
    public Map<String,MonitorPlug> getMonitorPlugs()
    {
        return mMonitorPlugMap;
    }

    /**
     * Returns null when the class is missing, cannot be instantiated, or is not a PlugBase, since
     * the ClassCastException is caught too.
     */
    public PlugBase getPlug(String plugName){
        PlugBase plug;
        try {
            // A plug name is a simple class name in this package, e.g. "SystemSocial" becomes
            // com.pritatix.sdk.plug.SystemSocial. Every call builds a new instance through the
            // no-argument constructor.
            String plugClassName = "com.pritatix.sdk.plug."+plugName;
            Class<?> plugClass = Class.forName(plugClassName);
            plug = (PlugBase) plugClass.newInstance();
        } catch (Exception e) {
            BaseUtil.logDebugMsg(ConstantUtil.TAG,"未找到插件："+plugName);
            return null;
        }

        return plug;
    }

    public SocialPlug getSocialPlug(String plugName) {
        return mSocialPlugMap.get(plugName);
    }

    /**
     * Returns null until initOnApplication has created the map; otherwise returns the cached plug
     * or builds, initialises and caches a new one.
     */
    public ToolPlug getToolPlug(String plugName,Context context){
        if(mToolPlugMap==null){
            return null;
        }
        ToolPlug toolPlug = mToolPlugMap.get(plugName);
        //插件未找到，尝试创建
        if(toolPlug==null){
            PlugBase plug = getPlug(plugName);
            // instanceof is false for null, so this also covers a class that getPlug could not
            // load.
            if(!(plug instanceof ToolPlug)){
                return null;
            }
            toolPlug = (ToolPlug)plug;

            // The new plug gets both initialisation steps with the same context and is cached
            // under the requested name, so later calls reuse this instance.
            toolPlug.initOnApplication(context);
            toolPlug.init(context);
            mToolPlugMap.put(plugName,toolPlug);
        }
        return toolPlug;
    }

    public void initOnActivity(Activity activity) {

        // For channel types not starting with the "31" prefix, a fresh LogMonitor plug is built
        // and initialised with the activity; it is stored in no collection.
        if(!PropertiesUtil.getPropertiesValue(PropertiesUtil.CHANNEL_TYPE).startsWith("31")){
            PlugBase plug = getPlug("LogMonitor");
            plug.init(activity);
        }

        for (PlugBase plug : mPlugs) {
            if (plug == null) {
                continue;
            }
            plug.init(activity);
        }
        // If onResume ran while the listener list was still empty it did nothing, so listeners
        // that registered during the init calls above get their resume callback here.
        if (!isOnResume) {
            onResume();
        }
    }

    public void initOnApplication(Context context) {
        // Every collection is replaced, so a second call drops previously loaded plugs and all
        // registered listeners.
        mPlugs = new ArrayList<>();
        mMonitorPlugMap = new HashMap<>();
        mSocialPlugMap = new HashMap<>();
        mToolPlugMap = new HashMap<>();
        mLoginListenerList = new CopyOnWriteArrayList<>();
        mActivityActionListenerList = new CopyOnWriteArrayList<>();
        mActivityRequestPermissionListenerList = new CopyOnWriteArrayList<>();

        // For a "plugs" value such as "A,B" the loop below calls getPlug("A") then getPlug("B")
        // and skips any name whose class fails to load.
        String[] plugs = PropertiesUtil.getPropertiesValues("plugs", ",");
        // With no property the collections stay empty but non-null, so dispatch methods run
        // without reaching anything.
        if (plugs == null) {
            return;
        }

        for (String  plugName : plugs) {
            PlugBase plug = getPlug(plugName);
            if (plug == null) {
                continue;
            }

            // Application-level init runs before the plug is stored; an exception thrown here
            // escapes this method and stops loading the remaining plugs.
            plug.initOnApplication(context);
            mPlugs.add(plug);

            // Checked in this order, so a plug that is both a MonitorPlug and another type is
            // registered only as a monitor.
            if (plug instanceof MonitorPlug) {
                mMonitorPlugMap.put(plugName, (MonitorPlug) plug);
            } else if (plug instanceof SocialPlug) {
                mSocialPlugMap.put(plugName, (SocialPlug) plug);
            } else if (plug instanceof ToolPlug){
                mToolPlugMap.put(plugName, (ToolPlug) plug);
            }
        }
    }

    /**
     * Reads the property on each call instead of the loaded maps, so a listed name counts as
     * supported even if its class failed to load.
     */
    public boolean isPlugSupport(String plugName) {
        String[] plugsValue = PropertiesUtil.getPropertiesValues("plugs", ",");
        return plugsValue != null && Arrays.asList(plugsValue).contains(plugName);
    }

    /**
     * Monitor plugs are told first, then login listeners, each with the same params string.
     */
    public void login(String params) {
        if (mMonitorPlugMap != null) {
            for (Map.Entry<String, MonitorPlug> plugEntry : mMonitorPlugMap.entrySet()) {
                MonitorPlug plug = plugEntry.getValue();
                if (plug == null) {
                    continue;
                }
                plug.login(params);
            }
        }

        if (mLoginListenerList != null) {
            for (IOnLoginListener l : mLoginListenerList) {
                if (l != null) {
                    l.onLogin(params);
                }
            }
        }
    }

    public void logout(String params) {
        if (mMonitorPlugMap != null) {
            for (Map.Entry<String, MonitorPlug> plugEntry : mMonitorPlugMap.entrySet()) {
                MonitorPlug plug = plugEntry.getValue();
                if (plug == null) {
                    continue;
                }
                plug.logout(params);
            }
        }

        if (mLoginListenerList != null) {
            for (IOnLoginListener l : mLoginListenerList) {
                if (l != null) {
                    l.onLogout(params);
                }
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mActivityActionListenerList == null) {
            return;
        }

        // Every listener is called in registration order; the copy-on-write list lets a listener
        // unregister itself during this loop.
        for (IActivityActionListener a : mActivityActionListenerList) {
            if (a != null) {
                a.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void onDestroy() {
        if (mActivityActionListenerList == null) {
            return;
        }

        for (IActivityActionListener a : mActivityActionListenerList) {
            if (a != null) {
                a.onDestroy();
            }
        }
    }

    /**
     * Stops at the first listener that returns true, so listeners registered later never see that
     * intent.
     */
    public void onNewIntent(Intent intent) {
        if (mActivityActionListenerList == null) {
            return;
        }

        for (IActivityActionListener a : mActivityActionListenerList) {
            if (a != null) {
                if (a.onNewIntent(intent)) {
                    break;
                }
            }
        }
    }

    public void onPause() {
        if (mActivityActionListenerList == null) {
            return;
        }

        for (IActivityActionListener a : mActivityActionListenerList) {
            if (a != null) {
                a.onPause();
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(mActivityRequestPermissionListenerList == null){
            return;
        }
        for(IActivityRequestPermissionListener l : mActivityRequestPermissionListenerList){
            if(l != null){
                l.onRequestPermissionsResult(requestCode,permissions,grantResults);
            }
        }
    }

    public void onResume() {
        if (mActivityActionListenerList == null) {
            return;
        }
        // An empty list returns before isOnResume is set, which lets initOnActivity replay this
        // call once listeners exist.
        if (mActivityActionListenerList.isEmpty()){
            return;
        }
        for (IActivityActionListener a : mActivityActionListenerList) {
            if (a != null) {
                a.onResume();
            }
        }
        isOnResume = true;
    }

    public void onStart() {
        if (mActivityActionListenerList == null) {
            return;
        }

        for (IActivityActionListener a : mActivityActionListenerList) {
            if (a != null) {
                a.onStart();
            }
        }
    }

    public void onStop() {
        if (mActivityActionListenerList == null) {
            return;
        }

        for (IActivityActionListener a : mActivityActionListenerList) {
            if (a != null) {
                a.onStop();
            }
        }
    }

    /**
     * Only monitor plugs receive payments; login listeners are not involved.
     */
    public void pay(String params) {
        if (mMonitorPlugMap != null) {
            for (Map.Entry<String, MonitorPlug> plugEntry : mMonitorPlugMap.entrySet()) {
                MonitorPlug plug = plugEntry.getValue();
                if (plug == null) {
                    continue;
                }
                plug.pay(params);
            }
        }
    }

    public void register(String params) {
        if (mMonitorPlugMap != null) {
            for (Map.Entry<String, MonitorPlug> plugEntry : mMonitorPlugMap.entrySet()) {
                MonitorPlug plug = plugEntry.getValue();
                if (plug == null) {
                    continue;
                }
                plug.register(params);
            }
        }
    }

    /**
     * A null listener is logged and ignored; only plugs in mPlugs receive it.
     */
    public void setGlobalNotificationListener(Callable<Object> globalNotificationListener) {
        if (globalNotificationListener == null) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG,"plug setGlobalNotificationListener is null");
            return;
        }

        for (PlugBase plug : mPlugs) {
            if (plug == null) {
                continue;
            }
            plug.setGlobalNotificationListener(globalNotificationListener);
        }
    }

    /**
     * The register and unregister methods share this lock; duplicates are not rejected, so adding
     * one listener twice gives it two callbacks, and remove drops one occurrence.
     */
    public synchronized void registerActivityActionListener(IActivityActionListener l) {
        if (mActivityActionListenerList == null) {
            return;
        }

        mActivityActionListenerList.add(l);
    }

    public synchronized void unregisterActivityActionListener(IActivityActionListener l) {
        if (mActivityActionListenerList == null) {
            return;
        }

        mActivityActionListenerList.remove(l);
    }

    public synchronized void registerLoginListener(IOnLoginListener l) {
        if (mLoginListenerList == null) {
            return;
        }

        mLoginListenerList.add(l);
    }

    public synchronized void unregisterLoginListener(IOnLoginListener l) {
        if (mLoginListenerList == null) {
            return;
        }

        mLoginListenerList.remove(l);
    }

    public synchronized void registermActivityRequestPermissionListener(IActivityRequestPermissionListener l){
        if(mActivityRequestPermissionListenerList == null){
            return;
        }
        mActivityRequestPermissionListenerList.add(l);
    }

    public synchronized void unregisterActivityRequestPermissionListener(IActivityRequestPermissionListener l){
        if(mActivityRequestPermissionListenerList == null){
            return;
        }
        mActivityRequestPermissionListenerList.remove(l);
    }

    /**
     * Lookup order is the exact name, then a normalised name, then creation; for "WeChat" the
     * second step tries "WechatSocial". Because plugName is reassigned, a new plug is created and
     * cached under the normalised name.
     */
    public SocialPlug getSocialPlug(String plugName, Context context) {
        SocialPlug socialPlug = mSocialPlugMap.get(plugName);
        //插件未找到，处理名称，例如 google 转换为 GoogleSocial
        if(socialPlug==null){
            plugName = plugName.substring(0,1).toUpperCase() + plugName.substring(1).toLowerCase() + "Social";
            socialPlug = mSocialPlugMap.get(plugName);
        }
        //插件未找到，尝试创建
        if(socialPlug==null){
            PlugBase plug = getPlug(plugName);
            if(!(plug instanceof SocialPlug)){
                return null;
            }
            socialPlug = (SocialPlug) plug;
            socialPlug.initOnApplication(context);
            socialPlug.init(context);
            mSocialPlugMap.put(plugName,socialPlug);
        }
        return socialPlug;
    }

    /**
     * Receives host activity callbacks; onNewIntent returns true to consume the intent and end
     * dispatch.
     */
    public interface IActivityActionListener {
        void onStart();

        void onResume();

        void onPause();

        boolean onNewIntent(Intent intent);

        void onActivityResult(int requestCode, int resultCode, Intent data);

        void onDestroy();

        void onStop();
    }

    /**
     * Receives permission results that PlugManager.onRequestPermissionsResult forwards to every
     * registered instance.
     */
    public interface IActivityRequestPermissionListener {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
