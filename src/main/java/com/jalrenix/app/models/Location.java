/*
 * The child's last known position (users/childs/<uid>/location) and the geofence the parent set
 * around it: geoFence tells whether the fence is on, with its centre and its size in metres
 * (fenceDiameter, drawn as the circle's radius by the map screen).
 */
package com.jalrenix.app.models;

public class Location {
    private double latitude;
    private double longitude;
    private boolean geoFence;
    private double fenceCenterLatitude;
    private double fenceCenterLongitude;
    private double fenceDiameter;

    public Location() {
    }

    public Location(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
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

    public boolean isGeoFence() {
        return geoFence;
    }

    public void setGeoFence(boolean geoFence) {
        this.geoFence = geoFence;
    }

    public double getFenceCenterLatitude() {
        return fenceCenterLatitude;
    }

    public void setFenceCenterLatitude(double fenceCenterLatitude) {
        this.fenceCenterLatitude = fenceCenterLatitude;
    }

    public double getFenceCenterLongitude() {
        return fenceCenterLongitude;
    }

    public void setFenceCenterLongitude(double fenceCenterLongitude) {
        this.fenceCenterLongitude = fenceCenterLongitude;
    }

    public double getFenceDiameter() {
        return fenceDiameter;
    }

    public void setFenceDiameter(double fenceDiameter) {
        this.fenceDiameter = fenceDiameter;
    }
}
