/*
 * Tells a child device which app is waiting for parent approval, and watches that device's
 * appInstallRequests node for as long as the screen is open. The app name and package arrive as
 * intent extras. Watching starts only when there is a package and a signed-in user. The listener
 * is detached in onDestroy.
 */
package com.jalrenix.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.kids.R;

public class PendingApprovalActivity extends AppCompatActivity {

    public TextView txtPendingApp;
    public Button btnRefreshStatus;

    public DatabaseReference requestsRef;
    public AppRequestStatusListener requestsListener;
    public String pendingPackage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_approval);

        txtPendingApp = findViewById(R.id.txtPendingAppName);
        btnRefreshStatus = findViewById(R.id.btnRefreshStatus);

        Intent intent = getIntent();
        String appName = intent.getStringExtra("com.jalrenix.app.services.PENDING_APP_NAME_EXTRA");
        pendingPackage = intent.getStringExtra("com.jalrenix.app.services.PENDING_APP_PACKAGE_EXTRA");

        // Shows a fallback label when the name extra is missing.
        txtPendingApp.setText(appName != null ? appName : "Unknown App");

        btnRefreshStatus.setOnClickListener(new com.google.android.material.datepicker.ScreenButtonClickListener(this, 9));

        getOnBackPressedDispatcher().addCallback(this, new androidx.fragment.app.ProtectedScreenBackCallback(3, this, true));

        // Returning early here leaves requestsRef null, so onDestroy has nothing to detach.
        if (pendingPackage == null) return;

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return;

        String childUid = user.getUid();

        // The path is keyed by the signed-in child's uid, under users/childs.
        requestsRef = FirebaseDatabase.getInstance()
                .getReference("users/childs")
                .child(childUid)
                .child("appInstallRequests");

        // The listener is built with this activity, so it can reach pendingPackage and the views.
        requestsListener = new AppRequestStatusListener(this, 0);

        requestsRef.addValueEventListener(requestsListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestsRef != null && requestsListener != null) {
            requestsRef.removeEventListener(requestsListener);
        }
    }
}
