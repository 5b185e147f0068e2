/*
 * Gathers device, display and locale facts, plus identifiers (Android ID, IMEI, wlan0 MAC), for
 * the SDK. The identifier getters catch failures and return an empty string, so callers get ""
 * rather than null or an exception. Two values are static state. mArea is public and can be
 * overwritten by any caller. mHasNotch is filled asynchronously by getNotchInfo and read by
 * needFitNotchInScreen, so the notch answer is false until that posted read has run.
 */
package com.pritatix.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.pritatix.sdk.callback.Callable;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 设备信息工具类
 */
public class PhoneUtil {

    /**
     * 地区标识："3" 未知（登录前探测），"0"/"1" 探测结果，登录校验时作为 area 上传
     */
    public static String mArea = "3";

    /**
     * 是否刘海屏（getNotchInfo 读取后缓存）
     */
    private static boolean mHasNotch = false;

    /**
     * 当前地区标识；未知时（"3"）由登录前的网络探测确定
     */
    public static String getArea() {
        // Returns whatever mArea holds at this moment. The field is public and non-final, so other
        // code may have set it directly.
        return mArea;
    }

    /**
     * 读取并缓存刘海屏信息（窗口附着后读取）
     */
    public static void getNotchInfo(Activity activity) {
        // DisplayCutout exists only from API 28. On older systems mHasNotch keeps its current
        // value, which is false unless something set it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        final View decorView = activity.getWindow().getDecorView();
        // Posting defers the read until the decor view is attached and laid out. Before the window
        // is attached, getRootWindowInsets returns null.
        decorView.post(new Runnable() {
            @Override
            public void run() {
                WindowInsets insets = decorView.getRootWindowInsets();
                // If the insets are still null, the cached flag is left as it was rather than
                // reset.
                if (insets != null) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    mHasNotch = cutout != null && !cutout.getBoundingRects().isEmpty();
                }
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "notch screen: " + mHasNotch);
            }
        });
    }

    public static boolean needFitNotchInScreen(Activity activity) {
        // Answers only from the flag cached by getNotchInfo; it stays false until that posted read
        // has completed.
        return mHasNotch;
    }

    public static int getStatusBarHeight(Activity activity) {
        // Looks up the platform's status_bar_height dimension by name; if the resource id is not
        // found, it returns 0.
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
    }

    /**
     * 系统语言代码
     */
    public static String getLanguage(Context context) {
        Locale locale;
        // From API 24 the first locale of the configured list is used; before that, the single
        // locale field is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        // Returns only the language part, with no region; for example, zh_CN gives "zh".
        return locale == null ? "" : locale.getLanguage();
    }

    /**
     * oaid 获取：设备没有 oaid 服务时返回空 oaid 和错误码 -1
     */
    public static void getOAID(Context context, Callable<Object> callable) {
        // The map always carries oaid "" and oaidCode -1. When a callback is given, it runs
        // synchronously on the caller's thread.
        Map<String, Object> result = new HashMap<>();
        result.put("oaid", "");
        result.put("oaidCode", -1);
        if (callable != null) {
            callable.call(result);
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceMODEL() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getAndroidId(Context context) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null ANDROID_ID becomes "", and so does any exception.
            return androidId == null ? "" : androidId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * imei，无权限或系统不允许时返回 ""
     */
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId throws SecurityException when the app lacks phone-state access; the
            // catch turns that into "".
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            BaseUtil.logDebugMsg(ConstantUtil.TAG, "imei unavailable: " + e.getMessage());
        }
        return "";
    }

    /**
     * imei，取不到时用 androidId
     */
    public static String getWdImei(Context context) {
        String imei = getImei(context);
        // An IMEI made only of whitespace also counts as blank, so it falls back to ANDROID_ID,
        // which may itself be "".
        return PreCheck.isAnyBlank(imei) ? getAndroidId(context) : imei;
    }

    public static String getMac(Context context) {
        // Delegates to the wlan0 network-interface lookup rather than WifiManager.
        return getLogmonitorMac();
    }

    public static String getLocalMacAddressFromWifiInfo(Context context) {
        try {
            // WIFI_SERVICE is taken from the application context, so the manager is not tied to an
            // activity.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            String mac = info == null ? null : info.getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * wlan0 网卡的 mac 地址
     */
    public static String getLogmonitorMac() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the interface named wlan0, matched case-insensitively, is used. If there is
                // none, the loop ends and "" is returned.
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] bytes = nif.getHardwareAddress();
                // The first wlan0 match decides the result: a null hardware address returns ""
                // right away.
                if (bytes == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    if (sb.length() > 0) {
                        sb.append(":");
                    }
                    // Each byte becomes two uppercase hex digits, and the pairs are joined by
                    // colons; for example, bytes 0x0A and 0xFF give "0A:FF".
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 屏幕分辨率，如 "1080x1920"
     */
    public static String getResolution(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Width comes first, then height, in the current orientation: a portrait 1080 by 1920
        // screen gives "1080x1920", and in landscape it gives "1920x1080".
        return dm.widthPixels + "x" + dm.heightPixels;
    }
}
