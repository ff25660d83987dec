/*
 * Shows a signed-in parent the children linked to their email and lets them respond to SOS alerts
 * and lock a child's phone, all through the Realtime Database "users" tree. onCreate wires the
 * views, opens live queries on users/childs (matched on parentEmail) and users/parents (matched on
 * email), starts ParentNotificationService in the foreground and asks for notification and
 * full-screen-intent access. Query results go to ParentDataListener objects built with this
 * activity, which is why its state sits in public fields. An SOS arrives as intent extras through
 * onCreate or onNewIntent and becomes a dialog. Locking goes through onLockChild, then either the
 * lock dialog or applyScreenLock, and every live listener is detached in onDestroy.
 */
package com.jalrenix.app.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.ScreenLock;
import com.jalrenix.app.models.User;
import com.jalrenix.app.services.ParentNotificationService;
import com.jalrenix.app.utils.AutostartHelper;
import com.jalrenix.app.utils.ParentalControlUtils;

import app.ui.adapters.RecyclerListAdapter;
import listeners.ChangePasswordListener;
import app.callbacks.DeleteAccountListener;
import listeners.LanguageSelectionListener;
import listeners.ConfirmationListener;
import app.callbacks.ParentCallbacks;
import app.dialogs.LockDialogFragment;
import listeners.SwipeRefreshListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as the target of several callback interfaces so that dialogs and adapters can report back
 * to one place.
 */
public class ParentSignedInActivity extends AppCompatActivity implements ParentCallbacks, LanguageSelectionListener, ConfirmationListener, ChangePasswordListener, DeleteAccountListener {
    public static final int DEFAULT_FLAG = 0;

    private static final String TAG = "ParentActivityTAG";

    public FirebaseUser currentUser;
    public DatabaseReference usersRef;

    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView childrenList;
    public RecyclerListAdapter adapter;
    /**
     * A raw list shared with the adapter; refreshChildList passes this same reference to it, so it
     * must be fully populated before that call.
     */
    public ArrayList items;
    public LinearLayout noKidsLayout;

    public String profileImageText;
    public String extraText;
    public String extraTextTwo;
    public LinearLayout contentLayout;
    public ShimmerFrameLayout shimmerContainer;

    public String pendingTitle = "";
    /**
     * Each reference and listener pair is kept so that the listener can be detached later from the
     * exact query it was added to.
     */
    public Query sosAlertsRef;
    public ParentDataListener sosAlertsListener;

    public Query childrenQuery;
    public ParentDataListener childrenListener;

    public Query parentsQuery;
    public ParentDataListener parentsListener;

