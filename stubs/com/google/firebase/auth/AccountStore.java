/*
 * Stand-in for the Firebase Auth backend: the in-memory account store shared by every
 * FirebaseAuth instance of the process (one store for all FirebaseApps), and the signing of the
 * custom tokens and ID tokens it hands out. Passwords are kept only as salted SHA-256 hashes.
 * Tokens are "<kind>.<hex fields>.<issued-at ms>.<HMAC-SHA256>", signed with a key made at
 * process start, so only tokens minted in this process are accepted.
 *
 * mintCustomToken is what the pairing server stand-in calls, mintGoogleIdToken what the Google
 * Sign-In stand-in calls for the account the device holds; openVerificationLink is the user
 * following the link of a verification mail; reset() clears every account and signs every
 * instance out (for tests that need a fresh store); verifyIdToken is what the server stand-ins
 * (backend.DatabaseRest, backend.ParentContactFunction) check a request's ID token with.
 */
package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AccountStore {
    /** Custom and ID tokens stop being accepted or reused this long after they were made. */
    static final long TOKEN_LIFETIME_MS = 60L * 60L * 1000L;
    static final int MIN_PASSWORD_LENGTH = 6;

    /** Guards the maps below and every FirebaseAuth instance's signed-in user. */
    static final Object LOCK = new Object();

    private static final Pattern EMAIL = Pattern.compile("^[^\\s@]+@[^\\s@.]+(\\.[^\\s@.]+)+$");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] UID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    /** The key that signs tokens; made once per process. */
    private static final byte[] SIGNING_KEY = randomBytes(32);

    private static final Map<String, Account> byUid = new HashMap<>();
    /** Keyed by the lower-cased email; accounts without an email are not in it. */
    private static final Map<String, Account> byEmail = new HashMap<>();

    /** One account. Fields are read and written under LOCK. */
    static final class Account {
        final String uid;
        String email;
        byte[] salt;
        /** SHA-256 of salt + password; null for an account made by a custom token. */
        byte[] passwordHash;
        boolean emailVerified;
        /** Set when a verification mail was asked for; nothing here confirms it. */
        boolean verificationPending;
        boolean deleted;
        /** The last ID token handed out and when it was made. */
        String idToken;
        long idTokenIssuedAt;

        Account(String uid) {
            this.uid = uid;
        }
    }

    private AccountStore() {
    }

    /**
     * Mints a custom token naming uid (and, optionally, the email the account gets if the token
     * creates it). FirebaseAuth.signInWithCustomToken accepts exactly these, for an hour.
     */
    public static String mintCustomToken(String uid, String email) {
        if (uid == null || uid.isEmpty()) throw new IllegalArgumentException("uid is empty");
        return sign("ct", hex(uid) + "." + hex(email == null ? "" : email));
    }

    /**
     * Mints the ID token Google Sign-In hands out for a Google account with this email;
     * FirebaseAuth.signInWithCredential accepts it (as a google.com credential) for an hour.
     */
    public static String mintGoogleIdToken(String email) {
        if (!isValidEmail(email)) throw new IllegalArgumentException("not an email: " + email);
        return sign("gg", hex(email));
    }

    /**
     * The user follows the link of the verification mail sent to this address: the account's
     * email becomes verified. False when no such mail is pending for an account with this email.
     */
    public static boolean openVerificationLink(String email) {
        synchronized (LOCK) {
            Account account = email == null ? null : findByEmail(email);
            if (account == null || !account.verificationPending) return false;
            account.verificationPending = false;
            account.emailVerified = true;
            return true;
        }
    }

    /**
     * The uid an ID token from FirebaseUser.getIdToken names, as a server checks it (this
     * process signed it, it is under an hour old, and its account still exists); else null.
     */
    public static String verifyIdToken(String token) {
        String payload = verify("id", token);
        String uid = payload == null ? null : unhex(payload);
        synchronized (LOCK) {
            return uid != null && byUid.containsKey(uid) ? uid : null;
        }
    }

    /** Forgets every account and signs out every FirebaseAuth instance. */
    public static void reset() {
        synchronized (LOCK) {
            byUid.clear();
            byEmail.clear();
            FirebaseAuth.signOutUid(null);
        }
    }

    static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /** The email a Google ID token from mintGoogleIdToken names, or null for any other string. */
    static String readGoogleIdToken(String token) {
        String payload = verify("gg", token);
        return payload == null ? null : unhex(payload);
    }

    static Account findByEmail(String email) {
        return byEmail.get(email.toLowerCase());
    }

    static Account findByUid(String uid) {
        return byUid.get(uid);
    }

    /** Adds an account with a new random uid. The caller has checked that the email is free. */
    static Account create(String email, String password) {
        String uid;
        do {
            uid = newUid();
        } while (byUid.containsKey(uid));
        Account account = new Account(uid);
        account.email = email;
        setPassword(account, password);
        byUid.put(uid, account);
        byEmail.put(email.toLowerCase(), account);
        return account;
    }

    /** Adds an account with no password (a provider's, e.g. Google's); the email is free. */
    static Account createForProvider(String email) {
        String uid;
        do {
            uid = newUid();
        } while (byUid.containsKey(uid));
        Account account = new Account(uid);
        account.email = email;
        byUid.put(uid, account);
        byEmail.put(email.toLowerCase(), account);
        return account;
    }

    /** Adds an account with a given uid (from a custom token); the email is kept if it is free. */
    static Account createWithUid(String uid, String email) {
        Account account = new Account(uid);
        if (isValidEmail(email) && findByEmail(email) == null) {
            account.email = email;
            byEmail.put(email.toLowerCase(), account);
        }
        byUid.put(uid, account);
        return account;
    }

    static void remove(Account account) {
        account.deleted = true;
        byUid.remove(account.uid);
        if (account.email != null) byEmail.remove(account.email.toLowerCase());
    }

    static void setPassword(Account account, String password) {
        account.salt = randomBytes(16);
        account.passwordHash = hash(account.salt, password);
    }

    static boolean checkPassword(Account account, String password) {
        return account.passwordHash != null
                && MessageDigest.isEqual(account.passwordHash, hash(account.salt, password));
    }

    /**
     * The fields {uid, email} of a custom token this process minted and that is under an hour
     * old, or null for any other string.
     */
    static String[] readCustomToken(String token) {
        String payload = verify("ct", token);
        if (payload == null) return null;
        String[] parts = payload.split("\\.", -1);
        if (parts.length != 2) return null;
        String uid = unhex(parts[0]);
        if (uid == null || uid.isEmpty()) return null;
        String email = unhex(parts[1]);
        return new String[] {uid, email == null || email.isEmpty() ? null : email};
    }

    /** The account's ID token, made anew when forced, missing or older than its lifetime. */
    static String idToken(Account account, boolean forceRefresh) {
        long now = System.currentTimeMillis();
        if (forceRefresh || account.idToken == null
                || now - account.idTokenIssuedAt >= TOKEN_LIFETIME_MS) {
            account.idToken = sign("id", hex(account.uid));
            account.idTokenIssuedAt = now;
        }
        return account.idToken;
    }

    private static String sign(String kind, String payload) {
        String body = kind + "." + payload + "." + System.currentTimeMillis();
        return body + "." + hexBytes(hmac(body));
    }

    /** The payload of a token of the given kind if its signature and age check out, else null. */
    private static String verify(String kind, String token) {
        if (token == null || !token.startsWith(kind + ".")) return null;
        int sigAt = token.lastIndexOf('.');
        int timeAt = token.lastIndexOf('.', sigAt - 1);
        if (timeAt <= kind.length()) return null;
        String body = token.substring(0, sigAt);
        byte[] expected = hmac(body);
        if (!MessageDigest.isEqual(hexBytes(expected).getBytes(StandardCharsets.US_ASCII),
                token.substring(sigAt + 1).getBytes(StandardCharsets.US_ASCII))) {
            return null;
        }
        long issuedAt;
        try {
            issuedAt = Long.parseLong(token.substring(timeAt + 1, sigAt));
        } catch (NumberFormatException e) {
            return null;
        }
        if (System.currentTimeMillis() - issuedAt >= TOKEN_LIFETIME_MS) return null;
        return token.substring(kind.length() + 1, timeAt);
    }

    private static byte[] hmac(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_KEY, "HmacSHA256"));
            return mac.doFinal(body.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    private static String newUid() {
        StringBuilder sb = new StringBuilder(28);
        for (int i = 0; i < 28; i++) sb.append(UID_CHARS[RANDOM.nextInt(UID_CHARS.length)]);
        return sb.toString();
    }

    private static byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String hex(String s) {
        return hexBytes(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String hexBytes(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    private static String unhex(String s) {
        if (s.length() % 2 != 0) return null;
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) return null;
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
