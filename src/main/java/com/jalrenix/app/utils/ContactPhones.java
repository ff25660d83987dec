/*
 * Stores, normalizes and matches phone numbers against a JSON array of saved contacts, and holds a
 * fixed set of emergency numbers. Matching compares the last ten digits of both numbers after
 * stripping every non-digit.
 */
package com.jalrenix.app.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ContactPhones {

    /**
     * Contacts missing a name or phone are silently skipped; only those two fields are copied into
     * the stored entry.
     */
    public static void addContact(JSONArray contacts, JSONObject newContact) {
        if (newContact == null) return;
        String name = newContact.optString("name", "");
        String phone = newContact.optString("phone", "");
        if (name.isEmpty() || phone.isEmpty()) return;
        try {
            JSONObject contact = new JSONObject();
            contact.put("name", name);
            contact.put("phone", phone);
            contacts.put(contact);
        } catch (Exception e) {
        }
    }

    public static String digitsOnly(String s) {
        return s != null ? s.replaceAll("[^0-9]", "") : "";
    }

    /**
     * Keeps the trailing ten digits, so "+1 (555) 123-4567" becomes "15551234567" and then
     * "5551234567"; shorter inputs come back whole.
     */
    public static String last10Digits(String phone) {
        String dig = digitsOnly(phone);
        return dig.length() > 10 ? dig.substring(dig.length() - 10) : dig;
    }

    /**
     * Returns the first matching contact's name, "Parent contact" when the match has no name, and
     * null for no match, empty input or unparsable JSON.
     */
    public static String findParentName(String number, String savedContactsJson) {
        String last10 = last10Digits(number);
        if (last10.isEmpty()) return null;
        if (savedContactsJson == null || savedContactsJson.isEmpty()) return null;
        try {
            JSONArray contacts = new JSONArray(savedContactsJson);
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.optJSONObject(i);
                if (contact == null) continue;
                String contactLast10 = last10Digits(contact.optString("phone", ""));
                if (contactLast10.isEmpty()) continue;
                // Numbers of four or more digits are compared by their last ten digits. Shorter
                // ones are compared on all their digits, so "911" matches only a contact whose
                // number reduces to "911".
                boolean match = (last10.length() >= 4 && contactLast10.length() >= 4)
                        ? last10.equals(contactLast10)
                        : digitsOnly(number).equals(digitsOnly(contact.optString("phone", "")));
                if (match) {
                    String name = contact.optString("name", "");
                    return name.isEmpty() ? "Parent contact" : name;
                }
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Fixed, unmodifiable set; lookups must use the exact digit string, so "000" and "0" are
     * different entries.
     */
    public static final Set EMERGENCY_NUMBERS =
            Collections.unmodifiableSet(
                    new HashSet<>(
                            Arrays.asList(
                                    "112",
                                    "911",
                                    "100",
                                    "101",
                                    "102",
                                    "108",
                                    "1098",
                                    "999",
                                    "110",
                                    "122",
                                    "190",
                                    "000",
                                    "111",
                                    "119")));
}
