/*
 * Offers three helpers for the API. getMD5String gives the lower-case hex MD5 of a string's UTF-8
 * bytes. listToString joins strings with one separator character. decrypt reverses the DES
 * encryption of an answer's data field.
 */
package com.solnevik.core.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The API's signing and the decryption of its answers' data field (DES, ECB, PKCS5 padding, with
 * the 8-character key as its bytes; the text is Base64).
 */
public class MD5Util {

    public static String getMD5String(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x writes each byte, negative ones included, as two lower-case hex digits,
                // e.g. 0x0a gives "0a", so the 16-byte digest always becomes 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    public static String listToString(List<String> list, char separator) {
        StringBuilder builder = new StringBuilder();
        // The separator goes only between items, e.g. [a, b, c] with ',' gives "a,b,c"; an empty
        // list gives "".
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(list.get(i));
        }
        return builder.toString();
    }

    /**
     * Returns null when data is not text that password encrypted.
     */
    public static String decrypt(String password, String data) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(password.getBytes(StandardCharsets.UTF_8))));
            return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every failure, whether a short key, bad Base64 or wrong padding, is logged and
            // reported as null, so callers must check for null.
            LogUtils.e("MD5Util", "decrypt: " + e);
            return null;
        }
    }
}
