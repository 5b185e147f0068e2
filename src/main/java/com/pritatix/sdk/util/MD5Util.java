/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 32-character lowercase hex digest.
 */
package com.pritatix.sdk.util;

import java.security.MessageDigest;

/**
 * md5 工具类，结果为小写十六进制
 */
public class MD5Util {

    public static String getMD5(String content) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The & 0xff turns a negative byte such as -1 into 255, which prints as ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, for example null content.
        return "";
    }

    public static String getMd5(String content) {
        return getMD5(content);
    }
}
