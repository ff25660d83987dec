/*
 * Over-the-air self-update of the child app. checkForUpdate (at most every 6 h) fetches the
 * user's ID token; its success listener (TaskSuccessListener kind 1) runs runUpdateCheck on
 * backgroundExecutor with the token and the installed version. runUpdateCheck reads the update
 * configuration (REST otaConfig.json, checked by AppHealthUtils.otaConfigProblem and the rollout
 * stage), downloads a newer APK into files/ota, checks its size and SHA-256 and records it as
 * verified (verified_code / verified_file in com.jalrenix.app.update_prefs), then opens the
 * update-required screen. promptInstall hands the verified APK to the system installer through a
 * FileProvider (authority <package>.otafiles). cleanupStaleFiles drops partial and outdated APKs
 * and, once the verified version is the installed one, starts the post-update self-check.
 * reportCurrentStatus writes users/childs/<uid>/otaStatus. Only one download runs at a time
 * (downloading).
 */
package com.jalrenix.app.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.activities.FailureLoggingListener;
import com.jalrenix.app.activities.UpdateRequiredActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import app.dialogs.TaskSuccessListener;

public final class AppUpdateManager {
    private static final String TAG = "AppUpdateManager";
    public static final String PREFS = "com.jalrenix.app.update_prefs";
    private static final long CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L;

