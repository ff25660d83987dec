/*
 * Routes every Firebase value-read result through a single listener whose integer `kind` picks one
 * branch, with `target` and `payload` cast to a different type in each branch. Most branches take
 * the key of a snapshot child and write under `childs/<uid>` or `parents/<uid>` through the
 * database reference held on `target`. Other branches seed the VPN's daily YouTube counter, track
 * the realtime socket on the main service, and turn child state into parent notifications. Branch
 * 2 completes a sign-up or rolls it back, and `onCancelled` logs failures for some kinds. The
 * `kind` values that `onDataChange` and `onCancelled` handle must match the object types the
 * caller passes.
 */
package com.jalrenix.app.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.AppInstallRequest;
import com.jalrenix.app.models.SafeZone;
import com.jalrenix.app.models.ScreenLock;
import com.jalrenix.app.services.ContentFilteringVpnService;
import com.jalrenix.app.services.GeoFencingForegroundService;
import com.jalrenix.app.services.MainForegroundService;
import com.jalrenix.app.services.ParentNotificationService;
import com.jalrenix.app.services.SosMessageAckListener;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.HeartbeatSourceGate;
import com.jalrenix.app.utils.ParentalControlUtils;

import app.ui.adapters.ChildViewHolder;
import androidx.core.app.NotificationCompat;
import app.dialogs.SafeZonesSheet;
import app.dialogs.TaskSuccessListener;
import heartbeat.HeartbeatCallback;
import app.monitor.AppQueryListener;
import app.monitor.AppsFragment;
import app.monitor.LocationFragment;
import app.monitor.PackageBlockListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// One Firebase value listener whose behaviour is selected by `kind`.
public final class SnapshotDispatchListener implements ValueEventListener {
    /**
     * Selects the branch in both callbacks. `onDataChange` sends any value it does not list (0–14)
     * to the wake/heartbeat default branch, while `onCancelled` ignores unlisted values.
     */
    public final int kind;
    /**
     * The owning object, cast per branch. It is an activity, fragment, sheet, service, `Context`,
     * or (for kind 14) the token string itself.
     */
    public final Object target;
    /**
     * Extra data for the branch. Depending on kind it is a `ScreenLock`, token, email, `SafeZone`,
     * `ChildViewHolder`, child uid, date string, `DatabaseReference`, `PackageManager` or
     * `FirebaseUser`.
     */
    public final Object payload;

