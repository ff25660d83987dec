/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfig: one instance per process holding the
 * in-app defaults, the fetch settings and the activated values. The project's server template,
 * remote_config_template.json beside this class (on the class path), stands for the server:
 * fetchAndActivate activates its parameters' default values. A read gives the activated value
 * (remote source), else the in-app default, else the static values (false, 0). Tasks complete at
 * once; their listeners run as Task listeners do.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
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
    /** The fetch settings as given; the template is read at each fetch, so the interval changes nothing. */
    private volatile FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    /** Parameter values as text, as the last fetchAndActivate activated them from the template. */
    private volatile Map<String, String> activated = new HashMap<>();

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

    /**
     * Fetches the server template's parameters (their default values; the template has no
     * conditions) and activates them. Completes with true when that changed the active values, as
     * the real client answers false for a fetched config that was already active; fails when the
     * template cannot be read.
     */
    public Task<Boolean> fetchAndActivate() {
        try (InputStream in = FirebaseRemoteConfig.class.getResourceAsStream("remote_config_template.json")) {
            JSONObject parameters = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("parameters");
            Map<String, String> fetched = new HashMap<>();
            for (Iterator<String> keys = parameters.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fetched.put(key, parameters.getJSONObject(key).getJSONObject("defaultValue").getString("value"));
            }
            boolean changed = !fetched.equals(activated);
            activated = fetched;
            return Tasks.forResult(changed);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        String remote = activated.get(key);
        if (remote != null) {
            return new Value(remote, VALUE_SOURCE_REMOTE);
        }
        String text = defaults.get(key);
        if (text == null) {
            return new Value("", VALUE_SOURCE_STATIC);
        }
        return new Value(text, VALUE_SOURCE_DEFAULT);
    }

    /** A value read from the activated values or the defaults, or the static empty value. */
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
