/*
 * Wraps SocketHelper's A, B, C and D calls so that any exception yields an empty string, and adds
 * a reversible escaping of URL-unsafe characters. aesEncrypt runs A and then transStr, and
 * aesDecrypt runs deTransStr and then B. encrypt and decrypt call C and D without escaping.
 */
package com.pritatix.sdk.util;

import android.text.TextUtils;

import com.pritatix.sdk.SocketHelper;

public class AesUtil {

    /**
     * A null input fails inside deTransStr and, like any failure, returns "".
     */
    public static String aesDecrypt(String result) {
        String t = "";
        try {
            String source = deTransStr(result);
            return SocketHelper.B(source);
        }catch (Exception e){
            e.printStackTrace();
        }
        return t;
    }

    public static String aesEncrypt(String result) {
        String t = "";
        try {
            // Null or empty input returns "" without calling SocketHelper.
            if (TextUtils.isEmpty(result)) {
                return t;
            }
            t = SocketHelper.A(result);
            t = transStr(t);
            return t;
        }catch (Exception e){
            e.printStackTrace();
        }
        return t;
    }

    /**
     * Reverses transStr. Because "%" itself is never escaped, the round trip holds for text that
     * contained none of these %XX codes before escaping.
     */
    public static String deTransStr(String source) {
        String str = source.replaceAll("%2B", "\\+");
        str = str.replaceAll("%23", "#");
        str = str.replaceAll("%3C", "<");
        str = str.replaceAll("%3E", ">");
        str = str.replaceAll("%5B", "\\[");
        str = str.replaceAll("%5D", "]");
        str = str.replaceAll("%5E", "\\^");
        str = str.replaceAll("%60", "`");
        str = str.replaceAll("%7B", "\\{");
        str = str.replaceAll("%7C", "\\|");
        str = str.replaceAll("%7D", "\\}");
        str = str.replaceAll("%22", "\\\"");
        return str;
    }

    /**
     * A failure returns "" instead of throwing.
     */
    public static String decrypt(String result) {
        String t = "";
        try {
            return SocketHelper.D(result);
        }catch (Exception e){
            e.printStackTrace();
        }
        return t;
    }

    public static String encrypt(String result) {
        String t = "";
        try {
            if (TextUtils.isEmpty(result)) {
                return t;
            }
            t = SocketHelper.C(result);
            return t;
        }catch (Exception e){
            e.printStackTrace();
        }
        return t;
    }

    /**
     * Each pattern is a regex, so +, [, ^, {, | and } are escaped in it; the codes are the URL
     * percent-encodings of those characters. Example: "a+b|c" becomes "a%2Bb%7Cc".
     */
    public static String transStr(String source) {
        String str = source.replaceAll("\\+", "%2B");
        str = str.replaceAll("#", "%23");
        str = str.replaceAll("<", "%3C");
        str = str.replaceAll(">", "%3E");
        str = str.replaceAll("\\[", "%5B");
        str = str.replaceAll("]", "%5D");
        str = str.replaceAll("\\^", "%5E");
        str = str.replaceAll("`", "%60");
        str = str.replaceAll("\\{", "%7B");
        str = str.replaceAll("\\|", "%7C");
        str = str.replaceAll("\\}", "%7D");
        str = str.replaceAll("\\\"", "%22");
        return str;
    }
}