    /** One worker for checks, downloads and file clean-up. */
    public static final Executor backgroundExecutor =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "ota-worker"));
    /** True while runUpdateCheck is downloading or verifying. */
    public static volatile boolean downloading;

    public final Context context;

    public AppUpdateManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public long installedVersionCode() {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) {
            return 0L;
        }
    }

    private File otaDir() {
        File dir = new File(context.getFilesDir(), "ota");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** A downloaded, checked APK newer than the installed app is waiting. */
    public boolean hasVerifiedUpdate() {
        SharedPreferences p = getPrefs();
        int code = p.getInt("verified_code", -1);
        String file = p.getString("verified_file", null);
        return code > 0 && code > installedVersionCode() && file != null && new File(otaDir(), file).isFile();
    }

    /** A verified update can be offered, and this app may ask the system to install packages. */
    public boolean canPromptTap() {
        if (!hasVerifiedUpdate()) return false;
        try {
            return Build.VERSION.SDK_INT < 26 || context.getPackageManager().canRequestPackageInstalls();
        } catch (Throwable t) {
            return false;
        }
    }

    /** In a call, screen off or keyguard up: not a moment for the update screen. */
    public boolean isDeviceBusy() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) return true;
        } catch (Throwable ignored) {}
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isInteractive()) return true;
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null && km.isKeyguardLocked()) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /** Counts one "Later" for the verified version (capped at 3; a new version starts again at 1). */
    public void incrementSkip() {
        SharedPreferences p = getPrefs();
        int code = p.getInt("verified_code", -1);
        int count = p.getInt("skip_version", -1) == code ? Math.min(3, p.getInt("skip_count", 0) + 1) : 1;
        p.edit().putInt("skip_version", code).putInt("skip_count", count)
                .putLong("skip_at", System.currentTimeMillis()).apply();
    }

    public void setLastDismissTime(int versionCode) {
        getPrefs().edit().putInt("last_dismiss_version", versionCode)
                .putLong("last_dismiss_at", System.currentTimeMillis()).apply();
    }

    /** Starts an update check unless one ran within 6 h; the work itself runs on backgroundExecutor. */
    public void checkForUpdate() {
        long now = System.currentTimeMillis();
        long last = getPrefs().getLong("last_check_at", 0L);
        if (last > 0L && now >= last && now - last < CHECK_INTERVAL_MS) return;
        FirebaseUser user;
        try {
            user = FirebaseAuth.getInstance().getCurrentUser();
        } catch (Throwable t) {
            user = null;
        }
        if (user == null) return;
        getPrefs().edit().putLong("last_check_at", now).apply();
        user.getIdToken(false)
                .addOnSuccessListener(new TaskSuccessListener(1, this, String.valueOf(installedVersionCode())))
                .addOnFailureListener(new FailureLoggingListener(13));
    }

    /**
     * The check proper, on backgroundExecutor: reads the configuration with the ID token, and when
     * this device is in the rollout and the offered version is newer than installedVersion,
     * downloads and verifies it, then opens the update screen.
     */
    public void runUpdateCheck(String idToken, String installedVersion) {
        if (downloading) return;
        downloading = true;
        try {
            AppPolicy policy = fetchPolicy(idToken);
            String problem = AppHealthUtils.otaConfigProblem(policy);
            if (problem != null) {
                if (!"disabled".equals(problem)) recordError("config_" + problem);
                return;
            }
            String deviceHash = AppHealthUtils.shortOtaHash(ParentalControlUtils.resolveCurrentUid(context));
            if (!AppHealthUtils.isEligibleForStage(policy, deviceHash)) return;
            long installed;
            try {
                installed = Long.parseLong(installedVersion);
            } catch (Exception e) {
                installed = installedVersionCode();
            }
            if (policy.versionCode <= installed) return;
            if (hasVerifiedUpdate() && getPrefs().getInt("verified_code", -1) == policy.versionCode) {
                installUpdate(true);
                return;
            }
            String name = "update-" + policy.versionCode + ".apk";
            if (!download(policy, name)) return;
            getPrefs().edit().putInt("verified_code", (int) policy.versionCode)
                    .putString("verified_file", name)
                    .putLong("verified_at", System.currentTimeMillis())
                    .remove("last_error").apply();
            cleanupStaleFiles();
            reportCurrentStatus();
            installUpdate(true);
        } catch (Throwable t) {
            recordError("check_" + t.getClass().getSimpleName());
        } finally {
            downloading = false;
        }
    }

    private AppPolicy fetchPolicy(String idToken) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BackendUrls.database() + "/otaConfig.json?auth=" + idToken)
                .openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != 200) return null;
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
            }
            String body = response.toString().trim();
            if (body.isEmpty() || "null".equals(body)) return null;
            JSONObject json = new JSONObject(body);
            AppPolicy policy = new AppPolicy();
            policy.stage = json.optString("stage", "");
            JSONArray testers = json.optJSONArray("testDevices");
            if (testers != null) {
                for (int i = 0; i < testers.length(); i++) policy.testDevices.add(testers.optString(i));
            }
            policy.enabled = json.optBoolean("enabled", false);
            policy.versionCode = json.optLong("versionCode", 0L);
            policy.downloadUrl = json.optString("url", null);
            policy.sha256 = json.optString("sha256", null);
            policy.sizeBytes = json.optLong("sizeBytes", 0L);
            return policy;
        } finally {
            connection.disconnect();
        }
    }

    /** Downloads to a .part file, checks size and SHA-256, and renames it; false on any mismatch. */
    private boolean download(AppPolicy policy, String name) {
        File part = new File(otaDir(), name + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(policy.downloadUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != 200) {
                recordError("download_http_" + connection.getResponseCode());
                return false;
            }
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            long total = 0L;
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    sha.update(buf, 0, n);
                    total += n;
                    if (total > policy.sizeBytes) break;
                }
            }
            if (total != policy.sizeBytes || !AppHealthUtils.toHex(sha.digest()).equalsIgnoreCase(policy.sha256)) {
                part.delete();
                recordError(total != policy.sizeBytes ? "size_mismatch" : "sha_mismatch");
                return false;
            }
            File apk = new File(otaDir(), name);
            if (!part.renameTo(apk)) {
                part.delete();
                recordError("rename_failed");
                return false;
            }
            return true;
        } catch (Exception e) {
            part.delete();
            recordError("download_" + e.getClass().getSimpleName());
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void recordError(String error) {
        Log.w(TAG, "OTA: " + error);
        getPrefs().edit().putString("last_error", error).apply();
    }

    /**
     * true: opens the update-required screen (unless the device is busy); false: hands the verified
     * APK straight to the system installer. Does nothing without a verified update.
     */
    public void installUpdate(boolean showPromptScreen) {
        if (!hasVerifiedUpdate()) return;
        if (!showPromptScreen) {
            new Handler(Looper.getMainLooper()).post(this::promptInstall);
            return;
        }
        if (isDeviceBusy() || UpdateRequiredActivity.visible) return;
        try {
            Intent screen = new Intent(context, UpdateRequiredActivity.class);
            screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(screen);
        } catch (Throwable t) {
            Log.w(TAG, "update screen not opened: " + t.getMessage());
        }
    }

    /** Opens the system installer for the verified APK. */
    public void promptInstall() {
        if (!hasVerifiedUpdate()) return;
        try {
            File apk = new File(otaDir(), getPrefs().getString("verified_file", ""));
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".otafiles", apk);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(install);
        } catch (Throwable t) {
            recordError("install_" + t.getClass().getSimpleName());
        }
    }

    /**
     * Removes partial downloads and APKs other than the verified one. When the verified version is
     * now installed, forgets it and, with the child_ota_selfcheck flag on, checks 60 s later that
     * the main and VPN services came back (OtaSelfCheckTask).
     */
    public void cleanupStaleFiles() {
        SharedPreferences p = getPrefs();
        int code = p.getInt("verified_code", -1);
        String keep = p.getString("verified_file", null);
        if (code > 0 && code <= installedVersionCode()) {
            p.edit().remove("verified_code").remove("verified_file").remove("verified_at").apply();
            keep = null;
            SharedPreferences cache = context.getSharedPreferences("com.jalrenix.app.cache", Context.MODE_PRIVATE);
            cache.edit().putBoolean("otaPending", true).apply();
            if (ChildRemoteConfigFlags.getFlag("child_ota_selfcheck", true)) {
                new Handler(Looper.getMainLooper()).postDelayed(new OtaSelfCheckTask(context, cache, code, 0), 60000L);
            }
        }
        File[] files = otaDir().listFiles();
        if (files == null) return;
        for (File f : files) {
            if (keep == null || !f.getName().equals(keep)) f.delete();
        }
    }

    /** Writes the installed and verified versions and the last error under users/childs/<uid>/otaStatus. */
    public void reportCurrentStatus() {
        String uid = ParentalControlUtils.resolveCurrentUid(context);
        if (uid == null) return;
        try {
            SharedPreferences p = getPrefs();
            HashMap<String, Object> status = new HashMap<>();
            status.put("installedVersion", installedVersionCode());
            int verified = p.getInt("verified_code", -1);
            status.put("verifiedVersion", verified > 0 ? (Object) verified : null);
            status.put("lastError", p.getString("last_error", null));
            status.put("updatedAt", System.currentTimeMillis());
            FirebaseDatabase.getInstance().getReference("users").child("childs").child(uid)
                    .child("otaStatus").updateChildren(status);
        } catch (Throwable t) {
            Log.w(TAG, "OTA status not written: " + t.getMessage());
        }
    }
}
