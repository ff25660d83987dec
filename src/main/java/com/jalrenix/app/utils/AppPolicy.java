/*
 * The over-the-air update configuration read by AppUpdateManager and checked by
 * AppHealthUtils.otaConfigProblem / isEligibleForStage: rollout stage ("all" or "test"), the
 * device hashes a "test" stage is limited to, the switch, and the APK's version, URL, SHA-256 and
 * size.
 */
package com.jalrenix.app.utils;

import java.util.Collection;
import java.util.HashSet;

public final class AppPolicy {
    /** Rollout stage: "all" or "test". */
    public String stage;
    /** AppHealthUtils.shortOtaHash values of the devices in a "test" rollout. */
    public Collection<String> testDevices = new HashSet<>();
    public boolean enabled;
    public long versionCode;
    public String downloadUrl;
    /** Hex SHA-256 of the APK. */
    public String sha256;
    public long sizeBytes;
}
