/*
 * Completion of an account task started from a sign-in screen, by kind. Kind 2: the password
 * reset mail asked for in RecoverPasswordDialog (context = LoginActivity, extra = the address);
 * the user is told whether it went out. Kind 3: the account created by SignUpActivity's email
 * sign-up (extra = its loading dialog); the dialog closes, and on success the sign-up goes on
 * with the parent-email lookup, otherwise the error is shown. CompletionListener's account-deleted
 * case reads only context.
 */
package account;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.jalrenix.app.activities.SignUpActivity;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AppHealthUtils;

import java.util.Locale;

public final class AccountDeleteHolder implements OnCompleteListener {
    /** The screen the task was started from. */
    public final Object context;
    /** Kind 2: the e-mail address; kind 3: the loading DialogFragment. */
    public final Object extra;
    public final int kind;

    public AccountDeleteHolder(Object context, Object extra, int kind) {
        this.context = context;
        this.extra = extra;
        this.kind = kind;
    }

    @Override
    public void onComplete(Task task) {
        switch (kind) {
            case 2: {
                Context ctx = (Context) context;
                String email = (String) extra;
                if (task.isSuccessful()) {
                    Log.i("LoginActivityTAG", "Password reset email sent to " + AppHealthUtils.describeEmail(email));
                    Toast.makeText(ctx, "A password reset link was sent to " + email, Toast.LENGTH_LONG).show();
                } else {
                    String reason = task.getException() != null ? task.getException().getMessage() : null;
                    Log.e("LoginActivityTAG", "Password reset failed for " + AppHealthUtils.describeEmail(email) + ": " + reason);
                    Toast.makeText(ctx, reason != null ? reason : "Could not send the reset email. Please try again.",
                            Toast.LENGTH_LONG).show();
                }
                return;
            }
            default: {
                SignUpActivity activity = (SignUpActivity) context;
                DialogFragment loading = (DialogFragment) extra;
                // The activity may have saved its state meanwhile; a plain dismiss would throw.
                loading.dismissAllowingStateLoss();
                if (task.isSuccessful()) {
                    // Same normalisation as the parent lookup itself applies.
                    activity.onUserAuthenticated(activity.parentEmailField.getText().toString().toLowerCase(Locale.ROOT).trim());
                } else {
                    String reason = task.getException() != null ? task.getException().getMessage() : null;
                    Toast.makeText(activity, reason != null ? reason : activity.getString(R.string.sign_up_falied),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
