/*
 * Completion of the e-mail sign-in started from the login screen (mode 1): closes the loading
 * dialog, then on success keeps the password that signed in (the one the change-password and
 * delete-account dialogs check the typed one against; the click cleared it before the attempt) and
 * checks the signed-in account's child record (LoginActivity.checkMode), and on failure tells the
 * user why.
 */
package listeners;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.jalrenix.app.activities.LoginActivity;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.ParentalControlUtils;

public final class TaskCompleteListener implements OnCompleteListener {
    public final LoginActivity activity;
    public final DialogFragment dialog;
    public final int mode;

    public TaskCompleteListener(LoginActivity activity, DialogFragment dialog, int mode) {
        this.activity = activity;
        this.dialog = dialog;
        this.mode = mode;
    }

    @Override
    public void onComplete(Task task) {
        try {
            dialog.dismissAllowingStateLoss();
        } catch (Exception ignored) {
        }
        if (activity.isFinishing() || activity.isDestroyed()) return;
        FirebaseUser user = activity.auth.getCurrentUser();
        if (task.isSuccessful() && user != null) {
            activity.currentUid = user.getUid();
            ParentalControlUtils.putKidSafeString(activity, "com.jalrenix.app.utils.PASSWORD",
                    activity.passwordField.getText().toString());
            activity.checkMode();
        } else {
            String reason = task.getException() != null ? task.getException().getMessage() : null;
            activity.showInfoDialog(reason != null && !reason.isEmpty()
                    ? reason : activity.getString(R.string.authentication_failed));
        }
    }
}
