/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfig: one instance per process holding the
 * in-app defaults and the fetch settings. There is no server to fetch from, so fetchAndActivate
 * completes without activating anything and every read comes from the defaults, or from the static
 * values (false, 0) for a key without a default. Tasks complete at once; their listeners run as
 * Task listeners do.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {

    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static FirebaseRemoteConfig instance;

    /** In-app defaults as text, as setDefaultsAsync was last given them. */
    private final Map<String, String> defaults = new ConcurrentHashMap<>();
    /** The fetch settings as given; with nothing to fetch, the interval changes nothing. */
    private volatile FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Replaces the defaults; each value is kept as its text (String.valueOf). */
    public Task<Void> setDefaultsAsync(Map<String, Object> newDefaults) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : newDefaults.entrySet()) {
            if (entry.getValue() != null) {
                defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return Tasks.forResult(null);
    }

    /** Completes with false: nothing is fetched, so no new values are activated. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(Boolean.FALSE);
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        String text = defaults.get(key);
        if (text == null) {
            return new Value("", VALUE_SOURCE_STATIC);
        }
        return new Value(text, VALUE_SOURCE_DEFAULT);
    }

    /** A value read from the defaults, or the static empty value. */
    private static final class Value implements FirebaseRemoteConfigValue {
        private final String text;
        private final int source;

        Value(String text, int source) {
            this.text = text;
            this.source = source;
        }

        @Override
        public int getSource() {
            return source;
        }

        @Override
        public boolean asBoolean() {
            if (source == VALUE_SOURCE_STATIC) {
                return false;
            }
            String t = text.trim().toLowerCase(Locale.ROOT);
            if (t.matches("1|true|t|yes|y|on")) {
                return true;
            }
            if (t.matches("0|false|f|no|n|off")) {
                return false;
            }
            throw new IllegalArgumentException("[Value: " + text + "] cannot be converted to a boolean.");
        }

        @Override
        public long asLong() {
            if (source == VALUE_SOURCE_STATIC) {
                return 0L;
            }
            try {
                return Long.parseLong(text.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("[Value: " + text + "] cannot be converted to a long.", e);
            }
        }
    }
}
