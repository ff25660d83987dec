/*
 * Describes a screen lock either as a duration in hours and minutes, with derived totals in
 * minutes and seconds, or as a window between two millisecond timestamps; each constructor fills
 * one form and zeroes the other.
 */
package com.jalrenix.app.models;

public class ScreenLock implements java.io.Serializable {

    private boolean locked;
    private int hours, minutes, timeInSeconds, timeInMinutes;
    /**
     * startTime and endTime are separate from the millisecond fields; neither constructor sets
     * them, so they stay 0 until their setters are called.
     */
    private long startTimeMillis, endTimeMillis, startTime, endTime;

    public ScreenLock() {
    }

    public long getEndTime() {
        return endTime;
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public int getTimeInMinutes() {
        return timeInMinutes;
    }

    public int getTimeInSeconds() {
        return timeInSeconds;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setEndTimeMillis(long endTimeMillis) {
        this.endTimeMillis = endTimeMillis;
    }

    /**
     * Setters store values as given and do not recompute timeInMinutes or timeInSeconds, so those
     * must be changed together.
     */
    public void setHours(int hours) {
        this.hours = hours;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStartTimeMillis(long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
    }

    public void setTimeInMinutes(int timeInMinutes) {
        this.timeInMinutes = timeInMinutes;
    }

    public void setTimeInSeconds(int timeInSeconds) {
        this.timeInSeconds = timeInSeconds;
    }

    public ScreenLock(int hours, int minutes, boolean locked) {
        this.hours = hours;
        this.minutes = minutes;
        this.locked = locked;

        // For example, 1 hour 30 minutes gives 90 minutes and 5400 seconds.
        this.timeInMinutes = hours * 60 + minutes;
        this.timeInSeconds = timeInMinutes * 60;

        this.startTimeMillis = 0;
        this.endTimeMillis = 0;

    }

    /**
     * Window form: every duration field is set to 0 and only the two millisecond bounds carry the
     * lock period.
     */
    public ScreenLock(long startTimeMillis, long endTimeMillis, boolean locked) {
        this.hours = 0;
        this.minutes = 0;
        this.locked = locked;

        this.timeInMinutes = 0;
        this.timeInSeconds = 0;

        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;

    }

}
