/*
 * Parent-side screen for one child. onCreate fills a dashboard header from launch-intent extras,
 * ties each button to a ChildDetailsClickListener index and each feature card to a
 * ChildDetailsMenuClickListener index, and starts single-value Firebase queries on the child and
 * parent records, whose results come back through ChildDetailsDataListener. showFragment swaps the
 * dashboard for a fragment wrapper, and onBackPressed reverses that swap before it ever leaves the
 * screen. updateDeviceStatus turns a heartbeat timestamp into status text and colour, and uses the
 * wasOnline field, kept between calls, to post one offline notification each time a device drops.
 */
package com.jalrenix.app.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.ClipPayload;
import com.jalrenix.app.utils.AutostartHelper;
import com.jalrenix.app.utils.ParentalControlUtils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * ChildDetailsActivity
 *
 * This activity displays the details of a specific child.
 * Parents can view details such as child name, device status, and more.
 * Parents can also delete a child's device from within this activity.
 */
public class ChildDetailsActivity extends AppCompatActivity implements listeners.LanguageSelectionListener, app.callbacks.DeleteAccountListener, listeners.ChangePasswordListener, listeners.ConfirmationListener {
    public static final int DEFAULT_FLAG = 0;
    public static final int initialValue = 0;
    /**
     * Exactly one of these two layouts is meant to be visible: showFragment hides the dashboard
     * and shows the wrapper, and onBackPressed decides what back does by checking which one is
     * showing.
     */
    public LinearLayout dashboardLayout, fragmentWrapper;
    public TextView nameText, deviceStatusText, titleText, fragmentTitleText,
            contentFilteringStatusText, focusModeStatusText, bedtimeStatusText;
    public CircleImageView avatarImage;
    public LinearLayout appsCard, locationCard, activityLogCard, focusModeCard, wellBeingCard, appInstallControlCard, contentFilteringCard, sosHistoryCard, bedtimeCard;
    public ImageButton backToDashboardButton;
    /**
     * The child's node and the live isOnline and lastSync listeners on it, set by
     * ChildDetailsDataListener action 1 and removed in onDestroy.
     */
    public com.google.firebase.database.DatabaseReference statusRef;
    public com.google.firebase.database.ValueEventListener onlineListener, lastSyncListener;

