/*
 * Routes sign-up screen clicks by the action code fixed at construction. 0 closes the screen, 1
 * opens the country dropdown, 2 opens an image picker with request code 59, and 3 validates and
 * signs up using the lowercased email. Any other value starts Google Sign-In with request code 29
 * after a network check. Results for codes 59 and 29 come back to the activity through
 * startActivityForResult.
 */
package com.jalrenix.app.activities;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AppHealthUtils;

public final class SignUpClickListener implements View.OnClickListener {
    public final int action;
    public final SignUpActivity activity;

    public SignUpClickListener(SignUpActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                activity.finish();
                break;
            case 1:
                activity.countryField.showDropDown();
                break;
            case 2: {
                Intent getContent = new Intent();
                getContent.setType("image/*");
                getContent.setAction(Intent.ACTION_GET_CONTENT);
                activity.startActivityForResult(getContent, 59);
                break;
            }
            case 3:
                // Only the email is lowercased; the password is passed exactly as typed.
                activity.validateAndSignUp(activity.emailField.getText().toString().toLowerCase(), activity.passwordField.getText().toString());
                break;
            default:
                // When offline, only the dialog is shown and no sign-in intent is started.
                if (!AppHealthUtils.isNetworkConnected(activity)) {
                    activity.showOfflineDialog();
                    break;
                }
                // requestIdToken with the R.string.id value makes the sign-in result carry an ID
                // token, and requestEmail adds the account email to it.
                GoogleSignInOptions options = (new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)).requestIdToken(activity.getString(R.string.id)).requestEmail().build();
                GoogleSignInClient client = GoogleSignIn.getClient(activity, options);
                Intent signInIntent = client.getSignInIntent();
                activity.startActivityForResult(signInIntent, 29);
                break;
        }
    }
}