    /**
     * Set before the token request, so a second pass through onCreate on the same instance does
     * not request the token again.
     */
    public boolean tokenRequested = false;

    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing, so the activity and its live
        // database listeners stay alive.
        moveTaskToBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_signed_in);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        currentUser = auth.getCurrentUser();
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        usersRef = firebaseDatabase.getReference("users");

        contentLayout = findViewById(R.id.linearLayoutParentSignedInActivity);
        shimmerContainer = findViewById(R.id.shimmer_view_container);
        shimmerContainer.startShimmer();
        // The content starts hidden and the shimmer container is shown in its place.
        contentLayout.setVisibility(View.GONE);

        LinearLayout profileHeader = findViewById(R.id.layoutProfileHeader);
        // The same click listener class serves three views here and below, each created with its
        // own selector value.
        profileHeader.setOnClickListener(new ParentMenuClickListener(this, 0));

        noKidsLayout = findViewById(R.id.layoutNoKids);
        Button btnEmptyStateAddChild = findViewById(R.id.btnEmptyStateAddChild);
        btnEmptyStateAddChild.setOnClickListener(new ParentMenuClickListener(this, 1));

        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        childrenList = findViewById(R.id.recyclerViewChilds);
        childrenList.setHasFixedSize(true);
        childrenList.setLayoutManager(new LinearLayoutManager(this));

        // The activity assumes a signed-in user. This email keys the children and parents queries
        // and the swipe-refresh handler.
        String parentEmail = currentUser.getEmail();
        currentUser.getEmail();
        currentUser.getUid();

        listenForChildren(parentEmail);
        listenForParents(parentEmail);

        Intent parentBgService = new Intent(this, ParentNotificationService.class);
        // On Android 8 and later, a service started this way has to promote itself to the
        // foreground within the system time limit.
        ContextCompat.startForegroundService(this, parentBgService);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Runs on every onCreate on Android 14 and later, and opens the system settings page
            // for as long as full-screen-intent access is still denied.
            if (notificationManager != null && !notificationManager.canUseFullScreenIntent()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }

        swipeRefresh.setOnRefreshListener(new SwipeRefreshListener(this, parentEmail));

        FloatingActionButton fab = findViewById(R.id.fabAddChild);

        childrenList.addOnScrollListener(new FabScrollListener(fab));

        fab.setOnClickListener(new ParentMenuClickListener(this, 2));

        String emailText = currentUser.getEmail();
        Query nameQuery = usersRef.child("parents").orderByChild("email").equalTo(emailText);
        // A one-shot read of the same parents node that the live query above watches, with its
        // result handled under a different selector.
        nameQuery.addListenerForSingleValueEvent(new ParentDataListener(this, 5));

        if (!tokenRequested) {
            tokenRequested = true;
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new TokenCompleteListener(this, 1));
        }

        // Covers a launch from an SOS notification. If the activity is already running,
        // onNewIntent handles the new intent instead.
        handleSosIntent(getIntent());
        handleLocationIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both the reference and the listener must be non-null. The SOS pair is set only by
        // listenForSosAlerts, so it may be absent.
        if (sosAlertsRef != null && sosAlertsListener != null) {
            sosAlertsRef.removeEventListener(sosAlertsListener);
        }
        if (childrenQuery != null && childrenListener != null) {
            childrenQuery.removeEventListener(childrenListener);
        }
        if (parentsQuery != null && parentsListener != null) {
            parentsQuery.removeEventListener(parentsListener);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent returns the new one and later removeExtra
        // calls act on it.
        setIntent(intent);
        handleSosIntent(intent);
        handleLocationIntent(intent);
    }

    /**
     * The safe-zone alert (GeoFencingForegroundService) opens that child's location, as the SOS
     * dialog's Real-Time Location button does; the extra is removed so it opens once.
     */
    public void handleLocationIntent(Intent intent) {
        if (intent == null || !intent.getBooleanExtra("OPEN_LOCATION", false)) return;
        intent.removeExtra("OPEN_LOCATION");
        new ChildDialogClickListener(this, intent.getStringExtra("com.jalrenix.app.utils.CHILD_EMAIL_EXTRA"),
                intent.getStringExtra("com.jalrenix.app.utils.CHILD_NAME_EXTRA"), 1).onClick(null, DialogInterface.BUTTON_NEUTRAL);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the deferred action at most once, then clears it so the next resume does not repeat
        // it.
        if (pendingResumeAction != null) {
            pendingResumeAction.run();
            pendingResumeAction = null;
        }
    }

    public void handleSosIntent(Intent intent) {
        // The child-name extra is the only marker of an SOS intent. Without it, nothing is shown.
        if (intent == null || !intent.hasExtra("SOS_CHILD_NAME")) return;

        String childName = intent.getStringExtra("SOS_CHILD_NAME");
        String childEmail = intent.getStringExtra("SOS_CHILD_EMAIL");
        // Missing coordinates default to 0. Only the exact pair 0,0 is treated as "no location"
        // below.
        double latitude = intent.getDoubleExtra("SOS_LATITUDE", 0);
        double longitude = intent.getDoubleExtra("SOS_LONGITUDE", 0);
        // A missing timestamp falls back to the current time, so the dialog still shows a time.
        long timestamp = intent.getLongExtra("SOS_TIMESTAMP", System.currentTimeMillis());
        String senderName = (childName != null && !childName.isEmpty()) ? childName : "Your child";

        String time = new SimpleDateFormat("h:mm a, MMM d", Locale.getDefault()).format(new Date(timestamp));
        // Locale.US keeps a dot as the decimal separator on any device. For example, 12.3456789
        // and 45.6 become "12.34568, 45.60000".
        String locStr = (latitude == 0 && longitude == 0)
                ? "Location not available"
                : String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
        String mapsUrl = (latitude == 0 && longitude == 0)
                ? null
                : "https://www.google.com/maps?q=" + latitude + "," + longitude;

        // Only the name extra is removed, but it is the one handleSosIntent checks, so the same
        // intent cannot raise the dialog a second time, for example on recreation.
        intent.removeExtra("SOS_CHILD_NAME");

        showSosDialog(senderName, childEmail, time, locStr, mapsUrl);
    }

    public void showSosDialog(String childName, String childEmail, String time, String locStr, String mapsUrl) {
        // A dialog needs a live window, so nothing is shown once the activity is finishing or
        // destroyed.
        if (isFinishing() || isDestroyed()) return;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // The dialog is not cancelable, so it closes only through a button. Dismiss has no
            // listener and simply closes it.
            builder.setTitle("\ud83c\udd98 SOS Alert from " + childName + "!")
                    .setMessage(
                            childName + " sent an emergency alert!\n\n" +
                                    "\ud83d\udc64 Child: " + childName + "\n" +
                                    "\ud83d\udd50 Time: " + time + "\n" +
                                    "\ud83d\udccd Location: " + locStr)
                    .setCancelable(false)
                    .setNegativeButton("Dismiss", null);

            if (mapsUrl != null) {
                // The map button is added only when coordinates exist, because mapsUrl is null
                // otherwise.
                builder.setPositiveButton("Open Map", new DialogActionListener(0, this, mapsUrl));
            }

            // The real-time location button is always offered. childEmail may be null if the
            // intent lacked that extra.
            builder.setNeutralButton("Real-Time Location", new ChildDialogClickListener(this, childEmail, childName, 1));

            builder.create().show();

        } catch (Exception e) {
            // Any failure while building or showing the dialog is caught here, with a message
            // prefix and TAG.
            androidx.activity.result.LogAndTextHelpers.logError(e, new StringBuilder("Failed to show SOS dialog: "), TAG);
        }
    }

    public static void listenForSosAlerts(ParentSignedInActivity activity, String parentKey) {
        // The children write their alerts under users/childs/<uid>/sosAlerts; this parent's
        // children are matched on parentEmail, as the child list is.
        activity.sosAlertsRef = activity.usersRef.child("childs")
                .orderByChild("parentEmail").equalTo(activity.currentUser.getEmail());

        activity.sosAlertsListener = new ParentDataListener(activity, 6);
        // The listener is stored on the activity so that onDestroy can detach it.
        activity.sosAlertsRef.addValueEventListener(activity.sosAlertsListener);
    }

    public void listenForChildren(String parentEmail) {
        // Detaches the previous listener first, so repeated calls replace the watcher instead of
        // stacking duplicates.
        if (childrenQuery != null && childrenListener != null) {
            childrenQuery.removeEventListener(childrenListener);
        }

        // Matches every child record whose parentEmail equals the given email exactly.
        childrenQuery = usersRef.child("childs").orderByChild("parentEmail").equalTo(parentEmail);
        childrenListener = new ParentDataListener(this, 7);
        childrenQuery.addValueEventListener(childrenListener);
    }

    public void listenForParents(String parentEmail) {
        if (parentsQuery != null && parentsListener != null) {
            parentsQuery.removeEventListener(parentsListener);
        }

        parentsQuery = usersRef.child("parents").orderByChild("email").equalTo(parentEmail);
        parentsListener = new ParentDataListener(this, 0);
        parentsQuery.addValueEventListener(parentsListener);
    }

    public void refreshChildList() {
        // On the first call, the adapter is created with this activity as its listener. Later
        // calls give the existing adapter the current items list, so the RecyclerView keeps the
        // same adapter.
        if (adapter == null) {
            adapter = new RecyclerListAdapter(ParentSignedInActivity.this, items);
            adapter.callbacks = ParentSignedInActivity.this;
            childrenList.setAdapter(adapter);
        } else {
            adapter.items = items;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLanguageSelected(String language) {
        // Reads the stored language code, defaulting to "en" when none has been saved.
        String currentLang = ParentalControlUtils.getKidSafeString(this, "com.jalrenix.app.utils.APP_LANGUAGE", "en");

        // Only "English" and "Arabic" change the locale, and only when it differs from the stored
        // one. The app is relaunched in every case.
        if (language.equals("English") && !currentLang.equals("en")) {
            AutostartHelper.setAppLanguage(this, "en");
        } else if (language.equals("Arabic") && !currentLang.equals("ar")) {
            AutostartHelper.setAppLanguage(this, "ar");
        }
        
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // CLEAR_TOP removes activities above an existing instance of the launch activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onPasswordChanged(String password) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Uses the current user at call time, and the completion result goes to
        // CompletionListener.
        user.updatePassword(password).addOnCompleteListener(new CompletionListener(this, 3));
    }

    public Runnable pendingResumeAction;

    @Override
    public void onConfirm() {
        ParentalControlUtils.signOutAndReset(this);
    }

    @Override
    public void onDecline() {
    }

    @Override
    public void onChildNameChanged(String childName) {
        ParentalControlUtils.removeParentLink(this, childName);
    }

    public void onLockChild(boolean isChecked, User user) {
        String childEmail = user.getEmail();
        // Must be stored before branching, because applyScreenLock, reached from here or later
        // from scheduleLock, reads this field.
        selectedChildEmail = childEmail;

        if (isChecked) {
            FragmentManager fm = getSupportFragmentManager();
            LockDialogFragment lockDialogFragment = new LockDialogFragment();
            Bundle args = new Bundle();
            args.putString("com.jalrenix.app.utils.CHILD_NAME_EXTRA", user.getName());
            lockDialogFragment.setArguments(args);
            lockDialogFragment.setCancelable(false);
            // The dialog cannot be cancelled and receives the child's name through its arguments
            // bundle.
            lockDialogFragment.show(fm, "PhoneLockDialogFragment");

        } else {
            Toast.makeText(this, getString(R.string.phone_unlocked), Toast.LENGTH_SHORT).show();
            // Unlocking is written as a lock record with a zero window and locked set to false.
            ScreenLock screenLock = new ScreenLock(0L, 0L, false);
            applyScreenLock(screenLock);
        }
    }

    public void scheduleLock(long startMillis, long endMillis) {
        // A 0,0 window means an immediate lock with no schedule. Otherwise, both ends are shown in
        // a long toast.
        if (startMillis == 0 && endMillis == 0) {
            Toast.makeText(this, getString(R.string.phone_locked), Toast.LENGTH_SHORT).show();
        } else {
            DateFormat sdf = new SimpleDateFormat("MMM dd, h:mm a", Locale.getDefault());
            Toast.makeText(this,
                    "Schedule: " + sdf.format(new Date(startMillis)) +
                            " to " + sdf.format(new Date(endMillis)),
                    Toast.LENGTH_LONG).show();
        }

        // Whatever the window, the record written here always has locked set to true.
        ScreenLock screenLock = new ScreenLock(startMillis, endMillis, true);
        applyScreenLock(screenLock);
    }

    public String selectedChildEmail;

    public void applyScreenLock(ScreenLock screenLock) {
        // Finds the child by the email stored in selectedChildEmail. The lock is handed to the
        // one-shot listener along with the result.
        Query childQuery = usersRef.child("childs").orderByChild("email").equalTo(selectedChildEmail);
        childQuery.addListenerForSingleValueEvent(new SnapshotDispatchListener(0, this, screenLock));
    }
}