    @Override
    protected void onDestroy() {
        if (statusRef != null) {
            statusRef.child("isOnline").removeEventListener(onlineListener);
            statusRef.child("lastSync").removeEventListener(lastSyncListener);
        }
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        // While a fragment is open, back only returns to the dashboard. Otherwise it starts
        // ParentSignedInActivity. super.onBackPressed is never called, so this activity is not
        // finished here and stays on the back stack.
        if (fragmentWrapper.getVisibility() == View.VISIBLE) {
            fragmentWrapper.setVisibility(View.GONE);
            dashboardLayout.setVisibility(View.VISIBLE);
        } else {
            Intent intent = new Intent(ChildDetailsActivity.this, ParentSignedInActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public final void onConfirm() {
        ParentalControlUtils.signOutAndReset(ChildDetailsActivity.this);
    }

    @Override
    public final void onDecline() {

    }

    // Change the app language and restart from the launcher activity.
    @Override
    public final void onLanguageSelected(String language) {
        // The stored language defaults to "en" when nothing is saved. Only the labels "English"
        // and "Arabic" are recognised, and picking the language already in use sets nothing. The
        // app is still relaunched in every case.
        String currentLanguage = ParentalControlUtils.getKidSafeString(ChildDetailsActivity.this, "com.jalrenix.app.utils.APP_LANGUAGE", "en");
        if (language.equals("English") && !currentLanguage.equals("en"))
            AutostartHelper.setAppLanguage(ChildDetailsActivity.this, "en");
        else if (language.equals("Arabic") && !currentLanguage.equals("ar"))
            AutostartHelper.setAppLanguage(ChildDetailsActivity.this, "ar");
        // getLaunchIntentForPackage gives this app's launcher intent. CLEAR_TOP removes activities
        // above that launcher activity if it is already in the task.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public final void onChildNameChanged(String childName) {
        ParentalControlUtils.removeParentLink(ChildDetailsActivity.this, childName);
    }

    @Override
    public final void onPasswordChanged(String password) {
        // getCurrentUser() is used without a check, so a Firebase user must be signed in. The
        // result arrives asynchronously and CompletionListener handles it with mode 3.
        Task<Void> task = FirebaseAuth.getInstance().getCurrentUser().updatePassword(password);
        task.addOnCompleteListener(new CompletionListener(ChildDetailsActivity.this, 3));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_details);

        // Both layouts must be found before any listener or showFragment call, because those read
        // and toggle their visibility.
        dashboardLayout = findViewById(R.id.layoutDashboard);
        fragmentWrapper = findViewById(R.id.layoutFragmentWrapper);

        ImageButton backButton = findViewById(R.id.btnBack);
        // ChildDetailsClickListener picks its action from this integer, so each index must stay
        // paired with its view: 0 is the back button, 1 settings, 2 back-to-dashboard, 3 delete.
        backButton.setOnClickListener(new ChildDetailsClickListener(this, 0));

        ImageButton settingsButton = findViewById(R.id.btnSettings);
        settingsButton.setOnClickListener(new ChildDetailsClickListener(this, 1));

        titleText = findViewById(R.id.txtTitle);
        avatarImage = findViewById(R.id.imgDashAvatar);
        nameText = findViewById(R.id.txtDashName);
        deviceStatusText = findViewById(R.id.txtDashDevice);

        appsCard = findViewById(R.id.cardApps);
        locationCard = findViewById(R.id.cardLocation);
        activityLogCard = findViewById(R.id.cardActivityLog);
        focusModeCard = findViewById(R.id.cardFocusMode);
        wellBeingCard = findViewById(R.id.cardWellBeing);
        appInstallControlCard = findViewById(R.id.cardAppInstallControl);
        contentFilteringCard = findViewById(R.id.cardContentFiltering);
        contentFilteringStatusText = findViewById(R.id.txtContentFilteringStatus);
        focusModeStatusText = findViewById(R.id.txtFocusModeStatus);

        backToDashboardButton = findViewById(R.id.btnBackToDashboard);
        fragmentTitleText = findViewById(R.id.txtFragmentTitle);

        Intent intent = getIntent();
        String name = intent.getStringExtra("com.jalrenix.app.activities.CHILD_NAME_EXTRA");

        ArrayList<?> stringList = (ArrayList<?>) ClipPayload.getInstance().uri;
        // When ClipPayload holds no uri value, an empty list stands in so the variable is never
        // null.
        if (stringList == null) stringList = new ArrayList<>();

        // The title is the child name, then the upper_dot_s resource, a space and the device
        // resource. For a child named "Sam" it starts with "Sam" followed directly by the
        // upper_dot_s text.
        String titleString = strings.StringFormatter.begin(name).append(getString(R.string.upper_dot_s)).append(" ").append(getString(R.string.device)).toString();

        titleText.setText(titleString);
        nameText.setText(name);

        String photoUrl = intent.getStringExtra("CHILD_PROFILE_IMAGE");
        // A remote image is loaded only for a non-empty URL that is not "default". Picasso shows
        // ic_profile_image while loading and on error. Otherwise an avatar drawable with size
        // argument 150 is generated from the child email, or from the name when no email extra was
        // passed.
        if (photoUrl != null && !photoUrl.isEmpty() && !photoUrl.equals("default")) {
            Picasso.get().load(photoUrl).placeholder(R.drawable.ic_profile_image).error(R.drawable.ic_profile_image).into(avatarImage);
        } else {
            String emailForIdenticon = intent.getStringExtra("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA");
            if (emailForIdenticon == null) emailForIdenticon = name;
            BitmapDrawable placeholder = AppHealthUtils.buildAvatarDrawable(this, 150, emailForIdenticon);
            avatarImage.setImageDrawable(placeholder);
        }

        // This starting text holds until updateDeviceStatus is called, which replaces it and sets
        // its colour.
        deviceStatusText.setText("Device: Offline • Last sync: Unknown");

        // --- BACK BUTTON LOGIC ---
        backToDashboardButton.setOnClickListener(new ChildDetailsClickListener(this, 2));

        Button deleteButton = findViewById(R.id.btnDeleteChildDevice);
        deleteButton.setOnClickListener(new ChildDetailsClickListener(this, 3));

        // Menu indices 0–8 pick each card's screen in ChildDetailsMenuClickListener.
        // setCardEnabled uses index 9 for disabled cards, so new cards must not take 9.
        appsCard.setOnClickListener(new ChildDetailsMenuClickListener(this, 0));
        locationCard.setOnClickListener(new ChildDetailsMenuClickListener(this, 1));

        activityLogCard.setOnClickListener(new ChildDetailsMenuClickListener(this, 2));
        appInstallControlCard.setOnClickListener(new ChildDetailsMenuClickListener(this, 3));
        focusModeCard.setOnClickListener(new ChildDetailsMenuClickListener(this, 4));
        wellBeingCard.setOnClickListener(new ChildDetailsMenuClickListener(this, 5));
        contentFilteringCard.setOnClickListener(new ChildDetailsMenuClickListener(this, 6));
        sosHistoryCard = findViewById(R.id.cardSosHistory);
        sosHistoryCard.setOnClickListener(new ChildDetailsMenuClickListener(this, 7));
        bedtimeCard = findViewById(R.id.cardBedtime);
        bedtimeStatusText = findViewById(R.id.txtBedtimeStatus);
        bedtimeCard.setOnClickListener(new ChildDetailsMenuClickListener(this, 8));

        String childEmail = getIntent().getStringExtra("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA");
        // Each query runs once, and only when its email extra is present. ChildDetailsDataListener
        // gets the matching records in mode 2 here. The same child query runs again below in mode
        // 1, and the parent query in mode 3.
        if (childEmail != null) {
            FirebaseDatabase.getInstance().getReference("users/childs")
                    .orderByChild("email").equalTo(childEmail)
                    .addListenerForSingleValueEvent(new ChildDetailsDataListener(this, 2));
        }

        String parentEmail = getIntent().getStringExtra("com.jalrenix.app.activities.PARENT_EMAIL_EXTRA");
        if (parentEmail != null) {
            FirebaseDatabase.getInstance().getReference("users").child("parents")
                    .orderByChild("email").equalTo(parentEmail)
                    .addListenerForSingleValueEvent(new ChildDetailsDataListener(this, 3));
        }

        // Open straight to the location screen when asked to by the launching intent.
        if ("location".equals(getIntent().getStringExtra("STARTING_TAB"))) {
            // A STARTING_TAB of "location" opens the location fragment during creation, so the
            // dashboard is hidden from the start. A null or other value leaves the dashboard
            // showing.
            showFragment(new app.monitor.LocationFragment(), "Real-Time Location");
        }

        String childEmailForStatus = getIntent().getStringExtra("com.jalrenix.app.activities.CHILD_EMAIL_EXTRA");
        if (childEmailForStatus != null) {
            FirebaseDatabase.getInstance().getReference("users/childs")
                    .orderByChild("email").equalTo(childEmailForStatus)
                    .addListenerForSingleValueEvent(new ChildDetailsDataListener(this, 1));
        }
    }

    /**
     * Passes the fragment and fragmentContainer to a transaction built on the support fragment
     * manager, then switches from dashboard to wrapper and sets the header title. The title also
     * acts as a switch: exactly "Apps Installed" hides the wrapper header and any other title
     * shows it, so callers must pass that literal for the apps screen.
     */
    public final void showFragment(Fragment fragment, String title) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction tx = fragmentManager.beginTransaction();
        tx.replace(R.id.fragmentContainer, fragment);
        tx.commit();

        fragmentTitleText.setText(title);
        dashboardLayout.setVisibility(View.GONE);
        fragmentWrapper.setVisibility(View.VISIBLE);

        LinearLayout headerLayout = findViewById(R.id.layoutWrapperHeader);
        if (headerLayout != null) {
            if ("Apps Installed".equals(title)) {
                headerLayout.setVisibility(View.GONE);
            } else {
                headerLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Null cards are ignored. A disabled card is drawn at 40% opacity, but View.setOnClickListener
     * makes a view clickable again, so taps on it still reach menu index 9. Re-enabling restores
     * opacity, clickability and the card's own menu index.
     */
    public static void setCardEnabled(ChildDetailsActivity act, LinearLayout card, boolean isEnabled) {
        if (card == null) return;
        card.setAlpha(isEnabled ? 1f : 0.4f);
        card.setClickable(isEnabled);
        if (!isEnabled) {
            card.setOnClickListener(new ChildDetailsMenuClickListener(act, 9));
        } else {
            int index = cardMenuIndex(act, card);
            if (index >= 0) card.setOnClickListener(new ChildDetailsMenuClickListener(act, index));
        }
    }

    private static int cardMenuIndex(ChildDetailsActivity act, LinearLayout card) {
        LinearLayout[] cards = {act.appsCard, act.locationCard, act.activityLogCard, act.appInstallControlCard,
                act.focusModeCard, act.wellBeingCard, act.contentFilteringCard, act.sosHistoryCard, act.bedtimeCard};
        for (int i = 0; i < cards.length; i++) {
            if (cards[i] == card) return i;
        }
        return -1;
    }

    /**
     * wasOnline starts true, so the very first update for a device that has been offline for more
     * than 30 minutes already raises the notification.
     */
    public boolean wasOnline = true;
    public String lastStatusText = "";
    public String lastSyncText = "";

    /**
     * When lastSeen is 0 or below, diffMs becomes Long.MAX_VALUE, so a device never seen lands in
     * the offline branch. Online and under 20 min shows green "Active now". Any device under 30
     * min shows amber minutes, even when isChildOnline is false. 30 min and up is red. Example:
     * lastSeen 25 min ago with isChildOnline true gives diffMin 25, which is amber "25 min ago". A
     * future lastSeen gives a negative diffMin.
     */
    public static void updateDeviceStatus(ChildDetailsActivity act, boolean isChildOnline, long lastSeen) {
        long diffMs = lastSeen > 0 ? System.currentTimeMillis() - lastSeen : Long.MAX_VALUE;
        long diffMin = diffMs / 60000;

        String statusText;
        if (isChildOnline && diffMin < 20) {
            statusText = "Device: Online • Active now";
            act.deviceStatusText.setTextColor(0xFF10B981); // Success Green
        } else if (diffMin < 30) {
            statusText = "Device: Online • Last sync: " + diffMin + " min ago";
            act.deviceStatusText.setTextColor(0xFFF59E0B); // Warning Amber
        } else {
            if (lastSeen > 0) {
                // "hh:mm a" gives a 12-hour clock time with no date, so a sync from an earlier day
                // shows only its time.
                String timeFmt = DateFormat.format("hh:mm a", lastSeen).toString();
                statusText = diagnostics.DiagnosticLog.join("Device: Offline • Last sync: ", timeFmt);
            } else {
                statusText = "Device: Offline • Never synced";
            }
            act.deviceStatusText.setTextColor(0xFFEF4444); // Danger Red
        }
        act.deviceStatusText.setText(statusText);

        // Notify the parent when a device that was online has had no heartbeat for more than 30 minutes.
        if (!isChildOnline && act.wasOnline && lastSeen > 0 && diffMin > 30) {
            try {
                String childName = act.getIntent().getStringExtra("com.jalrenix.app.activities.CHILD_NAME_EXTRA");
                if (childName == null) childName = "Your child";
                NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    // On Android O and above, a notification posted to a channel that does not
                    // exist is not shown. The channel from the AppNotificationChannels helpers is therefore registered
                    // first, and the builder below posts to the id "child_offline".
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        com.google.firebase.messaging.AppNotificationChannels.beforeChannelCreated();
                        NotificationChannel ch = com.google.firebase.messaging.AppNotificationChannels.childOfflineChannel();
                        com.google.firebase.messaging.AppNotificationChannels.describeChildOfflineChannel(ch);
                        nm.createNotificationChannel(ch);
                    }
                    Intent ddIntent = new Intent(act, ChildDetailsActivity.class);
                    ddIntent.putExtras(act.getIntent());
                    ddIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and above.
                    // Request code 0 with UPDATE_CURRENT reuses a single PendingIntent.
                    PendingIntent pi = PendingIntent.getActivity(act, 0, ddIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Builder b = new NotificationCompat.Builder(act, "child_offline");
                    b.setSmallIcon(R.drawable.ic_kidsafe);
                    b.setContentTitle("\u26a0\ufe0f " + childName + "'s device is offline");
                    b.setContentText("No heartbeat for " + diffMin + " minutes. The app may have been stopped.");
                    b.setPriority(NotificationCompat.PRIORITY_HIGH);
                    b.setContentIntent(pi);
                    b.setAutoCancel(true);
                    // With the fixed id 8899, a newer offline notice replaces the earlier one
                    // instead of stacking, whichever child it is for.
                    nm.notify(8899, b.build());
                }
            } catch (Exception e) {
                // If building or posting the notice fails, the error is only logged, and wasOnline
                // is still updated below.
                android.util.Log.e("ChildDetailsTAG", "Failed to send offline notification", e);
            }
        }

        // This is stored after the check, so the next call compares against this reading. A
        // reading without a sync time (the isOnline event that comes before lastSync) is not
        // kept, so it cannot hide the offline notice from the first full reading.
        if (lastSeen > 0) act.wasOnline = isChildOnline;
    }
}
