/*
 * A completion callback for Play services tasks, reused for four setup steps by mode; the three
 * constructor references are cast differently in each mode. Mode 0 follows the child's sign-in:
 * guarded by a shared AtomicBoolean, it shows a verifying status and starts account verification.
 * Mode 1 follows creation of a child record: it links parent and child in both directions, writes
 * the default filtering policy, and lets TokenCompleteListener mode 2 close the dialog once that
 * write completes. Modes 2 and higher are the two halves of a join: each decrements a shared
 * counter, and the one that reaches zero runs the continuation.
 */
package com.jalrenix.app.activities;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.jalrenix.app.services.MainForegroundService;
import com.jalrenix.app.utils.AppHealthUtils;

import app.dialogs.AddChildDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Completion handling for the setup steps: the child sign-in with the setup code,
 * the parent link write with the default content-filtering policy, and the two app
 * list reads that must both finish before the upload continues.
 */
public final class SetupStepCompleteListener implements OnCompleteListener {
    public final int mode;
    public final Object firstRef;
    public final Object secondRef;
    public final Object thirdRef;

    /**
     * Roles per mode: mode 0 takes the activity, an AtomicBoolean and a FirebaseAuth; mode 1 takes
     * the AddChildDialog, the root reference and the child id; mode 2 takes an AtomicReference,
     * the counter and a Runnable; other modes take a DatabaseReference, the counter and a
     * Runnable.
     */
    public SetupStepCompleteListener(Object firstRef, Object secondRef, Object thirdRef, int mode) {
        this.mode = mode;
        this.firstRef = firstRef;
        this.secondRef = secondRef;
        this.thirdRef = thirdRef;
    }

    @Override
    public final void onComplete(Task task) {
        switch (mode) {
            case 0: {
                QrScanSetupActivity activity = (QrScanSetupActivity) firstRef;
                AtomicBoolean started = (AtomicBoolean) secondRef;
                FirebaseAuth auth = (FirebaseAuth) thirdRef;
                // Only the first completion is handled
                if (started.compareAndSet(false, true)) {
                    // A successful task with no current user is treated as a failed sign-in.
                    if (task.isSuccessful() && auth.getCurrentUser() != null) {
                        String childEmail = auth.getCurrentUser().getEmail();
                        String childUid = auth.getCurrentUser().getUid();
                        // A null email is passed on as an empty string.
                        String finalEmail = childEmail == null ? "" : childEmail;
                        // RedeemSetupCodeTask mode 1 replaces the scanner with the progress view
                        // and shows this text.
                        activity.runOnUiThread(new RedeemSetupCodeTask(activity, "Verifying account...", 1));
                        AppHealthUtils.verifyChildRecord(childUid,
                                new androidx.fragment.app.ChildSetupCallback(activity, null, finalEmail, "Your child", childUid));
                    } else {
                        activity.showError("Sign-in with this setup code failed. Please show a new code in the Parent App and try again.");
                    }
                }
                return;
            }
            case 1: {
                AddChildDialog dialog = (AddChildDialog) firstRef;
                DatabaseReference rootRef = (DatabaseReference) secondRef;
                String childId = (String) thirdRef;
                if (task.isSuccessful()) {
                    // This requires a signed-in parent; getCurrentUser returning null here would
                    // throw.
                    String parentUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    // The link is written both ways: parents/{parentUid}/childs/{childId} set to true
                    // and childs/{childId}/parentUid set to the parent. Neither write is awaited; only
                    // the policy write below drives completion.
                    rootRef.child("parents").child(parentUid).child("childs").child(childId).setValue(true);
                    rootRef.child("childs").child(childId).child("parentUid").setValue(parentUid);

                    // Default content-filtering policy for the new child
                    Map<String, Object> defaultPolicy = new HashMap<>();
                    // The stored policy looks like {presetMode, categories: {name: boolean},
                    // advancedSafety: {safeSearch, youtubeRestrictedMode}}.
                    defaultPolicy.put("presetMode", "balanced");

                    Map<String, Object> defaultCategories = new HashMap<>();
                    defaultCategories.put("adultContent", true);
                    defaultCategories.put("onlineDating", true);
                    defaultCategories.put("onlineGambling", true);
                    defaultCategories.put("shortVideoApps", true);
                    defaultCategories.put("unsafeWebsites", true);
                    defaultCategories.put("socialMedia", false);
                    defaultCategories.put("videoStreaming", false);
                    defaultCategories.put("gaming", false);
                    defaultCategories.put("messagingChat", false);

                    Map<String, Object> advanced = new HashMap<>();
                    advanced.put("safeSearch", true);
                    advanced.put("youtubeRestrictedMode", true);
                    defaultPolicy.put("categories", defaultCategories);
                    defaultPolicy.put("advancedSafety", advanced);

                    rootRef.child("childs").child(childId).child("contentFilteringPolicy").setValue(defaultPolicy)
                            .addOnCompleteListener(new TokenCompleteListener(dialog, 2));
                } else {
                    // On failure the spinner is hidden and the confirm button is re-enabled so the
                    // user can retry.
                    dialog.progressBar.setVisibility(View.GONE);
                    dialog.confirmButton.setEnabled(true);
                    Toast.makeText(dialog.getContext(), "Database write failed. Try again.", Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 2: {
                AtomicReference refSnap = (AtomicReference) firstRef;
                AtomicInteger remaining = (AtomicInteger) secondRef;
                Runnable done = (Runnable) thirdRef;
                String token = MainForegroundService.fcmToken;
                // Only a successful read replaces the reference's value; a failed or empty result
                // leaves whatever it held before.
                if (task.isSuccessful() && task.getResult() != null) {
                    Map<String, String> map = new HashMap<>();
                    for (DataSnapshot appSnap : ((DataSnapshot) task.getResult()).getChildren()) {
                        String pkg = appSnap.child("packageName").getValue(String.class);
                        if (pkg != null) {
                            // The map goes from package name to status. Entries without
                            // packageName are skipped, and for a repeated package name the later
                            // child wins.
                            map.put(pkg, appSnap.child("status").getValue(String.class));
                        }
                    }
                    refSnap.set(map);
                }
                // decrementAndGet is atomic, so exactly one of the two listeners sees zero. For
                // example, a counter starting at 2 goes to 1 on the first completion and to 0 on
                // the second, which runs done.
                if (remaining.decrementAndGet() == 0) done.run();
                return;
            }
            default: {
                Query ref = (DatabaseReference) firstRef;
                AtomicInteger remaining = (AtomicInteger) secondRef;
                Runnable done = (Runnable) thirdRef;
                String token = MainForegroundService.fcmToken;
                // This keeps the location synced in the local cache, so later reads can be served
                // locally.
                ref.keepSynced(true);
                // A failed read is only logged; the counter is still decremented so the
                // continuation is not blocked.
                if (!task.isSuccessful()) {
                    Log.w("MainServiceTAG", "uploadApps: server read of apps failed ("
                            + (task.getException() != null ? task.getException().getMessage() : "unknown")
                            + ") \u2014 merging against the local copy");
                }
                if (remaining.decrementAndGet() == 0) done.run();
                return;
            }
        }
    }
}
