/*
 * Shows a PIN prompt in front of the app named by TARGET_PKG. Verify and cancel are handled by
 * SecurityLockClickListener. Leaving the screen without unlocking broadcasts ACCESS_DENIED, which
 * only this package and holders of the named permission receive, and then finishes. PinLockout's
 * cooldown disables input until it expires. unlocking must be true before the screen is left after
 * a correct PIN, or onPause treats the exit as a denial.
 */
package com.jalrenix.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AutostartHelper;

import app.security.PinLockout;

public class SecurityLockActivity extends AppCompatActivity {
    public static final int DEFAULT_FLAG = 0;
    public EditText pinInput;
    public Button verifyButton;
    public Button cancelButton;
    public TextView errorText;
    public String targetPackage;

    public boolean unlocking = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishes before any layout is set, so no views or listeners exist in this case.
        if (AutostartHelper.isLockBypassed(this)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_security_lock);

        targetPackage = getIntent().getStringExtra("TARGET_PKG");
        pinInput = findViewById(R.id.pinOverlayPassword);
        verifyButton = findViewById(R.id.pinOverlayVerify);
        cancelButton = findViewById(R.id.pinOverlayCancel);
        errorText = findViewById(R.id.pinErrorText);

        refreshLockState();

        verifyButton.setOnClickListener(new SecurityLockClickListener(this, 0));
        cancelButton.setOnClickListener(new SecurityLockClickListener(this, 1));

        getOnBackPressedDispatcher().addCallback(this, new androidx.fragment.app.ProtectedScreenBackCallback(4, this, true));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving this screen without unlocking denies access.
        if (!unlocking && !isFinishing()) {
            sendAccessDenied();
        }
    }

    public void sendAccessDenied() {
        Intent deniedIntent = new Intent("com.jalrenix.ACCESS_DENIED");
        // Restricting the broadcast to this package and to receivers holding the permission limits
        // who can receive the denial.
        deniedIntent.setPackage(getPackageName());

        sendBroadcast(deniedIntent, "com.jalrenix.app.kids.permission.ACCESS_GRANTED");
        finish();
    }

    public void refreshLockState() {
        if (PinLockout.isLockedOut(this)) {
            long remaining = PinLockout.getCooldownRemaining(this);
            // Integer division truncates, so 45,900 ms remaining shows as 45 seconds.
            long seconds = remaining / 1000L;
            errorText.setText("Too many attempts. Try again in " + seconds + " seconds.");
            errorText.setVisibility(View.VISIBLE);
            verifyButton.setEnabled(false);
            pinInput.setEnabled(false);

            // A callback is posted on the verify button to run once the remaining cooldown has
            // passed.
            verifyButton.postDelayed(new androidx.activity.DeferredStepTask(this, 20), remaining);
        } else {
            verifyButton.setEnabled(true);
            pinInput.setEnabled(true);
            errorText.setVisibility(View.GONE);
        }
    }
}