    /**
     * Stores the three values unchanged, so the caller is responsible for matching `target` and
     * `payload` to the types the chosen `kind` casts to.
     */
    public SnapshotDispatchListener(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void onCancelled(DatabaseError error) {
        // Only kinds 1, 2, 4, 8, 9, 12 and 14 react to a cancelled read, and every one of them
        // except 2 just logs.
        switch (kind) {
            case 1: {
                Log.e("ParentActivityTAG", "FCM token save cancelled: " + error.getMessage());
                break;
            }
            case 2: {
                Log.e("SignUpActivityTAG", "signUpRoutine: DB error: " + error.getMessage());
                // A cancelled parent lookup is handled like a missing parent: the new auth account
                // is deleted, the user is signed out and the cached identity is cleared. The error
                // is then shown on the UI thread with code 0, where the not-found path uses 1.
                SignUpActivity signUp = (SignUpActivity) target;
                signUp.auth.getCurrentUser().delete();
                signUp.auth.signOut();
                ParentalControlUtils.clearCachedIdentity(signUp);
                signUp.runOnUiThread(new SignUpErrorRunnable(this, 0));
                break;
            }
            case 4: {
                Log.w("AppRemovedReceiver", "Install request prune cancelled: " + error.getMessage());
                break;
            }
            case 8: {
                Log.e("LocationFragmentTAG", "Failed to activate geofence: " + error.getMessage());
                break;
            }
            case 9: {
                Log.w("ContentFilteringVpn",
                        "youtubeUsage seed read failed: " + error.getMessage()
                                + " \u2014 counter stays local; the monotonic flush guard prevents a lower value from overwriting the stored total");
                break;
            }
            case 12: {
                Log.w("MainServiceTAG", "sweepOrphanInstallRequests cancelled: " + error.getMessage());
                break;
            }
            case 14: {
                Log.e("SosFCMService", "saveTokenToFirebase cancelled: " + error.getMessage());
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        switch (kind) {
            case 0: {
                // Screen lock update for the matched child
                if (snapshot.exists()) {
                    // The key of the child returned by `LogAndTextHelpers.firstChild` is used as
                    // the child uid, and the whole `ScreenLock` object is written over that
                    // child's `screenLock` node.
                    String childUid = ((DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot)).getKey();
                    ((ParentSignedInActivity) target).usersRef.child("childs").child(childUid)
                            .child("screenLock")
                            .setValue((ScreenLock) payload);
                }
                break;
            }
            case 1: {
                // FCM token save for the matched parent
                if (snapshot.exists()) {
                    // The matched parent's key receives the token passed as payload. Success and
                    // failure are reported through the attached listeners, and nothing happens
                    // when the snapshot is empty.
                    String matchedParentUid = ((DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot)).getKey();
                    ((ParentSignedInActivity) target).usersRef.child("parents").child(matchedParentUid)
                            .child("fcmToken")
                            .setValue((String) payload)
                            .addOnSuccessListener(new SettingsSaveListener(matchedParentUid, 0))
                            .addOnFailureListener(new FailureLoggingListener(0));
                }
                break;
            }
            case 2: {
                // SignUpActivity parent-email lookup.
                if (snapshot.exists()) {
                    // Only the first child's key is kept; the loop breaks after one iteration, so
                    // any further matches are ignored.
                    String parentUid = null;
                    for (DataSnapshot parents : snapshot.getChildren()) {
                        parentUid = parents.getKey();
                        break;
                    }
                    SignUpActivity signUp = (SignUpActivity) target;
                    // The user record and profile image are saved before the parent link is
                    // written, and this happens even if no parent key was read.
                    signUp.saveUserRecord((String) payload, signUp.isParent);
                    signUp.uploadProfileImage(signUp.isParent);
                    // Links the two records in both directions,
                    // `parents/<parentUid>/childs/<userId> = true` and
                    // `childs/<userId>/parentUid`, so the parent and the child can each find the
                    // other.
                    if (parentUid != null) {
                        signUp.databaseRef.child("parents").child(parentUid).child("childs").child(signUp.userId).setValue(true);
                        signUp.databaseRef.child("childs").child(signUp.userId).child("parentUid").setValue(parentUid);
                    }
                    signUp.startActivity(new Intent(signUp, AccountVerificationActivity.class));
                    signUp.finish();
                } else {
                    Log.w("SignUpActivityTAG", "signUpRoutine: parent email not found, rolling back account");
                    // With no matching parent the account just created is undone, the same way as
                    // in the cancel path, and the error runnable is given code 1.
                    SignUpActivity signUp = (SignUpActivity) target;
                    signUp.auth.getCurrentUser().delete();
                    signUp.auth.signOut();
                    ParentalControlUtils.clearCachedIdentity(signUp);
                    signUp.runOnUiThread(new SignUpErrorRunnable(this, 1));
                }
                break;
            }
            case 3: {
                if (snapshot.exists()) {
                    // Get screen time from database
                    Long screenTime = snapshot.getValue(Long.class);
                    // A missing or null value counts as zero seconds rather than leaving the text
                    // unchanged.
                    long totalSeconds = screenTime != null ? screenTime : 0;

                    // Whole hours and the leftover whole minutes, with seconds dropped. For
                    // example 3725 s gives 3725/3600 = 1 h and (3725 % 3600)/60 = 125/60 = 2 m, so
                    // the text reads "1h 2m".
                    long hours = totalSeconds / 3600;
                    long minutes = (totalSeconds % 3600) / 60;

                    ((ChildViewHolder) payload).screenTimeText.setText(hours + "h " + minutes + "m");
                } else {
                    ((ChildViewHolder) payload).screenTimeText.setText("0h 0m");
                }
                break;
            }
            case 4: {
                // Only 'denied' records are pruned here.
                if (snapshot.exists()) {
                    // The list holds only the snapshot itself, so the loop runs once and treats
                    // the snapshot as a single request record with its own `status` child.
                    for (DataSnapshot req : Collections.singletonList(snapshot)) {
                        String status = null;
                        // A status that cannot be read as a string stays null. The normalized
                        // result is then compared with "denied", so such a record is kept.
                        try { status = req.child("status").getValue(String.class); } catch (Exception ignored) {}
                        final boolean isDenied = "denied".equals(AppHealthUtils.normalizeApprovalStatus(status));
                        if (!isDenied) continue;
                        try {
                            // Removal errors are swallowed, which means a failed prune leaves the
                            // record in place without any log.
                            req.getRef().removeValue();
                        } catch (Exception ignored) {}
                    }
                }
                break;
            }
            case 5: {
                if (snapshot.exists()) {
                    // If either the child uid or the zone id is null, the branch stops before
                    // writing anything.
                    String childUid = ((DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot)).getKey();
                    if (childUid == null) {
                        break;
                    }
                    SafeZone zone = (SafeZone) payload;
                    String zoneId = zone.getId();
                    if (zoneId == null) {
                        break;
                    }
                    SafeZonesSheet sheet = (SafeZonesSheet) target;
                    // Both the zone definition and its per-zone status entry are removed, but only
                    // the status removal reports success to `TaskSuccessListener`. That listener
                    // receives this dispatcher and the zone.
                    sheet.usersReference.child("childs").child(childUid).child("safeZones").child(zoneId).removeValue();
                    sheet.usersReference.child("childs").child(childUid).child("safeZoneStatus").child(zoneId).removeValue()
                            .addOnSuccessListener(new TaskSuccessListener(0, this, zone));
                }
                break;
            }
            case 6: {
                if (snapshot.exists()) {
                    DataSnapshot packageSnapshot = (DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot);
                    Map<String, Object> data = new HashMap<>();
                    // `updateChildren` merges just the `blocked` flag into the app's node under
                    // the child uid given as payload, so the other fields of that app record stay
                    // as they are.
                    data.put("blocked", ((PackageBlockListener) target).isBlocked);
                    ((AppsFragment) ((PackageBlockListener) target).fragment).database.child("childs")
                            .child((String) payload)
                            .child("apps")
                            .child(packageSnapshot.getKey())
                            .updateChildren(data);
                }
                break;
            }
            case 7: {
                if (snapshot.exists()) {
                    DataSnapshot packageSnapshot = (DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot);
                    Map<String, Object> data = new HashMap<>();
                    // Same merge pattern as kind 6, but writes `dailyLimitMinutes` from the
                    // `AppQueryListener`'s value.
                    data.put("dailyLimitMinutes", ((AppQueryListener) target).value);
                    ((AppQueryListener) target).fragment.database.child("childs")
                            .child((String) payload)
                            .child("apps")
                            .child(packageSnapshot.getKey())
                            .updateChildren(data);
                }
                break;
            }
            case 8: {
                if (snapshot.exists()) {
                    // Get the child UID
                    String childUid = ((DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot)).getKey();

                    if (childUid != null) {
                        // Update the geofence location in Firebase
                        DatabaseReference locationRef = ((LocationFragment) target).usersRef.child("childs")
                                .child(childUid)
                                .child("location");

                        // Update geofence status
                        locationRef.child("geoFence").setValue(true);
                        // The fence centre and size come from the `SafeZone`, and the zone's
                        // radius is stored under the `fenceDiameter` key. `outOfFence` is reset to
                        // false right afterwards.
                        locationRef.child("fenceCenterLatitude").setValue(((SafeZone) payload).getLatitude());
                        locationRef.child("fenceCenterLongitude").setValue(((SafeZone) payload).getLongitude());
                        locationRef.child("fenceDiameter").setValue(((SafeZone) payload).getRadius());

                        // Clear the out-of-fence flag
                        locationRef.child("outOfFence").setValue(false);

                        SafeZone zone = (SafeZone) payload;
                        String zName = zone.getName();
                        double zLat = zone.getLatitude();
                        double zLng  = zone.getLongitude();
                        double zRad  = zone.getRadius();

                        // Show success message
                        if (((LocationFragment) target).context != null) {
                            // The toast and the watcher start are skipped when the fragment has no
                            // context, but the database writes above have already been sent by
                            // then.
                            Toast.makeText(((LocationFragment) target).context,
                                    "✅ Safe Zone '" + zName + "' activated! " +
                                            "You will get alerts if " + ((LocationFragment) target).childName + " leaves this area.",
                                    Toast.LENGTH_LONG).show();
                            // The alerts come from the parent's fence watcher (outOfFence).
                            Intent watch = new Intent(((LocationFragment) target).context, GeoFencingForegroundService.class)
                                    .putExtra("com.jalrenix.app.utils.CHILD_EMAIL_EXTRA", ((LocationFragment) target).childEmail)
                                    .putExtra("com.jalrenix.app.utils.CHILD_NAME_EXTRA", ((LocationFragment) target).childName);
                            // Starts `GeoFencingForegroundService` with the child's email and name
                            // as extras. `ContextCompat` uses `startForegroundService` on API 26+
                            // and plain `startService` below it.
                            androidx.core.content.ContextCompat.startForegroundService(((LocationFragment) target).context, watch);
                        }
                    }
                }
                break;
            }
            case 9: {
                ContentFilteringVpnService vpn = (ContentFilteringVpnService) target;
                // Marked known even when the stored value is missing, zero or unreadable. In those
                // cases the date and the counters are left untouched.
                vpn.remoteUsageKnown = true;

                // Load current usage to avoid losing tracked time after restart
                Integer savedMinutes = null;
                try { savedMinutes = snapshot.getValue(Integer.class); } catch (Exception ignored) {}
                // Only a positive stored total is adopted. Taking the max keeps whichever count is
                // higher; for example local 10 and saved 45 give 45 for both the usage and the
                // last-flushed value.
                if (savedMinutes != null && savedMinutes > 0) {
                    ((ContentFilteringVpnService) target).usageDate = (String) payload;
                    // Math.max so a lower stored value never lowers the local counters.
                    ((ContentFilteringVpnService) target).youtubeUsageMinutes = Math.max(((ContentFilteringVpnService) target).youtubeUsageMinutes, savedMinutes);
                    ((ContentFilteringVpnService) target).lastFlushedUsageMinutes   = Math.max(((ContentFilteringVpnService) target).lastFlushedUsageMinutes, savedMinutes);
                    // A limit of 0 or less means no limit is checked. With saved 45 and limit 40,
                    // 45 >= 40 sets `youtubeLimitExceeded` right away after a restart.
                    if (((ContentFilteringVpnService) target).youtubeDailyLimitMinutes > 0
                            && ((ContentFilteringVpnService) target).youtubeUsageMinutes
                                    >= ((ContentFilteringVpnService) target).youtubeDailyLimitMinutes) {
                        ((ContentFilteringVpnService) target).youtubeLimitExceeded = true;
                        Log.w("ContentFilteringVpn", "YouTube limit re-applied after restart: "
                                + ((ContentFilteringVpnService) target).youtubeUsageMinutes + "/"
                                + ((ContentFilteringVpnService) target).youtubeDailyLimitMinutes + " min already used today");
                    }
                    int usedMinutes = ((ContentFilteringVpnService) target).youtubeUsageMinutes;
                }
                break;
            }
            case 10: {
                if (snapshot.exists()) {
                    // The first child's key becomes the service's `childUid`, and the `outOfFence`
                    // flag of that child is watched with a persistent listener.
                    String uid = ((DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot)).getKey();

                    ((GeoFencingForegroundService) target).childUid = uid;

                    // `GeoFencingForegroundService.database` is treated here as the reference that
                    // holds the `childs` node.
                    DatabaseReference fenceRef = ((GeoFencingForegroundService) target).database
                            .child("childs").child(uid)
                            .child("location").child("outOfFence");

                    // Keep the reference and the listener on the service
                    ((GeoFencingForegroundService) target).fenceRef = fenceRef;
                    ((GeoFencingForegroundService) target).fenceListener = fenceRef.addValueEventListener(new FirebaseValueHandler(this, 9));
                }
                break;
            }
            case 11: {
                // .info/connected listener: tracks the realtime socket state.
                Boolean live = snapshot.getValue(Boolean.class);
                // A null value counts as disconnected.
                boolean connected = live != null && live;
                ((MainForegroundService) target).socketConnected = connected;
                try {
                    if (connected) {
                        // The reconnect message is logged only when an outage was being timed and
                        // the REST fallback had been switched on. The elapsed time is shown in
                        // whole seconds.
                        if (((MainForegroundService) target).socketDownSinceMs > 0L
                                && ((MainForegroundService) target).restFallbackActive) {
                            Log.w("MainServiceTAG",
                                    "D7: realtime socket back after "
                                            + (SystemClock.elapsedRealtime() - ((MainForegroundService) target).socketDownSinceMs) / 1000L
                                            + " s — REST resync back to every 120 s");
                        }
                        ((MainForegroundService) target).socketDownSinceMs = 0L;
                        ((MainForegroundService) target).restFallbackActive = false;
                        // Reconnecting clears the outage timestamp and the fallback flag and
                        // cancels any outage check that is still pending.
                        if (((MainForegroundService) target).handler != null) {
                            ((MainForegroundService) target).handler
                                    .removeCallbacks(((MainForegroundService) target).outageCheckRunnable);
                        }
                    } else if (((MainForegroundService) target).socketDownSinceMs == 0L) {
                        // Outage timer starts on the first disconnect
                        ((MainForegroundService) target).socketDownSinceMs = SystemClock.elapsedRealtime();
                        // Because `socketDownSinceMs` is non-zero after the first disconnect,
                        // repeated false events do not restart the timer. The check therefore runs
                        // 20500 ms after the first drop, unless a reconnect cancels it first.
                        if (((MainForegroundService) target).handler != null) {
                            ((MainForegroundService) target).handler.removeCallbacks(((MainForegroundService) target).outageCheckRunnable);
                            ((MainForegroundService) target).handler.postDelayed(((MainForegroundService) target).outageCheckRunnable,
                                    20500L);
                        }
                    }
                } catch (Throwable t) {
                    // Failures in the timer bookkeeping are logged as non-fatal, so the heartbeat
                    // writes below still run.
                    androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("D7: connection-state hook failed: "),
                            "MainServiceTAG");
                }
                if (connected) {
                    // Socket is up: plant the onDisconnect hooks and write a catch-up heartbeat.
                    ((DatabaseReference) payload).onDisconnect().setValue(false);
                    // Runs on every connect event: it registers a server-side write of false on
                    // the payload reference, then sends the catch-up update.
                    long nowMs = System.currentTimeMillis();
                    Map<String, Object> catchup = new HashMap<>();
                    catchup.put("users/childs/" + ((MainForegroundService) target).childId + "/isOnline", true);
                    catchup.put("users/childs/" + ((MainForegroundService) target).childId + "/lastSync", nowMs);
                    // A null value in a multi-path `updateChildren` deletes
                    // `liveness/<childId>/d`, while the same call sets `isOnline` and `lastSync`
                    // atomically.
                    catchup.put("liveness/" + ((MainForegroundService) target).childId + "/d", null);
                    try {
                        // The onDisconnect hook is registered before the catch-up write, so the
                        // server stamps `liveness/<childId>/d` with its own time whenever this
                        // connection drops.
                        FirebaseDatabase.getInstance().getReference("liveness")
                                .child(((MainForegroundService) target).childId).child("d").onDisconnect()
                                .setValue(ServerValue.TIMESTAMP);
                    } catch (Throwable t) {
                        androidx.activity.result.LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("liveness index write failed: "),
                                "MainServiceTAG");
                    }
                    // All three paths in `catchup` are relative to the database root, which is why
                    // the update is sent from `getReference()` with no path.
                    FirebaseDatabase.getInstance().getReference().updateChildren(catchup);
                }
                break;
            }
            case 12: {
                // Drop denied install-request rows whose package is no longer installed.
                if (snapshot.exists()) {
                    // Each child of the snapshot is one install-request row. A row is removed only
                    // if its package is missing from the device and its normalized status is
                    // "denied".
                    for (DataSnapshot userSnap : snapshot.getChildren()) {
                        String packageName = null;
                        try { packageName = userSnap.child("packageName").getValue(String.class); } catch (Exception ignored) {}
                        if (packageName == null || packageName.isEmpty()) continue;
                        boolean installed;
                        // `getPackageInfo` with flags 0 is used only to test whether the package
                        // exists; the returned info is discarded.
                        try {
                            ((PackageManager) payload).getPackageInfo(packageName, 0);
                            installed = true;
                        } catch (PackageManager.NameNotFoundException e) {
                            installed = false;
                        } catch (Exception e) {
                            // Any failure other than `NameNotFoundException` counts as installed,
                            // so an uncertain lookup never leads to deletion.
                            installed = true;
                        }
                        if (installed) continue;
                        String status = null;
                        try { status = userSnap.child("status").getValue(String.class); } catch (Exception ignored) {}
                        // Prune denied rows only - pending/approved rows stay.
                        final boolean isDenied = "denied".equals(AppHealthUtils.normalizeApprovalStatus(status));
                        // An unreadable status normalizes to something other than "denied", so
                        // such rows are kept.
                        if (!isDenied) continue;
                        try { userSnap.getRef().removeValue(); } catch (Exception ignored) {}
                    }
                }
                break;
            }
            case 13: {
                // ── Child app state changed — check for parent alerts ─────────
                for (DataSnapshot childSnap : snapshot.getChildren()) {
                    // Only children whose `parentEmail` equals the signed-in user's email are
                    // processed. A missing email skips the child.
                    final String childUid = childSnap.getKey();
                    final String parentEmail = childSnap.child("parentEmail").getValue(String.class);

                    if (parentEmail == null || !parentEmail.equals(((FirebaseUser) payload).getEmail())) continue;

                    final String childName = childSnap.child("name").getValue(String.class);
                    // The fallback name is used in every notification text and extra below.
                    final String finalChildName = (childName != null) ? childName : "Your child";

                    // ── App Install Requests ──────────────────────────────────
                    DataSnapshot requestsSnap = childSnap.child("appInstallRequests");
                    if (requestsSnap.exists()) {
                        for (DataSnapshot reqSnap : requestsSnap.getChildren()) {
                            final AppInstallRequest req = reqSnap.getValue(AppInstallRequest.class);
                            if (req != null && "pending".equalsIgnoreCase(req.getStatus())) {
                                // The key `<childUid>_<requestKey>` is stored in `stateMap` before
                                // notifying, so a pending request triggers at most one
                                // notification while it stays in the map.
                                final String stateKey = new StringBuilder().append(childUid).append("_").append(reqSnap.getKey()).toString();
                                if (!((ParentNotificationService) target).stateMap.containsKey(stateKey)) {
                                    ((ParentNotificationService) target).stateMap.put(stateKey, "notified");

                                    String appName = req.getAppName();
                                    NotificationManager nm = (NotificationManager) ((ParentNotificationService) target).getSystemService(Context.NOTIFICATION_SERVICE);
                                    Intent intent = new Intent(((ParentNotificationService) target), ParentSignedInActivity.class);
                                    // The tap opens `ParentSignedInActivity`; request code 0 is
                                    // shared by every install-request notification.
                                    PendingIntent pi = PendingIntent.getActivity(((ParentNotificationService) target), 0, intent,
                                    PendingIntent.FLAG_IMMUTABLE);
                                    NotificationCompat.Builder b = new NotificationCompat.Builder(((ParentNotificationService) target), "com.jalrenix.app.utils.CHANNEL_ID");
                                    b.setSmallIcon(R.drawable.ic_kidsafe);
                                    b.setContentTitle("New App Install Request");
                                    b.setContentText(finalChildName + " requested to install " + (appName != null ? appName : "an app") + ".");
                                    b.setAutoCancel(true);
                                    b.setContentIntent(pi);
                                    // Priority 1 is `PRIORITY_HIGH`.
                                    b.setPriority(1);
                                    Notification n = b.build();
                                    // The current time, cut down to an int, is used as the id so
                                    // that separate requests do not replace each other's
                                    // notification.
                                    nm.notify((int) System.currentTimeMillis(), n);
                                }
                            }
                        }
                    }

                    // ── SOS Alerts ────────────────────────────────────────────
                    final String childEmail = childSnap.child("email").getValue(String.class);
                    DataSnapshot sosSnap = childSnap.child("sosAlerts");
                    if (sosSnap.exists()) {
                        for (DataSnapshot alertChild : sosSnap.getChildren()) {
                            Long sosTs = alertChild.child("timestamp").getValue(Long.class);
                            // A missing timestamp becomes 0, so the alert is skipped unless the
                            // baseline is 0 or lower.
                            long sosTimestamp = sosTs != null ? sosTs : 0L;
                            // Alerts older than the baseline were already announced. For example,
                            // with baseline 1000 an alert stamped 1500 is shown and the baseline
                            // becomes 1501, so the same alert is skipped on the next snapshot.
                            if (sosTimestamp < ((ParentNotificationService) target).sosBaselineTime) continue;

                            // The advanced baseline is also written to `parent_notif_prefs`, so
                            // the same cutoff can be reloaded after a restart.
                            if (sosTimestamp >= ((ParentNotificationService) target).sosBaselineTime) {
                                ((ParentNotificationService) target).sosBaselineTime = sosTimestamp + 1;
                                ((ParentNotificationService) target).getSharedPreferences("parent_notif_prefs", Context.MODE_PRIVATE)
                                        .edit().putLong("sosBaselineTimestamp", ((ParentNotificationService) target).sosBaselineTime).apply();
                            }

                            final Double sosLat = alertChild.child("latitude").getValue(Double.class);
                            final Double sosLng = alertChild.child("longitude").getValue(Double.class);

                            ((ParentNotificationService) target).ensureNotificationChannel();
                            NotificationManager nm = (NotificationManager) ((ParentNotificationService) target).getSystemService(Context.NOTIFICATION_SERVICE);
                            if (nm != null) {
                                // `hashCode` can be negative, so the id lands in 4001–5999. For
                                // example a hash of 123456 gives 456 + 5000 = 5456, and -1234
                                // gives -234 + 5000 = 4766. Repeat alerts from the same child
                                // reuse one id and replace the earlier notification.
                                int notifId = (childUid.hashCode() % 1000) + 5000;
                                Intent alarmIntent = new Intent(((ParentNotificationService) target), SosAlarmActivity.class);
                                alarmIntent.putExtra("child_name",   finalChildName);
                                alarmIntent.putExtra("child_email",  childEmail != null ? childEmail : "");
                                alarmIntent.putExtra("latitude",     sosLat != null ? sosLat : 0.0);
                                alarmIntent.putExtra("longitude",    sosLng != null ? sosLng : 0.0);
                                alarmIntent.putExtra("timestamp",    System.currentTimeMillis());
                                alarmIntent.putExtra("notif_id",     notifId);
                                // `NEW_TASK` is needed to start an activity from a service
                                // context, and `CLEAR_TOP` reuses an existing `SosAlarmActivity`
                                // instance.
                                alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                // The request code is `notifId` and `FLAG_UPDATE_CURRENT` is set,
                                // so each child's pending intent carries the latest extras rather
                                // than stale ones.
                                PendingIntent fullScreenPI = PendingIntent.getActivity(
                                        ((ParentNotificationService) target), notifId, alarmIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                String sosText = "🆘 " + finalChildName + " sent an SOS alert! Tap to open the app.";
                                // Coordinates are shown with 5 decimals only when both are present
                                // and not both exactly 0.0, which is the same default the extras
                                // use.
                                if (sosLat != null && sosLng != null && !(sosLat == 0.0 && sosLng == 0.0)) {
                                    sosText += "\n📍 Location: " + String.format(Locale.US, "%.5f, %.5f", sosLat, sosLng);
                                }

                                NotificationCompat.Builder b = new NotificationCompat.Builder(((ParentNotificationService) target), "safe_zone_alerts_v2");
                                b.setSmallIcon(R.drawable.ic_kidsafe);
                                b.setContentTitle("🚨 SOS Alert from " + finalChildName + "!");
                                b.setContentText(sosText);
                                NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
                                bts.bigText(sosText);
                                b.setStyle(bts);
                                // Priority 2 is `PRIORITY_MAX`. Together with the full-screen
                                // intent, the alarm category and ongoing, this makes the alert
                                // pre-empt and stay visible.
                                b.setPriority(2);
                                b.setAutoCancel(true);
                                b.setContentIntent(fullScreenPI);
                                b.setFullScreenIntent(fullScreenPI, true);
                                // -1 is `DEFAULT_ALL`: sound, vibration and lights.
                                b.setDefaults(-1);
                                b.setColor(0xFFDC2626);
                                b.setCategory("alarm");
                                b.setOngoing(true); // Ongoing

                                Notification notif = b.build();
                                // `FLAG_INSISTENT` makes the sound repeat until the notification
                                // is cancelled or opened.
                                notif.flags |= Notification.FLAG_INSISTENT;
                                nm.notify(notifId, notif);
                            }
                        }
                    }

                    // `SecurityAlertNotifier` runs for every child that matched the parent email,
                    // before the geofence checks can skip the child.
                    com.jalrenix.app.services.SecurityAlertNotifier.notifyNew((ParentNotificationService) target, childSnap, finalChildName);
                    // ── Geofence state change detection ───────────────────────
                    Long lastSyncTs = childSnap.child("lastSync").getValue(Long.class);
                    // Geofence checks need a non-zero `lastSync`, a location with both
                    // coordinates, and at least one safe zone, and a child missing any of these is
                    // skipped.
                    if (lastSyncTs == null || lastSyncTs == 0) continue;

                    DataSnapshot locSnap = childSnap.child("location");
                    if (!locSnap.exists()) continue;
                    Double latVal = locSnap.child("latitude").getValue(Double.class);
                    Double lngVal = locSnap.child("longitude").getValue(Double.class);
                    if (latVal == null || lngVal == null) continue;

                    DataSnapshot zonesSnap = childSnap.child("safeZones");
                    if (!zonesSnap.exists() || zonesSnap.getChildrenCount() <= 0) continue;

                    for (DataSnapshot zSnap : zonesSnap.getChildren()) {
                        String zoneId   = zSnap.getKey();
                        String zoneName = zSnap.child("name").getValue(String.class);
                        Double zoneLat  = zSnap.child("latitude").getValue(Double.class);
                        Double zoneLng  = zSnap.child("longitude").getValue(Double.class);
                        Double zoneRad  = zSnap.child("radius").getValue(Double.class);

                        if (zoneId == null || zoneLat == null || zoneLng == null || zoneRad == null) continue;
                        String finalZoneName = zoneName != null ? zoneName : "Safe Zone";

                        // Compute distance using raw values
                        double curLatD = latVal;
                        double curLngD = lngVal;
                        double zLatD = zoneLat;
                        double zLngD = zoneLng;

                        float[] distArr = new float[1];
                        Location.distanceBetween(curLatD, curLngD, zLatD, zLngD, distArr);
                        // `distanceBetween` returns metres. For example, with radius 100 a
                        // distance of 80 counts as inside and a distance of 120 counts as outside.
                        boolean currentlyInside = distArr[0] <= zoneRad;

                        String fullKey = childUid + "_" + zoneId;
                        // Each child and zone pair keeps its last inside/outside state in
                        // `zoneStatePrefs` under `<childUid>_<zoneId>`.
                        boolean hasPrev = ((ParentNotificationService) target).zoneStatePrefs.contains(fullKey);
                        boolean prevInside = ((ParentNotificationService) target).zoneStatePrefs.getBoolean(fullKey, false);
                        Object prevObj = hasPrev ? Boolean.valueOf(prevInside) : "null";

                        // The first time a pair is seen its state is only recorded, so no arrival
                        // or departure is reported for where the child already is.
                        if (!hasPrev) {
                            ((ParentNotificationService) target).zoneStatePrefs.edit().putBoolean(fullKey, currentlyInside).apply();
                            continue;
                        }

                        // Only a change from the stored state notifies and updates the stored
                        // value; staying inside or outside does nothing.
                        if (!prevInside && currentlyInside) {
                            ((ParentNotificationService) target).zoneStatePrefs.edit().putBoolean(fullKey, true).apply();
                            ParentNotificationService.showSafeZoneArrivedNotification((ParentNotificationService) target, finalChildName, childUid, childEmail, finalZoneName);
                        } else if (prevInside && !currentlyInside) {
                            ((ParentNotificationService) target).zoneStatePrefs.edit().putBoolean(fullKey, false).apply();
                            ParentNotificationService.showSafeZoneLeftNotification((ParentNotificationService) target, finalChildName, childUid, childEmail, finalZoneName);
                        }
                    }
                }
            }
                // This break sits outside the kind-13 block but still ends that case.
                break;
            case 14: {
                if (snapshot.exists()) {
                    // Here `target` is the token string and `payload` is the email, the reverse of
                    // kind 1. The token is written to the first matched parent's `fcmToken`.
                    String parentUid = ((DataSnapshot) androidx.activity.result.LogAndTextHelpers.firstChild(snapshot)).getKey();
                    FirebaseDatabase.getInstance()
                            .getReference("users")
                            .child("parents")
                            .child(parentUid)
                            .child("fcmToken")
                            .setValue((String) target)
                            .addOnSuccessListener(new SosMessageAckListener(parentUid, 1))
                            .addOnFailureListener(new FailureLoggingListener(10));
                } else {
                    // The email is logged through `describeEmail` rather than as the raw value.
                    Log.w("SosFCMService", "saveTokenToFirebase: no parent node for email="
                            + AppHealthUtils.describeEmail((String) payload));
                }
                break;
            }
            default: {
                // wake_child while running:
                //   socket UP   → clear liveness/d
                //   socket DOWN → write a fresh heartbeat
                boolean socketUp = Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
                // The snapshot is read as the socket's connected flag. When it is up, only the
                // stale `liveness/d` marker is removed and no heartbeat is written.
                if (socketUp) {
                    FirebaseDatabase.getInstance()
                            .getReference("liveness").child((String) payload).child("d")
                            .removeValue();
                    Log.w("KeepAlive", "wake_child while running + connected → cleared stale liveness/d");
                } else {
                    // The heartbeat marks the child online with the local time and tags the source
                    // as `fcm_wake` in both the record and `HeartbeatSourceGate`.
                    long nowMs = System.currentTimeMillis();
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("isOnline", true);
                    data.put("lastSync", nowMs);
                    data.put("lastHeartbeatSource", "fcm_wake");
                    HeartbeatSourceGate.setLastSource((Context) target, "fcm_wake");
                    // REST first; falls back to the SDK write when REST is not used.
                    String wakeChildUid = (String) payload;
                    // `sendAuthoritativeHeartbeat` reports whether it sent over REST; a false
                    // result makes the same map go through the SDK instead.
                    boolean sent = AppHealthUtils.sendAuthoritativeHeartbeat(
                            (Context) target, wakeChildUid, data,
                            new HeartbeatCallback((Context) target, nowMs, 2));
                    // The SDK write queues until the socket reconnects, as the log line below
                    // records.
                    if (!sent) {
                        FirebaseDatabase.getInstance()
                                .getReference("users/childs/" + wakeChildUid)
                                .updateChildren(data);
                    }
                    Log.w(
                    "KeepAlive", "wake_child while running but socket down → heartbeat over " + (sent ? "REST" : "SDK queue"));
                }
                break;
            }
        }
    }

    /**
     * Stores `parentUid` in `payload`, so branches built this way read the uid through the same
     * field. The parameter order differs from the other constructor.
     */
    public SnapshotDispatchListener(String parentUid, int kind, Object target) {
        this.kind = kind;
        this.payload = parentUid;
        this.target = target;
    }
}
