/*
 * Describes one app installation tied to a child device id, carrying a request id, package and
 * display name, a status string, the install time as a long, a category, a Base64 icon and a
 * nullable VPN flag. The layered constructors build on each other so callers can supply only the
 * fields they have, and the Parcelable methods let an instance cross Android component boundaries.
 * writeToParcel and the Parcel constructor must stay in step field by field.
 */
package com.jalrenix.app.models;

import android.os.Parcel;
import android.os.Parcelable;

public class AppInstallRequest implements Parcelable {
    private String requestId;
    private String packageName;
    private String appName;
    private String status;
    private long installedAt;
    private String childDeviceId;
    private String category;
    private String iconBase64;
    /**
     * Boxed Boolean, so it can be null, meaning no value; no constructor sets it, only setVpnApp
     * does.
     */
    private Boolean vpnApp;

    public AppInstallRequest() {
    }

    /**
     * Base constructor; category, iconBase64 and vpnApp stay null when only these six values are
     * given.
     */
    public AppInstallRequest(String requestId, String packageName, String appName, String status, long installedAt, String childDeviceId) {
        this.requestId = requestId;
        this.packageName = packageName;
        this.appName = appName;
        this.status = status;
        this.installedAt = installedAt;
        this.childDeviceId = childDeviceId;
    }

    /**
     * Chains to the six-argument constructor, then adds category; the eight-argument form chains
     * here in turn, so the shared fields are assigned in one place.
     */
    public AppInstallRequest(String requestId, String packageName, String appName, String status, long installedAt, String childDeviceId, String category) {
        this(requestId, packageName, appName, status, installedAt, childDeviceId);
        this.category = category;
    }

    public AppInstallRequest(String requestId, String packageName, String appName, String status, long installedAt, String childDeviceId, String category, String iconBase64) {
        this(requestId, packageName, appName, status, installedAt, childDeviceId, category);
        this.iconBase64 = iconBase64;
    }

    public String getAppName() {
        return appName;
    }

    public String getCategory() {
        return category;
    }

    public String getChildDeviceId() {
        return childDeviceId;
    }

    public String getIconBase64() {
        return iconBase64;
    }

    public long getInstalledAt() {
        return installedAt;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getStatus() {
        return status;
    }

    public Boolean getVpnApp() {
        return vpnApp;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setChildDeviceId(String childDeviceId) {
        this.childDeviceId = childDeviceId;
    }

    public void setIconBase64(String iconBase64) {
        this.iconBase64 = iconBase64;
    }

    public void setInstalledAt(long installedAt) {
        this.installedAt = installedAt;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setVpnApp(Boolean vpnApp) {
        this.vpnApp = vpnApp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeString(packageName);
        dest.writeString(appName);
        dest.writeString(status);
        // installedAt is a long and must be read back with readLong at this same position; a
        // mismatched width shifts every field after it.
        dest.writeLong(installedAt);
        dest.writeString(childDeviceId);
        dest.writeString(category);
        dest.writeString(iconBase64);
        dest.writeValue(vpnApp);
    }


    /**
     * Reads the nine values in the order writeToParcel wrote them; a field added to one side must
     * be added at the same spot on the other.
     */
    public AppInstallRequest(Parcel in) {
        requestId = in.readString();
        packageName = in.readString();
        appName = in.readString();
        status = in.readString();
        installedAt = in.readLong();
        childDeviceId = in.readString();
        category = in.readString();
        iconBase64 = in.readString();
        vpnApp = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public static final Creator<AppInstallRequest> CREATOR = new Creator<AppInstallRequest>() {
        @Override
        public AppInstallRequest createFromParcel(Parcel in) {
            return new AppInstallRequest(in);
        }

        @Override
        public AppInstallRequest[] newArray(int size) {
            return new AppInstallRequest[size];
        }
    };
}
