/*
 * Encrypts and decrypts strings with DES and passes ciphertext as hex text; every failure is
 * printed and turns into a null result.
 */
package com.pritatix.sdk.util;

import com.pritatix.sdk.SocketHelper;

import java.security.Key;

import javax.crypto.Cipher;

/**
 * DES 加解密（DES/ECB/PKCS5Padding，密钥来自 native 库，密文为十六进制文本）
 */
public class DesUtil {

    private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

    private static Key getKey() {
        // The key is rebuilt on each call from the bytes of SocketHelper.G3() through
        // SocketHelper.getKey.
        return SocketHelper.getKey(SocketHelper.G3().getBytes());
    }

    public static String encrypt(String content) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey());
            // PKCS5 padding rounds up to whole 8-byte blocks, so 5 UTF-8 bytes give 8 cipher bytes
            // (16 hex characters) and 8 bytes give 16 (32 hex characters).
            return SocketHelper.byteArr2HexStr(cipher.doFinal(content.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String decrypt(String content) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey());
            // Bad hex, a wrong block length or bad padding throws, and decrypt then returns null.
            return new String(cipher.doFinal(SocketHelper.hexStr2ByteArr(content)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解密 sdk 配置，失败返回 null
     */
    public static String decryptConfig(String content) {
        // Blank input returns null at once, without trying to decrypt.
        if (PreCheck.isAnyBlank(content)) {
            return null;
        }
        return decrypt(content);
    }
}
