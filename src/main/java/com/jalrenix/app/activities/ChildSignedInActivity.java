/*
 * This activity is the child's home screen. On create it sends a first-run device to the
 * permissions screen and a signed-out user away. Otherwise it starts the foreground service,
 * attaches realtime-database listeners for connectivity, apps and focus-mode policy, and loads
 * three profile fields of the child. Screen time is rebuilt from usage events by
 * queryScreenTimeByApp on a single background thread, and refreshScreenTime gates overlapping runs
 * with two atomic flags. onResume drives the periodic refresh, the SOS check and the token
 * refresh, and onPause and onDestroy undo them. Static volatile fields share resume, SOS,
 * VPN-consent and lifecycle state across instances.
 */
package com.jalrenix.app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.background.BackgroundTask;

import callbacks.ActivityCallback;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.App;
import com.jalrenix.app.services.ContentFilteringVpnService;
import com.jalrenix.app.services.MainForegroundService;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.AppUpdateManager;
import com.jalrenix.app.utils.ChildRemoteConfigFlags;
import com.jalrenix.app.utils.GrantWindowStore;
import com.jalrenix.app.utils.AutostartHelper;
import com.jalrenix.app.utils.ParentalControlUtils;
import com.jalrenix.app.utils.TunnelDetector;
import com.jalrenix.app.utils.ActivationGuard;

