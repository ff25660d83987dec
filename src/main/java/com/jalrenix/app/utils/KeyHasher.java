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

    public static String hashKey(String str) {
        StringBuilder sb2 = new StringBuilder("s_");
        // Normalizing first makes " Foo " and "foo" hash the same; toLowerCase uses the default
        // locale.
        String str2 = str == null ? "" : str.trim().toLowerCase();
        String str3 = "nodigest00000000";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(str2.getBytes(utf8Charset));
            StringBuilder sb3 = new StringBuilder(16);
            // Stops after 8 bytes, once 16 hex characters are collected.
            for (int i = 0; sb3.length() < 16 && i < digest.length; i++) {
                int i2 = digest[i] & 255;
                if (i2 < 16) {
                    sb3.append('0');
                }
                sb3.append(Integer.toHexString(i2));
            }
            str3 = sb3.substring(0, 16);
        } catch (Exception e) {
        }
        sb2.append(str3);
        return sb2.toString();
    }
}
