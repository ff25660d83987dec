/*
 * Outcome of the child-record check the login screen runs for a signed-in account. Ready: the
 * account is a paired child, so the session is remembered as a child's ("AppPrefs" isLoggedIn and
 * userType, read by the splash screen) and the child's home screen opens. Cleared: the account has
 * no child record, so it is signed out and the form shown again. Error: the reason is shown and the
 * form comes back. The loading dialog closes in every case.
 */
package callbacks;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.jalrenix.app.activities.ChildSignedInActivity;
import com.jalrenix.app.activities.LoginActivity;
import com.jalrenix.app.utils.ChildRecordCallback;
import com.jalrenix.app.utils.ParentalControlUtils;

import app.dialogs.LoadingDialogFragment;

public final class UserLoadCallback implements ChildRecordCallback {
    public final LoginActivity activity;
    public final LoadingDialogFragment loading;

    public UserLoadCallback(LoginActivity activity, LoadingDialogFragment loading) {
        this.activity = activity;
        this.loading = loading;
    }

    @Override
    public void onReady() {
        activity.stopLoadingFragment(loading);
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("isLoggedIn", true)
                .putString("userType", "child")
                .putBoolean("IS_PARENT", false)
                .apply();
        activity.startActivity(new Intent(activity, ChildSignedInActivity.class));
        activity.finish();
    }

    @Override
    public void onCleared() {
        activity.stopLoadingFragment(loading);
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.auth.signOut();
        ParentalControlUtils.clearCachedIdentity(activity);
        activity.currentUid = null;
        showForm();
    }

    @Override
    public void onError(String message) {
        activity.stopLoadingFragment(loading);
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.showInfoDialog(message);
        showForm();
    }

    private void showForm() {
        if (activity.scrollView != null) activity.scrollView.setVisibility(View.VISIBLE);
    }
}
