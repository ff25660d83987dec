/*
 * A completion callback for three unrelated tasks picked by mode. Mode 0 receives the child
 * device's FCM token, stores it in the static MainForegroundService.fcmToken, and starts a
 * background registration only when it is due. Mode 1 receives the parent's token and looks up the
 * parent record by email, handing the token to SnapshotDispatchListener. Any other mode ends the
 * add-child flow by hiding the spinner, confirming, and dismissing the dialog.
 */
package com.jalrenix.app.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.jalrenix.app.services.MainForegroundService;

import app.background.BackgroundTask;
import diagnostics.DiagnosticLog;
import app.dialogs.AddChildDialog;

public final class TokenCompleteListener implements OnCompleteListener {
    public final int mode;
    public final Object target;

    public TokenCompleteListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onComplete(Task task) {
        switch (mode) {
            case 0: {
                ChildSignedInActivity activity = (ChildSignedInActivity) target;
                boolean active = ChildSignedInActivity.pollingActive;
                if (task.isSuccessful() && task.getResult() != null) {
                    String fcmToken = (String) task.getResult();
                    MainForegroundService.fcmToken = fcmToken;

                    SharedPreferences prefs = activity.getSharedPreferences("com.jalrenix.app.sync", Context.MODE_PRIVATE);
                    // Because the key joins uid and token, a change in either produces a different
                    // key.
                    final String key = activity.childUid + "|" + fcmToken; // uid|token

                    // Register again when the token or the user changed, or after a week
                    if (!key.equals(prefs.getString("fcmRegisteredKey", null))
                            || System.currentTimeMillis() - prefs.getLong("fcmRegisteredAt", 0L) >= 604800000L) {
                        // The registration runs on a new plain thread, off the task callback.
                        new Thread(new BackgroundTask(activity, fcmToken, prefs, key, 2)).start();
                    }
                } else {
                    DiagnosticLog.log(new StringBuilder("FCM getToken failed: "),
                            task.getException() != null ? task.getException().getMessage() : "null",
                            "ChildSignedInTAG");
                }
                return;
            }
            case 1: {
                ParentSignedInActivity activity = (ParentSignedInActivity) target;
                if (!task.isSuccessful()) {
                    DiagnosticLog.log(new StringBuilder("Fetching FCM token failed: "),
                            task.getException() != null ? task.getException().getMessage() : "unknown",
                            "ParentActivityTAG");
                } else {
                    String token = (String) task.getResult();
                    // A null or empty token skips the lookup entirely.
                    if (token != null && !token.isEmpty()) {
                        String queryEmail = activity.currentUser.getEmail();
                        // The token travels with the query so SnapshotDispatchListener mode 1 can
                        // use it once the parent record arrives.
                        activity.usersRef.child("parents").orderByChild("email").equalTo(queryEmail)
                                .addListenerForSingleValueEvent(new SnapshotDispatchListener(1, activity, token));
                    }
                }
                return;
            }
            default: {
                AddChildDialog dialog = (AddChildDialog) target;
                // This branch reports success only when the task succeeded.
                dialog.progressBar.setVisibility(View.GONE);
                if (!task.isSuccessful()) {
                    // As on the other failed writes, the confirm button is re-enabled for a retry.
                    dialog.confirmButton.setEnabled(true);
                    Toast.makeText(dialog.getContext(), "Failed to create child account", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(dialog.getContext(), "Child account created successfully!", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                return;
            }
        }
    }
}
