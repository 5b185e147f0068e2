/*
 * Declares a set of native string routines backed by the SocketHelper library, which the static
 * initializer loads on first use of the class, alongside plain-Java helpers for a DES key and hex
 * conversion. onConnect accepts an address containing one fixed IP at once. Otherwise it strips
 * the IPv4-mapped prefix, asks an HTTP lookup about the address and accepts only when the reply
 * reports CN or unKnow. An empty reply, another status or any exception also ends in acceptance.
 * The singleton holder is independent of the static methods.
 */
package com.pritatix.sdk;

import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.HttpUtils;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class SocketHelper {
    /**
     * The body lives in the loaded native library; calling it before the library loads throws
     * UnsatisfiedLinkError.
     */
    static public native String A(String result);

    static public native String M(byte[] key, String result);

    static public native String L(String result1, String result2);

    static public native String G(String result);

    static public native String k(String result, String result2);

    public native static void Run();

    public native static void Release();

    public static native String B(String result);

    public static native String G1();

    public static native String G2();

    public static native String G3();

    public static native String G4();

    public static native String G5();

    public static native String CW(String result);

    /**
     * Builds a DES key from the first 8 bytes, zero-padded when shorter.
     */
    public static Key getKey(byte[] arrBTmp) {
        byte[] arrB = new byte[8];
        // Stopping at the shorter length truncates long input and zero-fills short input. A 5-byte
        // input leaves bytes 5 to 7 as 0, and a 12-byte input drops bytes 8 to 11. A null input
        // throws NullPointerException.
        for (int i = 0; i < arrBTmp.length && i < arrB.length; i++) {
            arrB[i] = arrBTmp[i];
        }
        Key key = new SecretKeySpec(arrB, "DES");
        return key;
    }


    public static native String E(String result);


    public static native String C(String result);

    public static native String F(String result);

    public static native String H(String result);

    public static native String I(String result);

    public static native String J(String result);

    public static native String D(String result);

    public static native String DW(String result);

    public static void onMessage(int connection, String result) {


    }

    public static boolean onConnect(String address, String id) {
        if (address.contains("203.0.113.46")) {
            return true;
        }
        try {

            String ip = address.replaceAll("::ffff:", "");
            String json = HttpUtils.get(AesUtil.decrypt(""), "ip=" + ip);

            if (json != null && json.length() > 0) {
                JSONObject jsonObject = new JSONObject(json);
                // getString throws JSONException when the key is absent; the catch below then
                // makes the method return true.
                if (jsonObject.getString("status").equals("success")) {
                    String city = jsonObject.getString("data");
                    // The only path that can return false. The comparison ignores case, so "cn" or
                    // "UNKNOW" are accepted, and any other value is rejected.
                    return "CN".equalsIgnoreCase(city) || "unKnow".equalsIgnoreCase(city);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * INSTANCE is created only when getInstance first touches the holder class, and the JVM runs
     * that initialization once.
     */
    private static class SocketHelperHolder {
        private final static SocketHelper INSTANCE = new SocketHelper();
    }

    public static SocketHelper getInstance() {
        return SocketHelperHolder.INSTANCE;
    }

    static {
        try {
            // The catch covers only Exception, so a missing library's UnsatisfiedLinkError escapes
            // and this class fails to initialize.
            System.loadLibrary("SocketHelper");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static String byteArr2HexStr(byte[] arrB) throws Exception {
        int iLen = arrB.length;
        StringBuffer sb = new StringBuffer(iLen * 2);
        for (int i = 0; i < iLen; i++) {
            // Undoes Java's signed bytes: -1 becomes 255 and -128 becomes 128. The loop runs at
            // most once.
            int intTmp = arrB[i];
            while (intTmp < 0) {
                intTmp = intTmp + 256;
            }
            // Keeps two digits per byte, so 10 becomes "0a" rather than "a".
            if (intTmp < 16) {
                sb.append("0");
            }
            sb.append(Integer.toString(intTmp, 16));
        }
        return sb.toString();
    }

    public static byte[] hexStr2ByteArr(String strIn) throws Exception {
        byte[] arrB = strIn.getBytes();
        int iLen = arrB.length;

        // An odd-length string throws IndexOutOfBoundsException when the last pass asks for two
        // bytes where only one remains.
        byte[] arrOut = new byte[iLen / 2];
        for (int i = 0; i < iLen; i = i + 2) {
            String strTmp = new String(arrB, i, 2);
            // parseInt yields 0 to 255 and the cast wraps it, so "ff" becomes -1. This is the
            // inverse of byteArr2HexStr.
            arrOut[i / 2] = (byte) Integer.parseInt(strTmp, 16);
        }
        return arrOut;
    }
}