import handlers.SwipeRefreshCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChildSignedInActivity extends AppCompatActivity
        implements listeners.LocationPermissionListener, listeners.DialogListener {

    private static final String TAG = "ChildSignedInTAG";

    /** Single background worker for screen-time queries. */
    public static final ExecutorService executor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory(0));



    public String childUid;
    public FirebaseUser currentUser;

    public FrameLayout toolbar;
    public DatabaseReference usersRef;

    public LinearLayout sosFallbackLayout;
    public LinearLayout appTimeListLayout;

    public SwipeRefreshLayout swipeRefresh;

    /**
     * Holds the dialog returned by ActivationGuard.showRearmAdminDialog. showRearmOfferIfNeeded uses it
     * to skip while an offer is visible, and onDestroy uses it to dismiss the offer.
     */
    public AlertDialog rearmOfferDialog = null;

    /** Coalesces overlapping screen-time refreshes into one running query plus one pending. */
    public final AtomicBoolean isRefreshing = new AtomicBoolean(false);
    public final AtomicBoolean refreshPending = new AtomicBoolean(false);

    /**
     * Null means no value has been seen yet. Both SOS methods test it with Boolean.FALSE.equals,
     * so only an explicit false counts as offline and null does not.
     */
    public volatile Boolean isConnected = null;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single shared instance, so scheduleSosCheck can remove a pending post before posting again
     * and keep at most one retry queued.
     */
    public final ChildSignedInRunnable sosRetryRunnable = new ChildSignedInRunnable(this, 2);

    public final ArrayList appList = new ArrayList<>();

    public String childName = "Your child";

    public int counter = 0;
    public long lastTimestamp = 0L;

    public TextView totalScreenTimeText, noTimeLimitsText;
    public TextView blockedCountText, limitedCountText, focusModeStatusText, safeBrowsingStatusText;

    /**
     * Both are created at the very end of onCreate. onResume and onPause null-check them, so an
     * onCreate that returned early leaves the periodic refresh off.
     */
    public Handler refreshHandler;
    public ChildSignedInRunnable refreshRunnable;

    /**
     * Each listener is kept with the reference it was added to, so onDestroy can remove it from
     * that same reference.
     */
    public ChildStatusListener appsListener;
    public DatabaseReference appsQuery;

    public ChildStatusListener focusListener;
    public DatabaseReference focusQuery;

    public TextView sosStatusText;
    public FrameLayout sosButton;
    public ChildStatusListener connectedListener;
    public DatabaseReference connectedQuery;

    public TextView greetingText, greetingSubText;

    /** Elapsed-realtime of the last VPN consent request; repeats within 2 s are dropped. */
    public static volatile long lastVpnRequestMillis;

    /**
     * Static, so it reflects whichever instance was last resumed or paused. showRearmOfferIfNeeded
     * requires it to be true.
     */
    public static volatile boolean isResumed;

    /**
     * Elapsed-realtime stamp set when the consent dialog returns under request code 1001, or when
     * a re-request throws.
     */
    public static volatile long vpnConsentAnsweredAt;

    /**
     * Read by scheduleSosCheck and showSosOfflineFallback as an offline signal alongside
     * isConnected.
     */
    public static volatile boolean offlineFlag;

    /**
     * Gate for scheduleSosCheck. onResume only calls that method when this is true.
     */
    public static volatile boolean pollingActive;

    /**
     * Number of started instances, raised in onStart and lowered in onStop, where it is clamped at
     * zero.
     */
    public static volatile int startedCount;

    public static volatile long lastStoppedAt;

    /**
     * Elapsed-realtime base of the 10-second SOS window in scheduleSosCheck.
     */
    public static volatile long lastSosCheckMillis;

    /**
     * Wall-clock milliseconds of the last ID-token fetch. It throttles onResume to one fetch per 5
     * minutes across all instances.
     */
    public static long lastTokenRefreshAt;

    /**
     * Passed to AutostartHelper.showSosOptions when the offline fallback is drawn.
     */
    public static volatile double sosLatitude;
    public static volatile double sosLongitude;

    /**
     * Points at the instance most recently created or resumed. getActiveInstance reads it.
     */
    public static WeakReference activityRef;

    /**
     * On M and later a network counts only if it has both INTERNET and VALIDATED, so a connected
     * but unverified network reads as offline. A missing ConnectivityManager or any exception
     * returns true, so a lookup error never triggers the offline path by itself.
     */
    public final boolean hasInternetConnection() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectivityManager cm = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) return true;
                Network network = cm.getActiveNetwork();
                if (network == null) return false;
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                return caps != null
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
            // Below M, the answer comes from AppHealthUtils.isNetworkConnected.
            return AppHealthUtils.isNetworkConnected(this);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Picks the wording from the local hour: before 12 is morning, 12 to 16 is afternoon, 17
     * onward is evening, so 16:59 is afternoon and 17:00 is evening. The name suffix is ", " plus
     * the first space-separated word of the display name.
     */
    public final void updateGreeting() {
        if (greetingText == null) return;
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        String name = "";
        if (currentUser != null && currentUser.getDisplayName() != null && !currentUser.getDisplayName().isEmpty()) {
            // If the display name begins with a space, split yields an empty first element and the
            // suffix is just ", ".
            name = ", " + currentUser.getDisplayName().split(" ")[0];
        }
        if (hour < 12) {
            greetingText.setText("Good morning" + name + "!");
            if (greetingSubText != null) greetingSubText.setText("Start your day right ☀️");
        } else if (hour < 17) {
            greetingText.setText("Good afternoon" + name + "!");
            if (greetingSubText != null) greetingSubText.setText("Here's your screen time today");
        } else {
            greetingText.setText("Good evening" + name + "!");
            if (greetingSubText != null) greetingSubText.setText("Almost bedtime — wind down 🌙");
        }
    }

    /**
     * Any one of three signals selects the offline wording, otherwise the "still trying" wording
     * is shown. Either way the SOS button is re-enabled, faded back to full opacity, and the
     * fallback contacts are drawn. It needs the views set in onCreate.
     */
    public final void showSosOfflineFallback() {
        boolean deviceStillOffline = offlineFlag || Boolean.FALSE.equals(isConnected) || !hasInternetConnection();
        sosStatusText.setVisibility(View.VISIBLE);
        sosStatusText.setText(deviceStillOffline
                ? "📵 No internet — your alert is saved and will send automatically "
                + "when you're back online. You can call or text your parent now:"
                : "⏳ Still trying to reach your parent — your alert is saved and "
                + "will keep sending. You can also call or text them now:");
        sosStatusText.setTextColor(ContextCompat.getColor(this, R.color.warning_orange));

        sosButton.setEnabled(true);
        sosButton.animate().alpha(1.0f).setDuration(200).start();

        AutostartHelper.showSosOptions(this, sosFallbackLayout, childName, sosLatitude, sosLongitude);

        Log.w(TAG, "SOS offline fallback shown (offline=" + deviceStillOffline + ")");
    }

    /**
     * Told when SOS is tapped again while the last alert (under a minute old) is still being
     * delivered: the status line says so instead of sending a second alert.
     */
    public final void showSosAlreadyActive() {
        sosStatusText.setVisibility(View.VISIBLE);
        sosStatusText.setText("\ud83d\udea8 Your alert was just sent \u2014 your parent is being notified. "
                + "You can send another one in a minute.");
        sosStatusText.setTextColor(ContextCompat.getColor(this, R.color.warning_orange));
    }

    /**
     * Shows at most one re-arm offer. It skips when the activity is finishing, destroyed or not
     * resumed, when the previous offer is still showing, when ActivationGuard already has a PIN
     * dialog, or when the password-validation fragment is attached. If showing throws, the error
     * is logged and rearmOfferDialog keeps its previous value.
     */
    public final void showRearmOfferIfNeeded() {
        if (!isFinishing() && !isDestroyed() && isResumed) {
            Dialog dialog = rearmOfferDialog;
            if (dialog != null && dialog.isShowing()) return;
            if (ActivationGuard.hasRearmPinDialog(this)) return;
            if (getSupportFragmentManager().findFragmentByTag(
                    "com.jalrenix.app.utils.PASSWORD_VALIDATION_DIALOG_FRAGMENT_TAG") != null) return;
            try {
                rearmOfferDialog = ActivationGuard.showRearmAdminDialog(this, new ChildSignedInRunnable(this, 5));
                Log.w(TAG, "R6V-D3: device admin is off — offered the parent-PIN re-arm (the system screen is not opened)");
            } catch (Exception e) {
                androidx.activity.result.LogAndTextHelpers.logStepFailure(e, new StringBuilder("R6V-D3: re-arm offer could not show: "), TAG);
            }
        }
    }

    /** The live instance if one is still usable, otherwise this one. */
    public final ChildSignedInActivity getActiveInstance() {
        WeakReference ref = activityRef;
        ChildSignedInActivity activity = ref != null ? (ChildSignedInActivity) ref.get() : null;
        return activity == null || activity.isFinishing() || activity.isDestroyed() ? this : activity;
    }

    /**
     * Chooses between showing the fallback now and checking again later. Any offline signal, or 10
     * s elapsed since lastSosCheckMillis, shows the fallback. Otherwise the retry is posted for
     * the rest of the window, never sooner than 250 ms. For example, 3,000 ms elapsed gives a
     * 7,000 ms delay and 9,900 ms elapsed gives 250 ms.
     */
    public final void scheduleSosCheck() {
        if (!pollingActive || isFinishing()) return;
        long elapsed = SystemClock.elapsedRealtime() - lastSosCheckMillis;
        boolean suspectOffline = offlineFlag || Boolean.FALSE.equals(isConnected) || elapsed >= 10_000L;
        if (suspectOffline) {
            showSosOfflineFallback();
        } else {
            // Removing before posting keeps repeated calls down to one pending retry.
            mainHandler.removeCallbacks(sosRetryRunnable);
            mainHandler.postDelayed(sosRetryRunnable, Math.max(250L, 10_000L - elapsed));
        }
    }

    /**
     * Collects the system handles on the calling thread, then hands the query to the shared
     * executor. A failure while collecting the handles returns before either flag is touched.
     */
    public final void refreshScreenTime() {
        UsageStatsManager usageStatsManager;
        PackageManager pm;
        String ownPackage;
        try {
            usageStatsManager =
                    (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            if (usageStatsManager == null) return;
            pm = getPackageManager();
            ownPackage = getPackageName();
        } catch (Exception e) {
            androidx.activity.result.LogAndTextHelpers.logError(e, new StringBuilder("Failed to refresh screen time: "), TAG);
            return;
        }

        // Only the caller that flips isRefreshing from false to true starts a query. A caller
        // arriving while a query runs just marks refreshPending and returns.
        if (!isRefreshing.compareAndSet(false, true)) {
            refreshPending.set(true);
            return;
        }
        try {
            executor.execute(new BackgroundTask(this, usageStatsManager, pm, ownPackage, 3));
        } catch (Exception e) {
            // The flag is reset when execute throws, otherwise every later refresh would be
            // refused.
            isRefreshing.set(false);
            androidx.activity.result.LogAndTextHelpers.logError(e, new StringBuilder("Failed to refresh screen time: "), TAG);
        }
    }

    /**
     * Rebuilds today's foreground time per package from the raw event stream since local midnight.
     * It returns a map of package to milliseconds and writes the sum into totalTimeOut[0], which
     * must have at least one slot. A session starts on MOVE_TO_FOREGROUND of a tracked package. It
     * ends on the next foreground switch, on the package's own MOVE_TO_BACKGROUND, or on
     * screen-off or keyguard.
     */
    public static HashMap queryScreenTimeByApp(UsageStatsManager usageStatsManager,
                                               PackageManager pm,
                                               String ownPackage,
                                               long[] totalTimeOut) {
        // The start is local midnight today, so the window resets each day in the device's time
        // zone.
        Calendar startCal = Calendar.getInstance();
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        long startTime = startCal.getTimeInMillis();
        long endTime = System.currentTimeMillis();

        UsageEvents events = usageStatsManager.queryEvents(startTime, endTime);
        UsageEvents.Event event = new UsageEvents.Event();
        HashMap usageMap = new HashMap<>();
        String currentPackage = null;
        long sessionStart = 0;
        long totalTime = 0;
        // Tracks the newest event time; the tail step uses it to detect a quiet stream.
        long lastEventTimestamp = startTime;

        // Starts true so a session with no screen events in the window is still counted to the
        // end. Only screen-off or lock clears it.
        boolean sessionOpen = true;

        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            int type = event.getEventType();
            if (event.getTimeStamp() > lastEventTimestamp) {
                lastEventTimestamp = event.getTimeStamp();
            }
            boolean interactiveStart = (type == UsageEvents.Event.SCREEN_INTERACTIVE
                    || type == UsageEvents.Event.KEYGUARD_HIDDEN);

            boolean interactiveStop = (type == UsageEvents.Event.SCREEN_NON_INTERACTIVE
                    || type == UsageEvents.Event.KEYGUARD_SHOWN);

            if (interactiveStart) {
                sessionOpen = true;
            } else if (interactiveStop) {
                // Screen off or locked: the running session ends here.
                if (currentPackage != null) {
                    long t = event.getTimeStamp() - sessionStart;
                    // Only spans strictly between 0 and 24 hours are added; zero, negative or
                    // longer spans are dropped. The same check guards every addition below.
                    if (t > 0 && t < 86400000L) {
                        usageMap.put(currentPackage, (Long) usageMap.getOrDefault(currentPackage, 0L) + t);
                        totalTime += t;
                    }
                    currentPackage = null;
                }
                sessionOpen = false;
            }
            // Any foreground switch closes the running session at this event's time, even when the
            // new package turns out to be untracked.
            if (type == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                if (currentPackage != null) {
                    long t = event.getTimeStamp() - sessionStart;
                    if (t > 0 && t < 86400000L) {
                        usageMap.put(currentPackage, (Long) usageMap.getOrDefault(currentPackage, 0L) + t);
                        totalTime += t;
                    }
                }
                currentPackage = event.getPackageName();

                // The app's own package is never counted, nor any package whose name contains
                // "systemui" or "launcher".
                boolean shouldTrack = currentPackage != null &&
                        !currentPackage.equals(ownPackage) &&
                        !currentPackage.contains("systemui") &&
                        !currentPackage.contains("launcher");

                if (shouldTrack) {
                    boolean hasLauncherActivity = false;
                    try {
                        // A package without a launch intent is not counted, and a lookup that
                        // throws is treated the same way.
                        Intent launchIntent = pm.getLaunchIntentForPackage(currentPackage);
                        hasLauncherActivity = (launchIntent != null);
                    } catch (Exception ignored) {}

                    // Clearing currentPackage means the time until the next foreground event goes
                    // to no one.
                    if (!hasLauncherActivity) {
                        currentPackage = null;
                    } else {
                        sessionStart = event.getTimeStamp();
                    }
                } else {
                    currentPackage = null;
                }
            } else if (type == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                if (currentPackage != null) {
                    String pkg = event.getPackageName();
                    if (pkg != null && pkg.equals(currentPackage)) {
                        long t = event.getTimeStamp() - sessionStart;
                        if (t > 0 && t < 86400000L) {
                            usageMap.put(currentPackage, (Long) usageMap.getOrDefault(currentPackage, 0L) + t);
                            totalTime += t;
                        }
                        currentPackage = null;
                    }
                }
            }
        }
        if (currentPackage != null && sessionOpen) {
            // App still in front: if the event stream went quiet for over 5 minutes, stop at the last event.
            long endAt;
            // Example: the session started at 9:50, the last event was at 10:00 and it is now
            // 10:20. The 20-minute gap exceeds 5 minutes, so 10 minutes count instead of 30. With
            // a 3-minute gap, the whole span up to now counts. When the foreground event itself
            // was the last event, lastEventTimestamp equals sessionStart and the span always runs
            // to now.
            if (endTime - lastEventTimestamp > 300000L
                    && lastEventTimestamp > sessionStart) {
                endAt = lastEventTimestamp;
            } else {
                endAt = endTime;
            }
            long t = endAt - sessionStart;
            if (t > 0 && t < 86400000L) {
                usageMap.put(currentPackage, (Long) usageMap.getOrDefault(currentPackage, 0L) + t);
                totalTime += t;
            }
        }
        totalTimeOut[0] = totalTime;
        return usageMap;
    }

    /**
     * A single shared instance, so a repeated re-request can cancel the earlier post before
     * posting again.
     */
    public final ChildSignedInRunnable vpnRetryRunnable = new ChildSignedInRunnable(this, 3);

    /**
     * Acts only on intents carrying RE_REQUEST_VPN set to true, and removes the extra first so the
     * same Intent object cannot trigger twice. A null result from VpnService.prepare means consent
     * is already granted, so the VPN service is started directly. Otherwise a second request
     * within 2 s of the last is deferred 1.2 s on the decor view instead of opening another
     * dialog.
     */
    public final void handleVpnReRequest(Intent intent) {
        try {
            if (intent == null ||
                    !intent.getBooleanExtra("RE_REQUEST_VPN", false)) return;
            intent.removeExtra("RE_REQUEST_VPN");

            Intent consent = VpnService.prepare(this);
            if (consent == null) {
                Intent vpn = new Intent(this, ContentFilteringVpnService.class);
                vpn.setAction("com.jalrenix.app.services.START");
                ContextCompat.startForegroundService(this, vpn);
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // A stored stamp later than now is not treated as recent, so it cannot suppress a
            // request.
            if (lastVpnRequestMillis > 0 && now >= lastVpnRequestMillis
                    && now - lastVpnRequestMillis < 2_000) {
                Log.w(TAG, "D45-b: RE_REQUEST_VPN duplicate within 2 s — the consent dialog is already up");
                View decor = getWindow().getDecorView();
                decor.removeCallbacks(vpnRetryRunnable);
                decor.postDelayed(vpnRetryRunnable, 1200);
                return;
            }
            Log.w(TAG, "D45-b: RE_REQUEST_VPN received — showing the system VPN consent dialog");
            // The stamp is set before the dialog launches, so a duplicate arriving at once is
            // caught by the check above.
            lastVpnRequestMillis = now;
            GrantWindowStore.openGrantWindow(this);
            startActivityForResult(consent, 1001);

        } catch (Exception e) {
            // A failure is stamped like an answered dialog, the same way onActivityResult handles
            // code 1001.
            vpnConsentAnsweredAt = SystemClock.elapsedRealtime();
            Log.e(TAG, "D45-b: VPN consent re-request failed", e);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_signed_in);

        // The default is true, so a device with no stored flag goes to PermissionsActivity and
        // this instance finishes.
        if (ParentalControlUtils.readKidSafeBoolean(
                this, "com.jalrenix.app.utils.CHILD_FIRST_LAUNCH", true)) {
            startActivity(new Intent(this, PermissionsActivity.class));
            finish();
            return;
        }
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();
        if (currentUser == null) { finish(); return; }
        String childEmail = currentUser.getEmail();
        childUid = currentUser.getUid();
        usersRef = FirebaseDatabase.getInstance().getReference("users");
        // Runs after childUid and usersRef are set. It only needs the window's decor view, not the
        // views found below.
        handleVpnReRequest(getIntent());
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new TokenCompleteListener(this, 0));
        toolbar = findViewById(R.id.toolbar);
        TextView txtTitle = findViewById(R.id.txtTitle);
        sosButton = findViewById(R.id.btnSos);
        sosStatusText = findViewById(R.id.txtSosStatus);
        sosFallbackLayout = findViewById(R.id.layoutSosFallback);
        activityRef = new WeakReference<>(this);
        totalScreenTimeText = findViewById(R.id.txtTotalScreenTime);
        appTimeListLayout = findViewById(R.id.layoutAppTimeList);
        noTimeLimitsText = findViewById(R.id.txtNoTimeLimits);
        blockedCountText = findViewById(R.id.txtBlockedCount);
        limitedCountText = findViewById(R.id.txtLimitedCount);
        focusModeStatusText = findViewById(R.id.txtFocusModeStatus);
        safeBrowsingStatusText = findViewById(R.id.txtSafeBrowsingStatus);
        greetingText = findViewById(R.id.txtGreeting);
        greetingSubText = findViewById(R.id.txtGreetingSub);
        ProgressBar progressScreenTime = findViewById(R.id.progressScreenTime);
        TextView txtTimeRemaining = findViewById(R.id.txtTimeRemaining);
        findViewById(R.id.cardAppTimeLimits);
        updateGreeting();
        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeColors(
                getResources().getColor(R.color.primary_blue),
                getResources().getColor(R.color.teal_accent),
                getResources().getColor(R.color.secondary_blue)
        );
        swipeRefresh.setOnRefreshListener(new SwipeRefreshCallback(this, 17));
        toolbar.setOnClickListener(new PanicButtonListener(this, 0));
        try {
            Intent svc = new Intent(this, MainForegroundService.class);
            svc.putExtra("childEmail", childEmail);
            ContextCompat.startForegroundService(this, svc);
        } catch (Exception e) {
            androidx.activity.result.LogAndTextHelpers.logError(e, new StringBuilder("Failed to start MainForegroundService: "), TAG);
        }
        // Cleared only after the service start was attempted, so later launches skip the
        // permissions screen.
        ParentalControlUtils.putKidSafeBoolean(this, "com.jalrenix.app.utils.CHILD_FIRST_LAUNCH", false);
        if (!AppHealthUtils.isNetworkConnected(this)) {
            Toast.makeText(this, getResources().getString(R.string.you_re_offline_ncheck_your_connection_and_try_again), Toast.LENGTH_LONG).show();
        }
        sosButton.setOnClickListener(new PanicButtonListener(this, 1));
        try {
            connectedQuery = FirebaseDatabase.getInstance().getReference(".info/connected");
            connectedListener = new ChildStatusListener(this, 0);
            connectedQuery.addValueEventListener(connectedListener);
        } catch (Exception e) {
            Log.e(TAG, "SOS .info/connected listener could not be attached", e);
        }
        // The three fields load in parallel. pending and failed are one-element arrays, so every
        // loader shares the same counter, which starts at the number of fields, and the same
        // failure flag.
        String[] fields = {"name", "parentUid", "parentEmail"};
        ActivityCallback callback = new ActivityCallback(this, 7);
        HashMap results = new HashMap<>();
        int[] pending = {fields.length};
        boolean[] failed = {false};
        for (String field : fields) {
            usersRef.child("childs").child(childUid).child(field)
                    .addListenerForSingleValueEvent(new ChildDataLoader(results, field, pending, failed, callback));
        }
        listenToApps();
        listenToFocusMode();
        AppUpdateManager appUpdateManager = new AppUpdateManager(this);
        appUpdateManager.checkForUpdate();
        new Thread(new ChildSignedInRunnable(this, 0)).start();
        // Created last; see the note on refreshHandler about the early returns above.
        refreshHandler = new Handler(Looper.getMainLooper());
        refreshRunnable = new ChildSignedInRunnable(this, 1);
    }

    /**
     * Attaches a persistent listener on childs/<uid>/apps. It needs usersRef and childUid from
     * onCreate.
     */
    public final void listenToApps() {
        appsQuery = usersRef.child("childs").child(childUid).child("apps");
        appsListener = new ChildStatusListener(this, 2);
        appsQuery.addValueEventListener(appsListener);
    }

    /**
     * Same pattern as listenToApps, for childs/<uid>/focusModePolicy.
     */
    public final void listenToFocusMode() {
        focusQuery = usersRef.child("childs").child(childUid).child("focusModePolicy");
        focusListener = new ChildStatusListener(this, 3);
        focusQuery.addValueEventListener(focusListener);
    }

    /**
     * Lists only apps with a positive daily limit, with the minutes left rounded up. Usage comes
     * from appUsageMap in milliseconds, keyed by package name. The list views are rebuilt from
     * scratch on every call.
     */
    public final void showAppTimeLimits(ArrayList apps, HashMap appUsageMap) {
        appTimeListLayout.removeAllViews();
        ArrayList appsWithLimits = new ArrayList<>();
        for (Object entry : apps) {
            App app = (App) entry;
            if (app != null && app.getDailyLimitMinutes() > 0) {
                String appName = app.getAppName() != null ? app.getAppName() : app.getPackageName();
                // A package with no recorded usage counts as 0 ms.
                long usedMillis = (long) appUsageMap.getOrDefault(app.getPackageName(), 0L);
                long usedSeconds = usedMillis / 1000;
                long limitSeconds = (long) app.getDailyLimitMinutes() * 60;
                long remainingSeconds = limitSeconds - usedSeconds;
                if (remainingSeconds < 0) remainingSeconds = 0;
                // Rounds up to whole minutes. With a 30-minute limit and 29 min 1 s used, 59 s
                // remain, and (59+59)/60 gives 1. Exactly 0 s remaining gives 0, which shows
                // "Time's up".
                long remainingMinutes = (remainingSeconds + 59) / 60;
                appsWithLimits.add(new String[]{appName, String.valueOf(remainingMinutes)});
            }
        }
        if (appsWithLimits.isEmpty()) {
            noTimeLimitsText.setVisibility(View.VISIBLE);
            return;
        }
        noTimeLimitsText.setVisibility(View.GONE);
        for (Object item : appsWithLimits) {
            String[] data = (String[]) item;
            String appName = data[0];
            long remainingMins = Long.parseLong(data[1]);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // 6 dp of vertical padding, converted to pixels by the screen density.
            row.setPadding(0, (int) (6 * getResources().getDisplayMetrics().density), 0, (int) (6 * getResources().getDisplayMetrics().density));
            TextView nameTv = new TextView(this);
            nameTv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            nameTv.setText(appName);
            nameTv.setTextSize(13f);
            nameTv.setTextColor(ContextCompat.getColor(this, R.color.text_slate_dark));
            TextView remainingTv = new TextView(this);
            remainingTv.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // 0 minutes is shown in red, 1 to 5 minutes in orange, and more in green as hours and
            // minutes. For example, 90 gives "1h 30m left", 120 gives "2h left" and 45 gives "45m
            // left".
            if (remainingMins == 0) {
                remainingTv.setText("Time's up");
                remainingTv.setTextColor(ContextCompat.getColor(this, R.color.danger_red));
            } else if (remainingMins <= 5) {
                remainingTv.setText(remainingMins + " min left");
                remainingTv.setTextColor(ContextCompat.getColor(this, R.color.warning_orange));
            } else {
                long h = remainingMins / 60;
                long m = remainingMins % 60;
                String timeStr = h > 0 && m > 0 ? h + "h " + m + "m" : h > 0 ? h + "h" : m + "m";
                remainingTv.setText(timeStr + " left");
                remainingTv.setTextColor(ContextCompat.getColor(this, R.color.success_green));
            }
            remainingTv.setTextSize(13f);
            remainingTv.setTypeface(null, android.graphics.Typeface.BOLD);
            row.addView(nameTv);
            row.addView(remainingTv);
            appTimeListLayout.addView(row);
        }
    }

    /**
     * Leftover seconds are dropped. 3,725 gives "1h 2m", 3,600 gives "1h" and 59 gives "0m".
     */
    public final String formatDuration(long totalSeconds) {
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        if (hours > 0 && minutes > 0) return hours + "h " + minutes + "m";
        if (hours > 0) return hours + "h";
        return minutes + "m";
    }

    @Override
    public final void openLocationSettings(int request) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    @Override
    public final void onRequestCanceled(int request) {
        Toast.makeText(this, getString(R.string.canceled), Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onPinVerified() {
        // While a re-arm PIN dialog is pending, this opens device-admin activation under code 4713
        // instead of settings. The result comes back to onActivityResult.
        if (ActivationGuard.hasRearmPinDialog(this)) {
            ActivationGuard.openDeviceAdminActivation(this, 4713);
            return;
        }
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 4713 goes to ActivationGuard.onRearmResult. For code 1001 the answer is stamped
        // whatever the outcome, but the VPN service starts only on RESULT_OK.
        if (requestCode == 4713) {
            ActivationGuard.onRearmResult(this, resultCode);
        } else if (requestCode == 1001) {
            vpnConsentAnsweredAt = SystemClock.elapsedRealtime();
            Log.w(TAG, "R5V-D1: VPN consent dialog answered ("
                    + (resultCode == Activity.RESULT_OK ? "allowed" : "not allowed")
                    + ") — the pause hold may re-assert");
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(this, ContentFilteringVpnService.class);
                intent.setAction("com.jalrenix.app.services.START");
                ContextCompat.startForegroundService(this, intent);
            }
        } else if (requestCode == 38) {
        }
    }

    @Override
    public final void onDestroy() {
        // Detaches all three database listeners, cancels the SOS retry, and dismisses any re-arm
        // offer.
        super.onDestroy();
        if (appsQuery != null && appsListener != null) appsQuery.removeEventListener(appsListener);
        if (focusQuery != null && focusListener != null) focusQuery.removeEventListener(focusListener);
        if (connectedQuery != null && connectedListener != null)
            connectedQuery.removeEventListener(connectedListener);
        mainHandler.removeCallbacks(sosRetryRunnable);
        if (rearmOfferDialog != null && rearmOfferDialog.isShowing()) {
            try { rearmOfferDialog.dismiss(); } catch (Exception ignored) {}
        }
        rearmOfferDialog = null;

        // Ends the admin re-arm only when this exact instance opened it and is not being recreated
        // for a configuration change, so a rotation keeps the re-arm going.
        if (!isChangingConfigurations()
                && ActivationGuard.sReArmSinceMs != 0
                && ActivationGuard.sReArmOriginActivity != null
                && ActivationGuard.sReArmOriginActivity.get() == this) {
            ActivationGuard.endAdminRearm(
                    "the activity that opened the activation screen was destroyed");
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent from here on.
        setIntent(intent);
        handleVpnReRequest(intent);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Clearing it blocks re-arm offers while the activity is paused.
        isResumed = false;
        if (refreshHandler != null && refreshRunnable != null) {
            // Cancels the pending 30-second refresh posted in onResume.
            refreshHandler.removeCallbacks(refreshRunnable);
        }
    }

    @Override
    public final void onResume() {
        // An invalid session sends the user to login in a fresh task and finishes this instance.
        // Otherwise the method marks the activity resumed, updates activityRef, rechecks SOS, sets
        // the safe-browsing label, and throttles the token fetch. It then refreshes screen time at
        // once, schedules another refresh in 30 s, and posts a further task 5 s later.
        super.onResume();
        if (AutostartHelper.isSessionInvalid(this)) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }
        isResumed = true;
        activityRef = new WeakReference<>(this);
        if (pollingActive) scheduleSosCheck();
        if (safeBrowsingStatusText != null) {
            try {
                // The flag defaults to true. Any error below leaves the label unchanged.
                if (ChildRemoteConfigFlags.getFlag("child_vpn_tunnel_truth", true)) {
                    boolean tunnelDown = TunnelDetector.isTunnelDown();
                    safeBrowsingStatusText.setText(tunnelDown ? "OFF" : "ON");
                    safeBrowsingStatusText.setTextColor(ContextCompat.getColor(this,
                            tunnelDown
                                    ? R.color.text_slate_light
                                    : R.color.success_green));
                }
            } catch (Throwable ignored) {}
        }
        try {
            com.google.firebase.auth.FirebaseUser currentUser =
                    com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser();
            long tokenNow = System.currentTimeMillis();
            if (currentUser != null
                    && tokenNow - lastTokenRefreshAt >= 5 * 60 * 1000L) {
                lastTokenRefreshAt = tokenNow;
                String childUid = currentUser.getUid();
                currentUser.getIdToken(false).addOnCompleteListener(
                        new ChildSyncCompleteListener(this, childUid));
            }
        } catch (Exception ignored) {}
        if (refreshHandler != null && refreshRunnable != null) {
            refreshScreenTime();
            // onPause removes this post, so the periodic refresh only runs while resumed.
            refreshHandler.postDelayed(refreshRunnable, 30_000L);
        }
        new Handler(Looper.getMainLooper()).postDelayed(new ChildSignedInRunnable(this, 4), 5_000L);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Counts started instances across all activity instances, not just this one.
        startedCount++;
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Clamped at zero. lastStoppedAt is stamped only when the last started instance stops for
        // a reason other than a configuration change.
        startedCount = Math.max(0, startedCount - 1);
        if (startedCount == 0 && !isChangingConfigurations()) {
            lastStoppedAt = SystemClock.elapsedRealtime();
        }
    }

}
