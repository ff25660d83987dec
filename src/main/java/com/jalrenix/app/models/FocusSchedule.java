/*
 * Plain holder for a recurring schedule: an id, start and end times kept as strings, an enabled
 * flag, and a map from day keys to on/off flags.
 */
package com.jalrenix.app.models;

import java.util.HashMap;
import java.util.Map;

public class FocusSchedule {
    private String id;
    private String startTime;
    private String endTime;
    private boolean enabled;
    private Map<String, Boolean> days;

    /**
     * Starts with an empty map so getDays is not null for an instance made this way.
     */
    public FocusSchedule() {
        this.days = new HashMap<>();
    }

    /**
     * Returns the stored map itself, so caller edits change this schedule; setDays and the full
     * constructor likewise keep the caller's map, which may be null.
     */
    public Map<String, Boolean> getDays() {
        return days;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getId() {
        return id;
    }

    public String getStartTime() {
        return startTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDays(Map<String, Boolean> days) {
        this.days = days;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public FocusSchedule(String id, String startTime, String endTime, boolean enabled, Map<String, Boolean> days) {
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.enabled = enabled;
        this.days = days;
    }

}
