package com.util.crypto;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密、解密本地保存的数据
 */
public class CryptoUtil {

    /**
     * Encrypts the text the way decrypt reads it back: AES (ECB, PKCS5 padding) under the MD5 of
     * the key string, as Base64.
     */
    public static String encrypt(String key, String data) {
        try {
            byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            // AES, MD5 and UTF-8 are part of every Java platform
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts Base64 text encrypted with AES (ECB, PKCS5 padding) under a 128-bit key that is
     * the MD5 of the key string's UTF-8 bytes, and returns the plain text as UTF-8. Throws when
     * the data is not such cipher text for that key.
     */
    public static String decrypt(String key, String data) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
    }
}
