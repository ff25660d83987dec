/*
 * Static one-call wrappers over platform APIs, each passing fixed arguments: flag objects for
 * PackageManager queries, a window's root node, a PendingIntent read from a Bundle, registration
 * of a back callback, and the package source on install-session params.
 */
package androidx.activity;

import android.app.PendingIntent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.app.c0_2;

public abstract class Api33Helpers {
    public static PackageManager.PackageInfoFlags noPackageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(0L);
    }

    public static AccessibilityNodeInfo windowRoot(AccessibilityWindowInfo accessibilityWindowInfo) {
        return accessibilityWindowInfo.getRoot(0);
    }

    public static PackageManager.ApplicationInfoFlags metaDataApplicationInfoFlags() {
        return PackageManager.ApplicationInfoFlags.of(128L);
    }

    public static Object dialogPendingIntent(Bundle bundle) {
        // The type-checked getParcelable overload gives null when "dialog.intent" is missing or
        // does not hold a PendingIntent.
        return bundle.getParcelable("dialog.intent", PendingIntent.class);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, c0_2 callback) {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(1000000, callback);
    }

    public static void setStorePackageSource(PackageInstaller.SessionParams sessionParams) {
        sessionParams.setPackageSource(2);
    }
}
