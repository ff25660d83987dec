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
        for (Object entry : entries) {
            if (!(entry instanceof Map)) continue;
            Map schedule = (Map) entry;
            if (Boolean.FALSE.equals(schedule.get("enabled"))) continue;
            int start = AutostartHelper.parseMinutesOfDay(schedule.get("startTime") instanceof String ? (String) schedule.get("startTime") : null);
            int end = AutostartHelper.parseMinutesOfDay(schedule.get("endTime") instanceof String ? (String) schedule.get("endTime") : null);
            if (start < 0 || end < 0) continue;
            List<String> days = new ArrayList<>();
            if (schedule.get("days") instanceof Map) {
                for (Map.Entry day : (Iterable<Map.Entry>) ((Map) schedule.get("days")).entrySet()) {
                    if (Boolean.TRUE.equals(day.getValue())) days.add(String.valueOf(day.getKey()).toLowerCase(Locale.US));
                }
            }
            parsed.add(new Rule(start, end, days));
            try {
                JSONObject json = new JSONObject();
                json.put("start", start);
                json.put("end", end);
                json.put("days", new JSONArray(days));
                cache.put(json);
            } catch (Exception ignored) {}
        }
        rules = parsed;
        if (context != null) {
            context.getSharedPreferences("child_settings_cache", Context.MODE_PRIVATE).edit()
                    .putString("content_schedules_json", cache.toString()).apply();
        }
    }
}
