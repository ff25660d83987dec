/*
 * Wraps Firebase Remote Config for the child app's switches. initialize installs fetch settings
 * and built-in defaults once per process and starts a fetch. The getters read values with a
 * hard-coded fallback and never throw, because any error returns the fallback. getFlag also falls
 * back when a value's source is static, so a key with no default and no activated value, such as
 * child_stable_event_ids, reads as its fallback.
 */
package com.jalrenix.app.utils;

import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.HashMap;

/**
 * Remote Config feature flags for the child app.
 */
public abstract class ChildRemoteConfigFlags {
  /** Guard: remote fetch/activate is set up at most once per process. */
  public static volatile boolean initialized;

  public static boolean isAiMetricsWorkerOnly() {
    return getFlag("child_ai_metrics_worker_only", true);
  }

  /**
   * Reads a boolean flag; returns the fallback when no default or remote value exists or reading fails.
   */
  public static boolean getFlag(String key, boolean fallback) {
    try {
      // Before initialize installs defaults, a key with neither a default nor an activated remote
      // value reports the static source and returns the fallback.
      FirebaseRemoteConfigValue value = FirebaseRemoteConfig.getInstance().getValue(key);
      // A static source means neither a default nor a remote value exists. A stored string that
      // asBoolean rejects throws and also yields the fallback.
      return value.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC
              ? fallback
              : value.asBoolean();
    } catch (Throwable throwable) {
      return fallback;
    }
  }

  public static boolean isForeignVpnGuardEnabled() {
    return getFlag("child_foreign_vpn_guard", true);
  }

  /**
   * Sets fetch settings and local defaults, then starts fetchAndActivate; runs at most once per process.
   */
  public static synchronized void initialize() {
    // The check runs under the class lock, so concurrent callers cannot both set up Remote Config.
    if (initialized) {
      return;
    }
    try {
      FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
      // Remote fetches are limited to at most one per hour.
      FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
              .setMinimumFetchIntervalInSeconds(3600)
              .build();
      remoteConfig.setConfigSettingsAsync(settings);
      // These local defaults supply each feature's value before the first fetch and whenever
      // fetches fail. child_vpn_dns_filter_tunnel is the only boolean that defaults to false.
      HashMap<String, Object> defaults = new HashMap<>();
      defaults.put("child_block_cache_lkg", true);
      defaults.put("child_vpn_failsafe", true);
      defaults.put("child_vpn_block_confirm_minutes", 10L);
      defaults.put("child_firebase_health_guard", true);
      defaults.put("child_enforcement_health_reporting", true);
      defaults.put("child_ota_selfcheck", true);
      defaults.put("child_fg_signal_freshness", true);
      defaults.put("child_enforcement_rest_resync", true);
      defaults.put("child_heartbeat_rest_recovery", true);
      defaults.put("child_policy_rest_pull", true);
      defaults.put("child_boot_uninstall_guard", true);
      defaults.put("child_uninstall_overlay_guard", true);
      defaults.put("child_uninstall_surface_ext", true);
      defaults.put("child_tamper_alert_instant", true);
      defaults.put("child_safe_mode_guard", true);
      defaults.put("child_boot_grace_lock", true);
      defaults.put("child_enforce_on_unlock", true);
      defaults.put("child_instant_uninstall_eject", true);
      defaults.put("child_foreign_vpn_guard", true);
      defaults.put("child_lock_call_screen", true);
      defaults.put("child_video_streaming_blocks_youtube", true);
      defaults.put("child_block_cover_overlay", true);
      defaults.put("child_media_session_guard", true);
      defaults.put("child_a11y_refusal_alert", true);
      defaults.put("child_safe_search_enforce", true);
      defaults.put("child_zone_events", true);
      defaults.put("child_ai_alert_gate", true);
      defaults.put("child_vpn_dns_filter_tunnel", false);
      defaults.put("child_vpn_financial_bypass", true);
      defaults.put("child_vpn_financial_allowlist", "");
      defaults.put("child_a11y_offload_scan", true);
      defaults.put("child_block_event_aggregate", true);
      defaults.put("child_app_identity_write", true);
      remoteConfig.setDefaultsAsync(defaults);
      // initialized is set before the fetch starts, so a failed fetch does not cause setup to
      // repeat. If an earlier step throws, the flag stays false and a later call retries.
      initialized = true;
      remoteConfig
              .fetchAndActivate()
              .addOnCompleteListener(new RemoteConfigFetchListener());
    } catch (Throwable throwable) {
      Log.w("ChildRemoteConfigFlags", "Remote Config init failed; safe defaults retained: " + throwable.getMessage());
    }
  }

  public static boolean isStableEventIdsEnabled() {
    return getFlag("child_stable_event_ids", true);
  }

  /**
   * Minutes to confirm a VPN block; 10 unless Remote Config holds a positive value.
   */
  public static long getVpnBlockConfirmMinutes() {
    // Zero, negative, unreadable or static-source values keep the 10-minute default. Example: a
    // remote 0 returns 10, while a remote 15 returns 15.
    long minutes = 10L;
    try {
      FirebaseRemoteConfigValue value = FirebaseRemoteConfig.getInstance()
              .getValue("child_vpn_block_confirm_minutes");
      if (value.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
        return 10L;
      }
      long configured = value.asLong();
      if (configured > 0L) {
        minutes = configured;
      }
    } catch (Throwable ignored) {
    }
    return minutes;
  }

  public static boolean isVpnDnsFilterTunnelEnabled() {
    // The fallback false matches the default installed by initialize.
    return getFlag("child_vpn_dns_filter_tunnel", false);
  }

  /** Whether a paused device is held on the protection screen while the VPN consent is missing. */
  public static boolean pauseHoldEnabled() {
    return getFlag("child_pause_hold", true);
  }
}
