/*
 * Offers static helpers for vibration and for a device identifier, which get their context from
 * SDKWrapper. One Vibrator is looked up lazily and cached in a static field. The id comes from a
 * fallback chain: the telephony id, then a name-based UUID of ANDROID_ID, then a UUID built from
 * build-field lengths and the serial, and finally a random UUID. Because of this, the later stages
 * can give a different id on each call.
 */
package org.cocos2dx.javascript;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class CocosUtils {
    private static Vibrator vib;
    public static void Vibrate(int time){
        // time is in milliseconds, widened to the long that Vibrator.vibrate takes.
        vib = getVibrator();
        vib.vibrate(time);
    }
    public static void VirateCancle(){
        Vibrator vib = getVibrator();
        vib.cancel();

    }
    private static  Context getContext() {
        return SDKWrapper.getInstance().getContext();
    }
    public static String getDeviceId() {
        Context context = getContext();
        // targetSdkVersion is the app's declared target, checked separately from the device's own
        // API level.
        int appSdk = context.getApplicationInfo().targetSdkVersion;
        // The ANDROID_ID-based id is used at once when both the target SDK and the device are above P
        // (API 28). Otherwise the telephony id is read, which needs the phone-state permission; without
        // it, or when the device gives none, the ANDROID_ID-based id is used as well.
        if (appSdk > Build.VERSION_CODES.P && Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
            return getUniqueID(context);
        }else {
            return getTelId(context);
        }
    }
    @SuppressLint({"HardwareIds"})
    private static String getTelId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String device_id = null;
        try {
            device_id = tm.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return TextUtils.isEmpty(device_id) ? getUniqueID(context) : device_id;
    }
    private static String getUUID() {
        // The prefix is followed by thirteen digits, each a build field's length mod 10: a BRAND
        // of length 16 contributes 6, and a null CPU_ABI contributes 0.
        String m_szDevIDShort = "35" +
                (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) +
                ((Build.CPU_ABI != null ? Build.CPU_ABI.length() : 0) % 10) + (Build.DEVICE.length() % 10) +
                (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) +
                (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) +
                (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) +
                (Build.USER.length() % 10);
        String serial = null;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P){
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    serial = Build.getSerial();
                } else {
                    serial = Build.SERIAL;
                }
                // The two hash codes become the high and low 64 bits, so the same build fields and
                // serial always yield the same id.
                return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
            } catch (Exception e) {
                // Any exception, such as a denied serial read or a null serial, swaps in a random
                // serial, so the id changes on every call.
                serial = "serial" + UUID.randomUUID().toString();
            }
        } else {
            // Above P the serial is never read, so this id is random on each call.
            serial = "unknown" + UUID.randomUUID().toString();
        }
        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getUniqueID(Context context) {
        String uuid = null;
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty ANDROID_ID and the one listed value are rejected.
        if (!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId)) {
            // nameUUIDFromBytes gives a name-based UUID, so the same ANDROID_ID always maps to the
            // same id.
            uuid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
        }
        if (TextUtils.isEmpty(uuid)) {
            uuid = getUUID();
        }
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }
    private static Vibrator getVibrator() {
        // Returns the cached Vibrator; a null lookup result is not cached, so the next call tries
        // again.
        if (vib != null){
            return vib;
        }
        Context context = SDKWrapper.getInstance().getContext();
        vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        return vib;
    }
    //获取手机号
    public static String getPhoneNumber( ){
        return "";
    }
}
