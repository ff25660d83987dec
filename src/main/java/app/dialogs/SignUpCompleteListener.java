/*
 * Runs when Firebase account creation finishes. On success it builds a Child record from the form
 * values and the current user's email, writes it under users/childs/<new uid>, and hands the
 * result to SetupStepCompleteListener with step 1. On failure it hides the progress bar,
 * re-enables the button and shows the error.
 */
package app.dialogs;

import android.view.View;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.activities.SetupStepCompleteListener;
import com.jalrenix.app.models.Child;

// Completion listener for sign-up
public final class SignUpCompleteListener implements OnCompleteListener {
    public final AddChildDialog owner;
    public final String childName;
    public final String childEmail;
    public final String country;
    public final String phone;
    public final String age;

    public SignUpCompleteListener(
            AddChildDialog dialog, String name, String email, String country, String phone, String age) {
        this.owner = dialog;
        this.childName = name;
        this.childEmail = email;
        this.country = country;
        this.phone = phone;
        this.age = age;
    }

    @Override
    public final void onComplete(Task task) {
        AddChildDialog dialog = this.owner;

        if (task.isSuccessful()) {
            AuthResult authResult = (AuthResult) task.getResult();
            String uid = authResult.getUser().getUid();
            String parentEmail = FirebaseAuth.getInstance().getCurrentUser().getEmail();

            Child newChild = new Child(this.childName, this.childEmail, parentEmail, this.country, this.phone);
            // Age is kept as the trimmed string checked earlier. It is set separately because the
            // constructor call above does not take it.
            newChild.setAge(this.age);

            DatabaseReference userRef = FirebaseDatabase.getInstance().getReference("users");
            // The record is keyed by the new account's uid, so each created account gets its own
            // child entry under users/childs.
            userRef.child("childs").child(uid).setValue(newChild).addOnCompleteListener(
                    new SetupStepCompleteListener(dialog, userRef, uid, 1));
        } else {
            // A fixed message is used when the task carries no exception. The toast uses duration
            // 1, which is Toast.LENGTH_LONG.
            String errorMsg = task.getException() != null
                    ? task.getException().getMessage()
                    : "Failed to create account";
            // 8 is View.GONE. Re-enabling the button lets the user retry with corrected values.
            dialog.progressBar.setVisibility(View.GONE);
            dialog.confirmButton.setEnabled(true);
            Toast.makeText(dialog.getContext(), errorMsg, Toast.LENGTH_LONG).show();
        }
    }
}
