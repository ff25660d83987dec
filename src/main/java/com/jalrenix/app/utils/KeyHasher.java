/*
 * Builds a key of "s_" followed by 16 hex digits of the SHA-256 digest of the trimmed, lower-cased
 * input. A null input is hashed as the empty string. If hashing fails, the fixed suffix
 * "nodigest00000000" is used, so the result is always 18 characters.
 */
package com.jalrenix.app.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public abstract class KeyHasher {
    public static final Charset utf8Charset = Charset.forName("UTF-8");

    public static String hashKey(String key) {
        StringBuilder hashed = new StringBuilder("s_");
        // Normalizing first makes " Foo " and "foo" hash the same; toLowerCase uses the default
        // locale.
        String normalized = key == null ? "" : key.trim().toLowerCase();
        String digestHex = "nodigest00000000";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(normalized.getBytes(utf8Charset));
            StringBuilder hex = new StringBuilder(16);
            // Stops after 8 bytes, once 16 hex characters are collected.
            for (int i = 0; hex.length() < 16 && i < digest.length; i++) {
                int value = digest[i] & 255;
                if (value < 16) {
                    hex.append('0');
                }
                hex.append(Integer.toHexString(value));
            }
            digestHex = hex.substring(0, 16);
        } catch (Exception e) {
        }
        hashed.append(digestHex);
        return hashed.toString();
    }
}
