/*
 * Content-filtering schedules (contentFilteringPolicy/schedules): applyRules takes the raw node
 * value (a map or list of {startTime, endTime, enabled, days}), keeps the enabled schedules in
 * memory and caches them as JSON in child_settings_cache / content_schedules_json for offline use.
 * A null value clears them.
 */
package com.jalrenix.app.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ScheduleManager {
    /** One enabled schedule: minutes of day and the days it applies to (empty = every day). */
    public static final class Rule {
        public final int startMinutes;
        public final int endMinutes;
        public final List<String> days;

        Rule(int startMinutes, int endMinutes, List<String> days) {
            this.startMinutes = startMinutes;
            this.endMinutes = endMinutes;
            this.days = days;
        }
    }

    /** The enabled schedules last applied. */
    public static volatile List<Rule> rules = new ArrayList<>();

    public static void applyRules(Context context, Object value) {
        Collection entries = value instanceof Map ? ((Map) value).values()
                : value instanceof Collection ? (Collection) value : new ArrayList();
        List<Rule> parsed = new ArrayList<>();
        JSONArray cache = new JSONArray();
        for (Object o : entries) {
            if (!(o instanceof Map)) continue;
            Map m = (Map) o;
            if (Boolean.FALSE.equals(m.get("enabled"))) continue;
            int start = AutostartHelper.parseMinutesOfDay(m.get("startTime") instanceof String ? (String) m.get("startTime") : null);
            int end = AutostartHelper.parseMinutesOfDay(m.get("endTime") instanceof String ? (String) m.get("endTime") : null);
            if (start < 0 || end < 0) continue;
            List<String> days = new ArrayList<>();
            if (m.get("days") instanceof Map) {
                for (Map.Entry d : (Iterable<Map.Entry>) ((Map) m.get("days")).entrySet()) {
                    if (Boolean.TRUE.equals(d.getValue())) days.add(String.valueOf(d.getKey()).toLowerCase(Locale.US));
                }
            }
            parsed.add(new Rule(start, end, days));
            try {
                JSONObject o2 = new JSONObject();
                o2.put("start", start);
                o2.put("end", end);
                o2.put("days", new JSONArray(days));
                cache.put(o2);
            } catch (Exception ignored) {}
        }
        rules = parsed;
        if (context != null) {
            context.getSharedPreferences("child_settings_cache", Context.MODE_PRIVATE).edit()
                    .putString("content_schedules_json", cache.toString()).apply();
        }
    }
}
