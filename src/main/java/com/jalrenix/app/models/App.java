/*
 * Holds one app's name, package, icon (as a URL or Base64 text), blocked flag, daily limit in
 * minutes and an optional ScreenLock, and lets it travel between Android components as a
 * Parcelable. Setters and constructors fill the fields; writeToParcel flattens them and the Parcel
 * constructor, reached through CREATOR, rebuilds them in the same order.
 */
package com.jalrenix.app.models;

import android.os.Parcel;
import android.os.Parcelable;

public class App implements Parcelable {

    private String appName, packageName, iconUrl, iconBase64;
    private boolean blocked;
    /**
     * Zero unless set; the three-argument and icon-URL constructors leave it at 0.
     */
    private int dailyLimitMinutes;
    private ScreenLock screenLock;

    public App() {
    }

    public String getAppName() {
        return appName;
    }

    public int getDailyLimitMinutes() {
        return dailyLimitMinutes;
    }

    public String getIconBase64() {
        return iconBase64;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public ScreenLock getScreenLock() {
        return screenLock;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setDailyLimitMinutes(int dailyLimitMinutes) {
        this.dailyLimitMinutes = dailyLimitMinutes;
    }

    public void setIconBase64(String iconBase64) {
        this.iconBase64 = iconBase64;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setScreenLock(ScreenLock screenLock) {
        this.screenLock = screenLock;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the wire format: the Parcel constructor must read the same fields in
        // exactly this order with matching types, or every later field is misread.
        dest.writeString(appName);
        dest.writeString(packageName);
        dest.writeString(iconUrl);
        dest.writeString(iconBase64);
        // The flag is stored as one byte, 1 for true and 0 for false; the reader treats any
        // non-zero byte as true.
        dest.writeByte((byte) (blocked ? 1 : 0));
        dest.writeInt(dailyLimitMinutes);
        dest.writeValue(screenLock);
    }


    public App(String appName, String packageName, boolean blocked) {
        this.appName = appName;
        this.packageName = packageName;
        this.blocked = blocked;
    }



    public App(String appName, String packageName, boolean blocked, int dailyLimitMinutes) {
        this.appName = appName;
        this.packageName = packageName;
        this.blocked = blocked;
        this.dailyLimitMinutes = dailyLimitMinutes;
    }

    public App(String appName, String packageName, String iconUrl, boolean blocked) {
        this.appName = appName;
        this.packageName = packageName;
        this.iconUrl = iconUrl;
        this.blocked = blocked;
    }

    /**
     * Rebuilds an App from a parcel produced by writeToParcel, reading each value in the order it
     * was written.
     */
    public App(Parcel in) {
        appName = in.readString();
        packageName = in.readString();
        iconUrl = in.readString();
        iconBase64 = in.readString();
        blocked = in.readByte() != 0;
        dailyLimitMinutes = in.readInt();
        screenLock = (ScreenLock) in.readValue(ScreenLock.class.getClassLoader());
    }

    /**
     * Android uses this to recreate App objects, singly or as arrays, when unpacking a Parcel.
     */
    public static final Creator<App> CREATOR = new Creator<App>() {
        @Override
        public App createFromParcel(Parcel in) {
            return new App(in);
        }

        @Override
        public App[] newArray(int size) {
            return new App[size];
        }
    };
}
