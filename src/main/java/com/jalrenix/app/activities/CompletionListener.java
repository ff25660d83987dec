/*
 * Reacts on the UI to a finished Task. The mode picks the case, and target is cast to whatever
 * that case needs, so mode and target must be paired correctly by the caller. Every mode acts
 * only when the task succeeded. The reactions are a
 * toast, finishing the current activity, opening the Google extra-details dialog, or returning to
 * LoginActivity.
 */
package com.jalrenix.app.activities;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.ParentalControlUtils;

import account.AccountDeleteHolder;
import app.dialogs.ExtraDetailsDialog;

/**
 * One-shot completion listener with explicit modes for the remaining
 * single-handler sites. Each instance carries the listener role (mode)
 * it implements.
 */
public final class CompletionListener implements OnCompleteListener {
    /**
     * 0 is the verification mail, 1 child removal, 2 Google sign-in and 3 a password update; any
     * other value means account deletion.
     */
    public final int mode;
    public final Object target;

    public CompletionListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onComplete(Task task) {
        switch (mode) {
            case 0:
                // verification e-mail sent
                {
                    // A failed send shows nothing.
                    if (task.isSuccessful()) {
                        Toast.makeText((Context) target,
                                ((Context) target).getString(R.string.verification_email_sent_it_may_be_within_your_drafts),
                                Toast.LENGTH_LONG).show();
                    }
                }
                return;
            case 1:
                // child removal
                {
                    ChildDetailsDataListener holder = (ChildDetailsDataListener) target;
                    if (task.isSuccessful()) {
                        Toast.makeText(holder.activity,
                                "Child device fully removed and unblocked.", Toast.LENGTH_LONG)
                                .show();
                        // The activity finishes only on success; after a failure the user stays on
                        // the details screen with the error toast.
                        holder.activity.finish();
                    } else {
                        Toast.makeText(holder.activity,
                                "Failed to completely remove child data. They may need to manually reinstall.",
                                Toast.LENGTH_LONG).show();
                    }
                }
                return;
            case 2:
                // Google sign-in: ask for the extra details
                {
                    SignUpActivity activity = (SignUpActivity) target;
                    if (task.isSuccessful()) {
                        activity.auth.getCurrentUser();
                        activity.googleSignIn = true;
                        ExtraDetailsDialog dialogFragment = new ExtraDetailsDialog();
                        dialogFragment.extraFieldsHidden = activity.isParent;
                        // Non-cancelable, so back presses and outside taps cannot close the
                        // dialog.
                        dialogFragment.setCancelable(false);
                        dialogFragment.show(activity.fragmentManager,
                                "GoogleExtraDetailsDialogFragment");
                    }
                }
                return;
            case 3:
                // password updated
                {
                    // This case acts only when the task succeeded; a failure shows nothing.
                    if (!task.isSuccessful()) {
                        return;
                    }
                    Context ctx = (Context) target;
                    Toast.makeText(ctx,
                            R.string.password_updated,
                            Toast.LENGTH_SHORT).show();
                    ctx.startActivity(new Intent(ctx, LoginActivity.class));
                    // Services are stopped after LoginActivity has been started with the same
                    // context.
                    ParentalControlUtils.stopServices(ctx);
                }
                return;
            default:
                // account deleted
                {
                    // The default case also acts only on success and takes its context from the
                    // holder rather than from target itself.
                    if (!task.isSuccessful()) {
                        return;
                    }
                    AccountDeleteHolder holder = (AccountDeleteHolder) target;
                    Toast.makeText((Context) holder.context,
                            R.string.account_deleted, Toast.LENGTH_SHORT).show();
                    ((Context) holder.context).startActivity(new Intent((Context) holder.context,
                            LoginActivity.class));
                }
        }
    }
}
