/*
 * The filtering VPN's policy listeners, one node each, chosen by kind:
 *  0 contentFilteringPolicy/customRules: the parent's own blocked domains; they are resolved and
 *    routed into the tunnel (VpnDnsTask 0).
 *  1 contentFilteringPolicy/schedules: the preset windows ({startTime, endTime, preset}), applied
 *    at once.
 *  2 contentFilteringPolicy/advancedSafety: safe search (or YouTube restricted mode) switches the
 *    tunnel's DNS to the family / strict resolver sets.
 *  3 internetPaused: true enters the block-all tunnel, false releases it.
 *  4 categories/videoStreaming and 5 categories/youtubeRestricted: the streaming / YouTube domains
 *    are resolved and routed (off the main thread).
 *  6 youtubePolicy/dailyLimitMinutes: the YouTube daily limit.
 */
package com.jalrenix.app.services;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

public final class PolicyValueListener implements ValueEventListener {
    private static final String TAG = "ContentFilteringVpn";

    public final ContentFilteringVpnService service;
    public final int kind;

    public PolicyValueListener(ContentFilteringVpnService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void onDataChange(DataSnapshot snapshot) {
        switch (kind) {
            case 0: {
                LinkedHashSet<String> domains = new LinkedHashSet<>();
                for (DataSnapshot rule : snapshot.getChildren()) {
                    String domain = ruleDomain(rule);
                    if (domain != null) {
                        domains.add(domain);
                    }
                }
                service.blockedDomains.clear();
                service.blockedDomains.addAll(domains);
                submit(new VpnDnsTask(service, 0));
                break;
            }
            case 1: {
                ArrayList<Map<String, Object>> windows = new ArrayList<>();
                for (DataSnapshot s : snapshot.getChildren()) {
                    Boolean enabled = s.child("enabled").getValue(Boolean.class);
                    if (Boolean.FALSE.equals(enabled)) {
                        continue;
                    }
                    HashMap<String, Object> window = new HashMap<>();
                    window.put("startTime", s.child("startTime").getValue(String.class));
                    window.put("endTime", s.child("endTime").getValue(String.class));
                    window.put("preset", s.child("preset").getValue(String.class));
                    windows.add(window);
                }
                service.schedules.clear();
                service.schedules.addAll(windows);
                ContentFilteringVpnService.applySchedules(service);
                break;
            }
            case 2: {
                boolean safeSearch = Boolean.TRUE.equals(snapshot.child("safeSearch").getValue(Boolean.class));
                boolean ytRestricted = Boolean.TRUE.equals(snapshot.child("youtubeRestrictedMode").getValue(Boolean.class));
                boolean family = safeSearch || ytRestricted;
                service.advancedSafetyFamilyMode = family;
                // A schedule preset that is active keeps deciding the mode until its window ends.
                if (service.activePreset == null && family != service.familyMode) {
                    service.familyMode = family;
                    if (service.vpnInterface != null) {
                        service.reconnectVpn();
                    }
                }
                break;
            }
            case 3: {
                boolean paused = Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
                service.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE).edit()
                        .putBoolean("internetPaused", paused).apply();
                if (paused) {
                    service.startBlockAll();
                } else if (service.blockingAll) {
                    ContentFilteringVpnService.releaseBlockAll(service, "parent turned the pause off");
                }
                break;
            }
            case 4:
                service.streamingBlockEnabled = Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
                submit(() -> ContentFilteringVpnService.resolveStreamingIps(service));
                break;
            case 5:
                service.youtubeBlockEnabled = Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
                submit(() -> ContentFilteringVpnService.resolveStreamingIps(service));
                break;
            case 6:
            default: {
                Integer limit = null;
                try {
                    limit = snapshot.getValue(Integer.class);
                } catch (Exception ignored) {
                }
                service.youtubeDailyLimitMinutes = limit != null && limit > 0 ? limit : 0;
                // A raised or removed limit lifts today's "exceeded" latch.
                if (service.youtubeDailyLimitMinutes <= 0 || service.youtubeUsageMinutes < service.youtubeDailyLimitMinutes) {
                    service.youtubeLimitExceeded = false;
                }
                break;
            }
        }
    }

    @Override
    public final void onCancelled(DatabaseError error) {
        Log.w(TAG, "policy listener " + kind + " cancelled: " + error.getMessage());
    }

    /** DNS lookups block, so they run on the service's worker, never on the listener's thread. */
    private void submit(Runnable task) {
        try {
            service.workers.submit(task);
        } catch (Exception e) {
            Log.w(TAG, "policy task not queued: " + e.getMessage());
        }
    }

    /**
     * A rule is either a bare domain string or an object with a domain (or value / url) field;
     * rules marked as allow rules are skipped. "https://www.x.com/path" is reduced to "x.com".
     */
    static String ruleDomain(DataSnapshot rule) {
        Object value = rule.getValue();
        String text = null;
        if (value instanceof String) {
            text = (String) value;
        } else if (value instanceof Map) {
            Object type = ((Map) value).get("type");
            if (type != null && "allow".equalsIgnoreCase(String.valueOf(type))) {
                return null;
            }
            Object enabled = ((Map) value).get("enabled");
            if (Boolean.FALSE.equals(enabled)) {
                return null;
            }
            for (String field : new String[]{"domain", "value", "url"}) {
                Object v = ((Map) value).get(field);
                if (v instanceof String) {
                    text = (String) v;
                    break;
                }
            }
        }
        if (text == null) {
            return null;
        }
        String domain = text.trim().toLowerCase(Locale.US);
        int scheme = domain.indexOf("://");
        if (scheme >= 0) {
            domain = domain.substring(scheme + 3);
        }
        int slash = domain.indexOf('/');
        if (slash >= 0) {
            domain = domain.substring(0, slash);
        }
        if (domain.startsWith("www.")) {
            domain = domain.substring(4);
        }
        return domain.isEmpty() || domain.indexOf('.') < 0 ? null : domain;
    }
}
