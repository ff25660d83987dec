/*
 * One recorded position of the child's device (users/childs/<uid>/locationHistory/<key>): where it
 * was and when (epoch milliseconds).
 */
package com.jalrenix.app.models;

public class LocationHistory {
    private double latitude;
    private double longitude;
    private long timestamp;

    public LocationHistory() {
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
