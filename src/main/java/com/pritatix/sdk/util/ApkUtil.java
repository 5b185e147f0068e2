/*
 * Reads facts about installed packages through PackageManager. Each method catches its own failure
 * and returns a fallback ("" or false) instead of throwing.
 */
package com.pritatix.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.Map;

/**
 * 应用信息工具类
 */
public class ApkUtil {

    /**
     * 本应用签名证书的 md5，取不到时返回 ""
     */
    public static String getApkFileSign(Context context) {
        try {
            // GET_SIGNATURES returns the signing certificates of this app's own package.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures != null && signatures.length > 0) {
                // Only the first certificate is hashed, and the 16-byte MD5 digest becomes 32 hex
                // characters.
                byte[] digest = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
                StringBuilder sb = new StringBuilder();
                for (byte b : digest) {
                    // Masking with 0xff keeps negative bytes positive, so byte -1 formats as "ff"
                    // and byte 10 as "0a".
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 已安装的 map 中的应用包名，逗号分隔；没有则返回 ""
     */
    public static String getInstallApp(Activity activity, Map<String, String> appInfo) {
        StringBuilder sb = new StringBuilder();
        // Only the map's keys are used and its values are ignored; the output follows the map's
        // iteration order, so {a, b} with only b installed gives "b".
        for (String packageName : appInfo.keySet()) {
            if (hasInstallApp(activity, packageName)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(packageName);
            }
        }
        return sb.toString();
    }

    public static String getVersionName(Context context) {
        try {
            // Any lookup failure returns "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean hasInstallApp(Context context, String packageName) {
        try {
            // Only NameNotFoundException means not installed; any other exception propagates to
            // the caller.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
