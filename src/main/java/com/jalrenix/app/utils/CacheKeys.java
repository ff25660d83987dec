/*
 * Derives keys that start with a zero-padded time bucket and end with a short SHA-256 digest of
 * the input. Keys therefore sort by time and repeat exactly for the same time and text. buildKey
 * trims a single string and delegates to buildKeyFromParts.
 */
package com.jalrenix.app.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/** Pure cache-key derivation helpers. */
public abstract class CacheKeys {
    public static final Charset utf8Charset = Charset.forName("UTF-8");

    /** "&lt;13-digit time bucket&gt;_&lt;12-char content digest&gt;". */
    public static String buildKey(long time, String content) {
        if (content == null) {
            content = "";
        }
        return buildKeyFromParts(time, content.trim());
    }

    /** Joins the parts with an unambiguous separator, then appends the normalized time bucket. */
    public static String buildKeyFromParts(long time, String... parts) {
        // Negative times clamp to zero, so they all share bucket 0000000000000.
        if (time < 0) {
            time = 0;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < parts.length) {
            if (i > 0) {
                // Character 31 separates the parts, so ("ab","c") and ("a","bc") hash differently.
                // The time is also appended to the hashed text.
                sb.append((char) 31);
            }
            sb.append(parts[i]);
            i++;
        }
        sb.append((char) 31).append(time);

        // Zero-pad the time bucket to 13 digits.
        String bucket = Long.toString(time);
        // Shorter values are left-padded, so 42 becomes 0000000000042, while longer values are
        // kept whole.
        if (bucket.length() < 13) {
            StringBuilder padded = new StringBuilder(13);
            for (int n = bucket.length(); n < 13; n++) {
                padded.append('0');
            }
            bucket = padded.append(bucket).toString();
        }
        StringBuilder key = new StringBuilder();
        key.append(bucket).append("_");
        String digestHex = "nodigest0000";

        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(utf8Charset));
            StringBuilder hex = new StringBuilder(12);
            // Each byte adds two hex characters, so the first six bytes fill all 12. The
            // "nodigest0000" fallback remains only if hashing throws.
            for (int index = 0; hex.length() < 12 && index < digest.length; index++) {
                int value = digest[index] & 0xff;
                if (value < 16) {
                    hex.append('0');
                }
                hex.append(Integer.toHexString(value));
            }

            digestHex = hex.substring(0, 12);
        } catch (Exception unused) {

        }
        key.append(digestHex);
        return key.toString();
    }
}
