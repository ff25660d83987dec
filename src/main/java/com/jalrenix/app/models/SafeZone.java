/*
 * A safe zone the parent drew on the map (users/childs/<uid>/safeZones/<id>): a circle of radius
 * metres around a point, with a name. The record carries its own push key as id; readers also set
 * the id from the snapshot key.
 */
package com.jalrenix.app.models;

public class SafeZone {
    private String id;
    private String name;
    private double latitude;
    private double longitude;
    /** Radius in metres. */
    private double radius;

    public SafeZone() {
    }

    public SafeZone(String id, String name, double latitude, double longitude, double radius) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
