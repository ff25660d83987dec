/*
 * The child's sign-up, opened from ModeSelectionActivity when the child card is chosen. It is the
 * sign-up screen in its child mode: it opens SignUpActivity with PARENT_SIGN_UP false (name, email,
 * password, the parent's email and the age) and closes, so Back from the form leaves sign-up.
 */
package com.jalrenix.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ChildSignUpActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, SignUpActivity.class);
        intent.putExtra("com.jalrenix.app.utils.PARENT_SIGN_UP", false);
        startActivity(intent);
        finish();
    }
}
