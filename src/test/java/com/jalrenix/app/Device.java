package com.jalrenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The parts of a phone that a bare Robolectric device lacks, put on the device as a phone has them
 * (for the start command and the tests; the app is not changed).
 */
public final class Device {

    private Device() {
    }

    /**
     * Installs Google Play services and the Play Store, as a phone ships them: system apps signed
     * with Google's release certificate. play-services-basement checks both packages against its
     * own list of Google certificates; the certificate is taken from that list.
     */
    public static void installPlayServices() {
        Context context = ApplicationProvider.getApplicationContext();
        Signature[] google = {new Signature(googleReleaseCertificate())};
        SigningInfo signing = ReflectionHelpers.callConstructor(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(google);
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = Integer.MAX_VALUE;
            info.signatures = google;
            info.signingInfo = signing;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_INSTALLED;
            shadowOf(context.getPackageManager()).installPackage(info);
        }
    }

    /** Adds a Google account with this address to the device's AccountManager. */
    public static void addGoogleAccount(String email) {
        Context context = ApplicationProvider.getApplicationContext();
        shadowOf(AccountManager.get(context)).addAccount(new Account(email, "com.google"));
    }

    private static byte[] googleReleaseCertificate() {
        try {
            // com.google.android.gms.common.zzn.zzb: the release certificates play-services-basement
            // 18.7.1 accepts for Google-signed packages.
            Field field = Class.forName("com.google.android.gms.common.zzn").getDeclaredField("zzb");
            field.setAccessible(true);
            return (byte[]) ((List<?>) field.get(null)).get(0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("play-services-basement changed shape", e);
        }
    }
}
