/*
 * Static helpers: one joins strings chosen by index into a comma-separated list prefixed with
 * "v1:", one copies a Contact's non-null name and number into a map, and one makes a 16-hex-digit
 * prefix of a SHA-256 digest.
 */
package com.jalrenix.app.utils;

import com.jalrenix.app.models.Contact;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class DataUtils {
    public static final Charset utf8Charset = Charset.forName("UTF-8");

    /**
     * Each element of the first list is an Integer index into the second list; for example,
     * indices [2, 0] over ["a", "b", "c"] give "v1:c,a". An out-of-range index throws. The
     * capacity of 34 per item plus 3 is only a sizing hint.
     */
    public static String joinIndexed(ArrayList indices, ArrayList values) {
        StringBuilder joined = new StringBuilder(indices.size() * 34 + 3);
        joined.append("v1:");
        for (int i = 0; i < indices.size(); i++) {
            if (i > 0) {
                joined.append(',');
            }
            joined.append((String) values.get(((Integer) indices.get(i)).intValue()));
        }
        return joined.toString();
    }

    public static HashMap contactToMap(Contact contact) {
        HashMap map = new HashMap();
        // A null contact, or one with both fields null, yields an empty map.
        if (contact != null) {
            if (contact.getContactName() != null) {
                map.put("contactName", contact.getContactName());
            }
            if (contact.getContactNumber() != null) {
                map.put("contactNumber", contact.getContactNumber());
            }
        }
        return map;
    }

    public static String shortHash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(utf8Charset));
            StringBuilder hex = new StringBuilder(16);
            // Only the first 8 digest bytes are used, two hex digits each, giving 16 characters.
            for (int i = 0; i < 8; i++) {
                int value = digest[i] & 255;
                // Single-digit values get a leading zero, for example 0x0a becomes "0a" rather
                // than "a".
                if (value < 16) {
                    hex.append('0');
                }
                hex.append(Integer.toHexString(value));
            }
            return hex.toString();
        } catch (Exception e) {
            // If SHA-256 fails, hashCode is widened to long and printed as 16 hex digits; a
            // negative hash is sign-extended, so -1 gives "ffffffffffffffff".
            return String.format("%016x", Long.valueOf(text.hashCode()));
        }
    }
}
