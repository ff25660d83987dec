/*
 * Outcome of the child-record check the login screen runs for a signed-in account. Ready: the
 * account is a paired child, so the session is remembered as a child's ("AppPrefs" isLoggedIn and
 * userType, read by the splash screen) and the child's home screen opens. Cleared: the account has
 * no child record; if it has a parent record (users/parents/<uid>) the session is remembered as a
 * parent's and the parent's home screen opens, otherwise it is signed out and the form shown
 * again. Error: the reason is shown and the form comes back. The loading dialog closes in every
 * case.
 */
package callbacks;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.activities.ChildSignedInActivity;
import com.jalrenix.app.activities.LoginActivity;
import com.jalrenix.app.activities.ParentSignedInActivity;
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
        FirebaseUser user = activity.auth.getCurrentUser();
        if (user == null) {
            signOut();
            return;
        }
        FirebaseDatabase.getInstance().getReference("users").child("parents").child(user.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        if (snapshot.exists()) {
                            openParentHome();
                        } else {
                            signOut();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        onError(error.getMessage());
                    }
                });
    }

    private void openParentHome() {
        activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("isLoggedIn", true)
                .putString("userType", "parent")
                .putBoolean("IS_PARENT", true)
                .apply();
        activity.startActivity(new Intent(activity, ParentSignedInActivity.class));
        activity.finish();
    }

    private void signOut() {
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
