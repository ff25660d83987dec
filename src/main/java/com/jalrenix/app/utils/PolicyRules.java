/*
 * The rules the boot guards judge a foreground app with (ParentalControlUtils.loadSettings builds
 * them from the cached policy): which packages are never blocked, which are call apps, which are
 * the "default services" a bedtime policy may keep usable, and whether the policy allows calls and
 * those services. ParentalControlUtils.isAllowed (package level) and isExempt (screen level) read
 * them.
 */
package com.jalrenix.app.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class PolicyRules {
    /** Phone, telecom, emergency and system parts that no policy blocks. */
    public static final Set<String> EXEMPT_PACKAGES = new HashSet<>(Arrays.asList(
            "android", "com.android.systemui", "com.android.phone", "com.android.server.telecom",
            "com.android.emergency", "com.android.incallui", "com.samsung.android.incallui"));
    /** Dialer apps known on common devices; the device's default dialer is added per device. */
    public static final Set<String> KNOWN_CALL_PACKAGES = new HashSet<>(Arrays.asList(
            "com.android.dialer", "com.google.android.dialer", "com.samsung.android.dialer",
            "com.android.incallui", "com.samsung.android.incallui", "com.android.server.telecom"));
    /** Messages, contacts and clock apps; the device's default SMS app is added per device. */
    public static final Set<String> KNOWN_DEFAULT_SERVICES = new HashSet<>(Arrays.asList(
            "com.android.contacts", "com.google.android.contacts", "com.samsung.android.app.contacts",
            "com.android.mms", "com.google.android.apps.messaging", "com.samsung.android.messaging",
            "com.android.deskclock", "com.google.android.deskclock", "com.sec.android.app.clockpackage"));

    public String ownPackage = "";
    /** Device-specific call apps (the default dialer). */
    public final Set<String> callPackages = new HashSet<>();
    /** Device-specific default services (the default SMS app). */
    public final Set<String> defaultServicePackages = new HashSet<>();
    public boolean includeDefaultServices;
    public boolean callsAllowed;

    public boolean isCallPackage(String pkg) {
        return pkg != null && (callPackages.contains(pkg) || KNOWN_CALL_PACKAGES.contains(pkg));
    }

    public boolean isDefaultServicePackage(String pkg) {
        return pkg != null && (defaultServicePackages.contains(pkg) || KNOWN_DEFAULT_SERVICES.contains(pkg));
    }

    /** Emergency dialer and emergency-information screens, by activity class name. */
    public static boolean isEmergencyScreen(String cls) {
        return cls != null && cls.contains("Emergency");
    }

    /** In-call screens, by activity class name. */
    public static boolean isInCallScreen(String cls) {
        return cls != null && cls.contains("InCall");
    }
}
