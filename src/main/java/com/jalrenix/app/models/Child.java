/*
 * A child account as stored under users/childs/<uid>. Sign-up writes the profile part (name,
 * e-mail, the parent's e-mail that the parent's home screen queries by, country, phone number and
 * age as typed); the child's device keeps the rest up to date: the installed apps and contacts
 * (stored as lists), the last position, the screen lock, the battery level, isOnline and lastSync
 * (epoch ms, 0 = never synced), and the flags the parent toggles. uid is not part of the record:
 * readers set it from the snapshot key.
 */
package com.jalrenix.app.models;

import java.util.ArrayList;

public class Child extends User {
    private String parentEmail;
    private String country;
    private String phoneNumber;
    private String age;
    private String uid;
    private ArrayList<App> apps;
    private ArrayList<Contact> contacts;
    private Location location;
    private ScreenLock screenLock;
    private Integer batteryLevel;
    private long lastSync;
    /** Stored under the key "isOnline", hence the setter's name. */
    private boolean online;
    private boolean appDeleted;
    /**
     * Both protections start on, as the child's device assumes when the parent never set them
     * (its "AppPrefs" defaults are true), so a new record does not switch them off.
     */
    private boolean blockUninstall = true;
    private boolean blockFactoryReset = true;

    public Child() {
    }

    public Child(String name, String email, String parentEmail, String country, String phoneNumber) {
        super(name, email);
        this.parentEmail = parentEmail;
        this.country = country;
        this.phoneNumber = phoneNumber;
    }

    public String getParentEmail() {
        return parentEmail;
    }

    public void setParentEmail(String parentEmail) {
        this.parentEmail = parentEmail;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public ArrayList<App> getApps() {
        return apps;
    }

    public void setApps(ArrayList<App> apps) {
        this.apps = apps;
    }

    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(ArrayList<Contact> contacts) {
        this.contacts = contacts;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public ScreenLock getScreenLock() {
        return screenLock;
    }

    public void setScreenLock(ScreenLock screenLock) {
        this.screenLock = screenLock;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(Integer batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public long getLastSync() {
        return lastSync;
    }

    public void setLastSync(long lastSync) {
        this.lastSync = lastSync;
    }

    public boolean isOnline() {
        return online;
    }

    public void setIsOnline(boolean online) {
        this.online = online;
    }

    public boolean isAppDeleted() {
        return appDeleted;
    }

    public void setAppDeleted(boolean appDeleted) {
        this.appDeleted = appDeleted;
    }

    public boolean isBlockUninstall() {
        return blockUninstall;
    }

    public void setBlockUninstall(boolean blockUninstall) {
        this.blockUninstall = blockUninstall;
    }

    public boolean isBlockFactoryReset() {
        return blockFactoryReset;
    }

    public void setBlockFactoryReset(boolean blockFactoryReset) {
        this.blockFactoryReset = blockFactoryReset;
    }
}
