/*
 * Sends a verification email to the signed-in account as soon as the screen opens, and lets the
 * user resend it. The resend button stays disabled while a countdown timer runs, both at start and
 * after each resend. If the account is already verified, the login screen is opened.
 */
package com.jalrenix.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.jalrenix.app.kids.R;

import java.util.Locale;

public class AccountVerificationActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_verification);
        sendVerificationEmail();

        // The current user is read right after the send. A verified account goes on to login, but
        // this activity is not finished, so it stays in the back stack.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser.isEmailVerified()) {
            Intent intent= new Intent(this,LoginActivity.class);
            startActivity(intent);
        }

        Button btnVerify = findViewById(R.id.btnVerify);
        // Disable resend button until the countdown finishes
        btnVerify.setEnabled(false);
        btnVerify.setClickable(false);
        new ResendCountdownTimer(btnVerify).start();

        btnVerify.setOnClickListener(v -> {
            sendVerificationEmail();
            btnVerify.setEnabled(false);
            btnVerify.setClickable(false);
            new ResendCountdownTimer(btnVerify).start();
        });
    }

    public final void sendVerificationEmail() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Set language to device default before sending email
        FirebaseAuth.getInstance().setLanguageCode(Locale.getDefault().getLanguage());
        user.sendEmailVerification().addOnCompleteListener(new CompletionListener(this, 0));
    }
}
