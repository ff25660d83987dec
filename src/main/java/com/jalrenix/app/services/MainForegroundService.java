/*
 * The child's always-on foreground service (main process). It attaches the database listeners that
 * carry the parent's policy (SettingsSyncListener kinds, wrapped in SelfHealingValueListener, plus
 * AppsChildListener on the apps list), starts the foreign-VPN guard, keeps presence and a heartbeat, uploads the installed apps
 * and raises install requests for new ones, uploads the contacts, schedules the well-being sync (SyncWellbeingWorker),
 * and enforces the policy once a second:
 *  - the foreground app ("package|activity", from usage events and the accessibility service) is
 *    judged in the order focus, category, apps (blocked by the parent), limit (daily minutes used
 *    up), pending / denied install request, and a block screen is raised for the first match;
 *  - usage seconds of the foreground app are counted per day and kept across restarts;
 *  - location switched off shows the GpsRequiredActivity lockout until it is on again;
 *  - bedtime shows BedtimeLockActivity, a parent screen lock is cached and handed to BootLockGuard,
 *    focus without calls turns Do Not Disturb on, and a parent's remote ring rings the phone.
 * SafeZoneTracker uploads the position and follows the parent's fence while it runs.
 * The apps list and the block state use one set of fields (apps, appUsageSeconds, blockedPackage,
 * blockedSince, blockReason) shared by both apps listeners.
 */
package com.jalrenix.app.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.jalrenix.app.activities.BedtimeLockActivity;
import com.jalrenix.app.activities.BlockedAppActivity;
import com.jalrenix.app.activities.ChildSignedInActivity;
import com.jalrenix.app.activities.FailureLoggingListener;
import com.jalrenix.app.activities.GpsRequiredActivity;
import com.jalrenix.app.activities.PendingApprovalActivity;
import com.jalrenix.app.activities.SetupStepCompleteListener;
import com.jalrenix.app.activities.SnapshotDispatchListener;
import com.jalrenix.app.broadcasts.AdminReceiver;
import com.jalrenix.app.broadcasts.HeartbeatAlarmReceiver;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.models.App;
import com.jalrenix.app.models.AppInstallRequest;
import com.jalrenix.app.models.Contact;
import com.jalrenix.app.models.FocusSchedule;
import com.jalrenix.app.models.SafeZone;
import com.jalrenix.app.models.ScreenLock;
import com.jalrenix.app.utils.AccessibilityHelper;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.AutostartHelper;
import com.jalrenix.app.utils.BootEnforcer;
import com.jalrenix.app.utils.BootLockGuard;
import com.jalrenix.app.utils.ChildRemoteConfigFlags;
import com.jalrenix.app.utils.ForeignVpnGuard;
import com.jalrenix.app.utils.ParentalControlUtils;

import app.monitor.AlertsListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class MainForegroundService extends Service {
    public static final String TAG = "MainServiceTAG";

    /** Id of the service's own ongoing notification. */
    public static final int NOTIFICATION_ID = 1;
    public static final String CHANNEL_ID = "com.jalrenix.app.utils.CHANNEL_ID";
    public static final String RING_CHANNEL_ID = "ring_device";
    /** Node names under users/childs/<id> of the settings listeners; index = SettingsSyncListener kind. */
    public static final String[] SETTINGS_NODES = {
            "isOnline", "apps", "appInstallRequests", "focusModePolicy", "bedtimePolicy", "blockUninstall",
            "blockFactoryReset", "remoteUnpair", "settingsPin", "settingsPinHash", "remoteRing",
            "internetPaused", "screenLock", "focusHoldActive", "focusHoldUntil", "contentFilteringPolicy"};
    /** SettingsSyncListener kind of the safe-zones node (any kind past the named ones). */
    public static final int SAFE_ZONES_KIND = 17;

    public static volatile MainForegroundService instance;
    /** The device's FCM token, set when the child screen fetched it. */
    public static volatile String fcmToken;
    /** True while bedtime is in force and the bedtime lock is being kept on screen. */
    public static volatile boolean serviceActive;
    /** The phone is ringing. */
    public static volatile boolean incomingCall;
    /** A call is ringing or off-hook. */
    public static volatile boolean callActive;
    /** A call is live or ended less than 3 s ago: lock screens wait. */
    public static volatile boolean callFlowActive;
    /** A call is live or ended less than 10 s ago: protection screens hold back their grants. */
    public static volatile boolean callHold;
    public static volatile String lastBedtimeEnd;
    public static volatile boolean includeDefaultServicesStatic = true;
    public static volatile boolean disableIncomingCallsStatic;
    public static volatile String emergencyContactsJsonStatic = "[]";
    public static volatile String lockMessage = "";

    /** Foreground app as last seen, and when (wall clock). */
    private static volatile String foregroundPackage;
    private static volatile String foregroundClass = "";
    private static volatile long foregroundSeenAt;

    // ── Identity and plumbing ───────────────────────────────────────────────
    public String childId;
    /** users */
    public DatabaseReference database;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Handler retryHandler = new Handler(Looper.getMainLooper());
    public final Handler ringHandler = new Handler(Looper.getMainLooper());
    public final Handler holdHandler = new Handler(Looper.getMainLooper());
    /** Token the focus-hold messages are posted under, so they can be removed together. */
    public final Object ringToken = new Object();
    public DevicePolicyManager devicePolicyManager;

    // ── Apps and blocking ───────────────────────────────────────────────────
    /** The child's apps as the parent configured them; null until the first snapshot. */
    public volatile List<App> apps;
    /** Package names present in the apps node; null when the listener failed. */
    public volatile Set<String> appPackageNames;
    /** Package → app, rebuilt from apps. */
    public volatile Map<String, App> appsIndex = new HashMap<>();
    /** Seconds each package was in the foreground today. */
    public final ConcurrentHashMap<String, Long> appUsageSeconds = new ConcurrentHashMap<>();
    /** Day (yyyy-MM-dd) appUsageSeconds belongs to. */
    public String usageDay = "";
    /** Package whose block screen is up ("" = none), since when, and why. */
    public volatile String blockedPackage = "";
    public volatile long blockedSince = 0L;
    public volatile String blockReason = "";
    public int appsRetryCount = 0;
    public volatile List<AppInstallRequest> pendingInstallRequests = new CopyOnWriteArrayList<>();
    /** Daily limit (minutes) of the package judged last, for getTimeLimitTotal. */
    public volatile int timeLimitTotal = 0;

    // ── Focus ───────────────────────────────────────────────────────────────
    public volatile boolean focusEnabled;
    public volatile long startNowEndTime;
    public volatile boolean allowCalls = true;
    public volatile List<FocusSchedule> focusSchedules = new CopyOnWriteArrayList<>();
    public final Map<String, Boolean> allowedApps = new ConcurrentHashMap<>();
    public volatile boolean focusHoldActive;
    /** End of the parent's focus hold (wall clock); 0 = open-ended. */
    public volatile long focusHoldUntil;
    /** Focus was in force at the last evaluation; its end sends the focus_end unblock. */
    public boolean focusWasActive;
    /** Ringer filter saved when focus turned Do Not Disturb on (-1 = not changed). */
    public int savedInterruptionFilter = -1;

    // ── Bedtime ─────────────────────────────────────────────────────────────
    public volatile boolean bedtimeEnabled;
    public volatile String bedtimeStart = "10:00 PM";
    public volatile String bedtimeEnd = "07:00 AM";
    public final Map<String, Boolean> bedtimeDays = new ConcurrentHashMap<>();
    public volatile boolean includeDefaultServices = true;
    public volatile boolean disableIncomingCalls;
    public volatile String emergencyContactsJson = "[]";
    /** Bedtime settings changed: the next tick re-evaluates at once. */
    public volatile boolean settingsDirty;

    // ── Other parent settings ───────────────────────────────────────────────
    public volatile boolean blockUninstall;
    public final Map<String, Boolean> categories = new ConcurrentHashMap<>();
    public final List<SafeZone> safeZones = new CopyOnWriteArrayList<>();
    public volatile boolean screenLockSeen;

    // ── Remote ring ─────────────────────────────────────────────────────────
    public int previousRingerMode = -1;
    public Ringtone activeRingtone;
    public BroadcastReceiver stopRingReceiver;

    // ── Presence ────────────────────────────────────────────────────────────
    /** The realtime socket is connected (.info/connected). */
    public volatile boolean socketConnected;
    public volatile long lastPresenceSyncAt;
    /** elapsedRealtime when the socket went down (0 = up). */
    public volatile long socketDownSinceMs;
    /** The socket has been down long enough that the policy is pulled over REST more often. */
    public volatile boolean restFallbackActive;
    public final MainServiceTask outageCheckRunnable = new MainServiceTask(this, 1, null);

    // ── Internals ───────────────────────────────────────────────────────────
    private final MainServiceTask enforceTick = new MainServiceTask(this, 0, null);
    private final MainServiceTask resyncTask = new MainServiceTask(this, 2, null);
    private final BootPolicy heartbeat = new BootPolicy(this);
    private final ArrayList<Object[]> attached = new ArrayList<>();
    private BroadcastReceiver packageReceiver;
    /** Reports hand-made clock and time-zone changes (registered on the application context). */
    private BroadcastReceiver clockWatcher;
    private CallStateWatcher callWatcher;
    private MainServiceReporter reporter;
    /** elapsedRealtime of the last counted pass (a monotonic clock: a clock change adds no usage). */
    private long lastTickAt;
    /** Location was on at the last pass; its switching off raises the location lockout. */
    private boolean locationWasOn = true;
    private long lastUsageSaveAt;
    private long lastBlockLaunchAt;
    private String lastBlockLaunchPackage = "";

    // ═════════════════════ Static hooks used by other classes ═══════════════

    /** Foreground app as "package|activity" ("" activity when unknown); null before the first reading. */
    public static String getForegroundReading() {
        String pkg = foregroundPackage;
        if (pkg == null) {
            return null;
        }
        return pkg + "|" + (foregroundClass != null ? foregroundClass : "");
    }

    /** A foreground change seen by the accessibility service; judged at once by the running service. */
    public static void reportForeground(String pkg, String cls) {
        if (pkg == null || pkg.isEmpty()) {
            return;
        }
        foregroundPackage = pkg;
        foregroundClass = cls != null ? cls : "";
        foregroundSeenAt = System.currentTimeMillis();
        MainForegroundService service = instance;
        if (service != null) {
            service.handler.post(service.enforceTick);
        }
    }

    /** The category switches changed: blocks are judged again. */
    public static void onCategoriesChanged(MainForegroundService service) {
        service.refreshAppState();
    }

    /** The apps listener failed: the cached list is marked stale; the self-healing wrapper re-attaches. */
    public static void onAppsListenerFailed(MainForegroundService service) {
        service.appsRetryCount++;
        service.getSharedPreferences("com.jalrenix.app.cache", MODE_PRIVATE).edit()
                .putBoolean("appsCacheStale", true).apply();
        Log.w(TAG, "apps listener failed (" + service.appsRetryCount + "); enforcing from the last list");
    }

    /** Starts (or re-times) the parent's focus hold; it ends by itself at focusHoldUntil. */
    public static void startFocusHold(MainForegroundService service) {
        service.holdHandler.removeCallbacksAndMessages(service.ringToken);
        if (service.childId == null) {
            return;
        }
        service.database.child("childs").child(service.childId).child("focusHoldUntil")
                .addListenerForSingleValueEvent(new FocusHoldListener(service));
    }

    /** Silences a remote ring and puts the ringer back as it was. */
    public static void stopRinging(MainForegroundService service) {
        service.ringHandler.removeCallbacksAndMessages(null);
        Ringtone ringtone = service.activeRingtone;
        service.activeRingtone = null;
        if (ringtone != null) {
            try {
                ringtone.stop();
            } catch (Exception ignored) {
            }
        }
        try {
            Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.cancel();
            }
        } catch (Exception ignored) {
        }
        if (service.previousRingerMode >= 0) {
            try {
                AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                if (audio != null) {
                    audio.setRingerMode(service.previousRingerMode);
                }
            } catch (SecurityException ignored) {
            }
            service.previousRingerMode = -1;
        }
        NotificationManager nm = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(7799);
        }
    }

    // ═════════════════════ Service lifecycle ═══════════════════════════════

    /** Uploads the position and follows the parent's fence while the service runs. */
    private SafeZoneTracker safeZoneTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ensureChannels();
        startForeground(NOTIFICATION_ID, buildNotification());
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        database = FirebaseDatabase.getInstance().getReference("users");
        SharedPreferences cache = getSharedPreferences("com.jalrenix.app.cache", MODE_PRIVATE);
        cache.edit().putBoolean("mainServiceRunning", true).apply();
        blockUninstall = getSharedPreferences("AppPrefs", MODE_PRIVATE).getBoolean("blockUninstall", true);
        loadUsage();
        reporter = new MainServiceReporter(this, 0);
        AppHealthUtils.startSnapshotWriter(this, reporter);
        AccessibilityHelper.startSelfCheckThread(this);
        ForeignVpnGuard.start(this);
        registerPackageReceiver();
        clockWatcher = BootLockGuard.registerClockWatcher(this);
        watchCalls();
        HeartbeatAlarmReceiver.scheduleNextAlarm(this);
        handler.post(enforceTick);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification());
        if (childId == null) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            String uid = ParentalControlUtils.reconcileUid(this, user != null ? user.getUid() : null);
            if (uid == null || uid.isEmpty()) {
                Log.e(TAG, "no signed-in child and no cached uid \u2014 nothing to enforce");
                return START_STICKY;
            }
            childId = uid;
            attachListeners();
            handler.removeCallbacks(heartbeat);
            handler.post(heartbeat);
            handler.postDelayed(resyncTask, 120000L);
            uploadApps();
            uploadContacts();
            SyncWellbeingWorker.enqueue(this);
            safeZoneTracker = SafeZoneTracker.start(this, childId);
            AppHealthUtils.runBackgroundHealthCheck(this, childId);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.w(TAG, "onDestroy: main service stopping");
        if (instance == this) {
            instance = null;
        }
        if (BootEnforcer.mainReporter == reporter) {
            BootEnforcer.mainReporter = null;
        }
        AppHealthUtils.stopSnapshotWriter();
        detachListeners();
        if (safeZoneTracker != null) safeZoneTracker.stop();
        stopRinging(this);
        saveUsage();
        handler.removeCallbacksAndMessages(null);
        retryHandler.removeCallbacksAndMessages(null);
        holdHandler.removeCallbacksAndMessages(null);
        unregisterQuietly(packageReceiver);
        if (clockWatcher != null) {
            try {
                getApplicationContext().unregisterReceiver(clockWatcher);
            } catch (Exception ignored) {
            }
        }
        unregisterQuietly(stopRingReceiver);
        stopRingReceiver = null;
        if (callWatcher != null) {
            try {
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    tm.listen(callWatcher, PhoneStateListener.LISTEN_NONE);
                }
            } catch (Exception ignored) {
            }
        }
        executor.shutdown();
        getSharedPreferences("com.jalrenix.app.cache", MODE_PRIVATE).edit()
                .putBoolean("mainServiceRunning", false).apply();
        serviceActive = false;
        super.onDestroy();
    }

    private void unregisterQuietly(BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
        }
    }

    private void ensureChannels() {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Protection", NotificationManager.IMPORTANCE_LOW));
        }
        if (nm.getNotificationChannel(RING_CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(RING_CHANNEL_ID, "Ring from parent", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    private Notification buildNotification() {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ChildSignedInActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_kidsafe)
                .setContentTitle("Junior Secure")
                .setContentText("Protection is on")
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    // ═════════════════════ Listeners ═══════════════════════════════════════

    private void attachListeners() {
        DatabaseReference child = database.child("childs").child(childId);
        for (int kind = 0; kind < SETTINGS_NODES.length; kind++) {
            attachValue(child.child(SETTINGS_NODES[kind]), new SettingsSyncListener(this, kind));
        }
        attachValue(child.child("safeZones"), new SettingsSyncListener(this, SAFE_ZONES_KIND));
        ChildEventListener appsChanges = new AppsChildListener(this);
        child.child("apps").addChildEventListener(appsChanges);
        attached.add(new Object[]{child.child("apps"), appsChanges});
        // Socket state: presence hooks and the outage timer.
        DatabaseReference connected = FirebaseDatabase.getInstance().getReference(".info/connected");
        ValueEventListener connection = new SnapshotDispatchListener(11, this, child.child("isOnline"));
        connected.addValueEventListener(connection);
        attached.add(new Object[]{connected, connection});
        // One-time housekeeping.
        child.child("appInstallRequests").addListenerForSingleValueEvent(
                new SnapshotDispatchListener(12, this, getPackageManager()));
        child.child("appsDelta").addListenerForSingleValueEvent(new AlertsListener(this, System.currentTimeMillis(), 1));
    }

    private void attachValue(Query query, ValueEventListener listener) {
        ValueEventListener healing = new SelfHealingValueListener(query, listener, this, new int[1]);
        query.addValueEventListener(healing);
        attached.add(new Object[]{query, healing});
    }

    private void detachListeners() {
        for (Object[] pair : attached) {
            try {
                if (pair[1] instanceof ValueEventListener) {
                    ((Query) pair[0]).removeEventListener((ValueEventListener) pair[1]);
                } else {
                    ((Query) pair[0]).removeEventListener((ChildEventListener) pair[1]);
                }
            } catch (Exception ignored) {
            }
        }
        attached.clear();
    }

    /** Pulls the policy nodes over REST (every 120 s, every 30 s while the socket is down). */
    public final void resyncPolicy() {
        if (childId != null && ChildRemoteConfigFlags.getFlag("child_enforcement_rest_resync", true)) {
            BootEnforcer.pullPolicy(this, childId, null, reporter);
        }
        handler.removeCallbacks(resyncTask);
        handler.postDelayed(resyncTask, restFallbackActive ? 30000L : 120000L);
    }

    /** The socket has stayed down past the outage threshold. */
    public final void onSocketOutage() {
        if (socketDownSinceMs > 0L && !restFallbackActive) {
            restFallbackActive = true;
            Log.w(TAG, "D7: realtime socket down \u2014 REST resync every 30 s");
            resyncPolicy();
        }
    }

    // ═════════════════════ Apps ════════════════════════════════════════════

    /** Rebuilds the package index from apps. */
    public final void rebuildAppsIndex() {
        HashMap<String, App> index = new HashMap<>();
        List<App> list = apps;
        if (list != null) {
            for (App app : list) {
                if (app != null && app.getPackageName() != null) {
                    index.put(app.getPackageName(), app);
                }
            }
        }
        appsIndex = index;
        // The boot enforcer defers to this service once it holds the parent's apps list; until
        // then the saved boot snapshot keeps deciding.
        if (list != null && reporter != null) {
            BootEnforcer.mainReporter = reporter;
        }
    }

    /** An app row changed: the index is rebuilt and the foreground app judged again. */
    public final void refreshAppState() {
        rebuildAppsIndex();
        handler.post(enforceTick);
    }

    /** Re-evaluates focus, bedtime and blocks at once (focus hold changes). */
    public final void refreshPolicyState() {
        applyFocusState();
    }

    /** Daily limit in minutes of the package judged last (0 = none). */
    public final int getTimeLimitTotal() {
        return timeLimitTotal;
    }

    /** The block screen of this package is what is up now. */
    public final boolean isAppBlocked(String pkg, String cls) {
        return pkg != null && pkg.equals(blockedPackage);
    }

    /** The policy blocks this package now (any reason). */
    public final boolean shouldBlockApp(String pkg) {
        return blockReasonFor(pkg, "") != null;
    }

    /** Blocked for a reason other than a used-up time limit. */
    public final boolean isHardBlocked(String pkg) {
        String reason = blockReasonFor(pkg, "");
        return reason != null && !"limit".equals(reason);
    }

    /** Verdict for the boot enforcer. */
    public final boolean shouldBlockPackage(String pkg, String cls) {
        return blockReasonFor(pkg, cls) != null;
    }

    /** The package's block screen is up but its block has been lifted. */
    public final boolean shouldResumePackage(String pkg) {
        return pkg != null && pkg.equals(blockedPackage) && blockReasonFor(pkg, "") == null;
    }

    /** A pause hold waits while a call is live, bedtime holds the screen, or a block screen is being raised for pkg. */
    public final boolean shouldDeferHold(String holdName, String pkg) {
        if (callFlowActive || callHold || serviceActive) {
            return true;
        }
        long since = System.currentTimeMillis() - blockedSince;
        return pkg != null && pkg.equals(blockedPackage) && since >= 0L && since < 3000L;
    }

    /** Category a package belongs to for the category switches, or null. */
    public final String categoryOf(String pkg) {
        if (pkg == null) {
            return null;
        }
        String lower = pkg.toLowerCase(Locale.US);
        if (lower.contains("tiktok") || lower.equals("com.zhiliaoapp.musically") || lower.equals("com.ss.android.ugc.trill")
                || lower.equals("com.likee.video") || lower.contains("snackvideo")) {
            return "shortVideoApps";
        }
        if (lower.equals("com.whatsapp") || lower.equals("org.telegram.messenger") || lower.equals("com.facebook.orca")
                || lower.equals("com.discord") || lower.equals("com.viber.voip") || lower.equals("jp.naver.line.android")) {
            return "messagingChat";
        }
        if (lower.equals("com.tinder") || lower.equals("com.bumble.app") || lower.equals("com.badoo.mobile")
                || lower.contains("dating")) {
            return "onlineDating";
        }
        if (lower.contains("casino") || lower.contains("poker") || lower.contains("betting") || lower.contains("slots")) {
            return "onlineGambling";
        }
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(pkg, 0);
            if (Build.VERSION.SDK_INT >= 26) {
                if (info.category == ApplicationInfo.CATEGORY_GAME) {
                    return "gaming";
                }
                if (info.category == ApplicationInfo.CATEGORY_SOCIAL) {
                    return "socialMedia";
                }
                if (info.category == ApplicationInfo.CATEGORY_VIDEO) {
                    return "videoStreaming";
                }
            }
            if ((info.flags & ApplicationInfo.FLAG_IS_GAME) != 0) {
                return "gaming";
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Why pkg must be blocked now: "focus", "category", "apps", "limit", "pending" (install awaiting
     * the parent) or null. The app itself, phone/dialer, launchers, system UI and the keyboard are
     * never blocked.
     */
    public final String blockReasonFor(String pkg, String cls) {
        if (pkg == null || pkg.isEmpty() || isAlwaysAllowed(pkg)) {
            return null;
        }
        App app = appsIndex.get(pkg);
        timeLimitTotal = app != null ? app.getDailyLimitMinutes() : 0;
        if (isFocusActive() && !isFocusAllowed(pkg)) {
            return "focus";
        }
        String category = categoryOf(pkg);
        if (category != null && Boolean.TRUE.equals(categories.get(category))) {
            return "category";
        }
        if (app != null && app.isBlocked()) {
            return "apps";
        }
        if (app != null && app.getDailyLimitMinutes() > 0) {
            Long used = appUsageSeconds.get(pkg);
            if (used != null && used >= app.getDailyLimitMinutes() * 60L) {
                return "limit";
            }
        }
        AppInstallRequest request = requestFor(pkg);
        if (request != null) {
            String status = AppHealthUtils.normalizeApprovalStatus(request.getStatus());
            if ("denied".equals(status)) {
                return "apps";
            }
            if ("pending".equals(status)) {
                return "pending";
            }
        }
        return null;
    }

    private AppInstallRequest requestFor(String pkg) {
        AppInstallRequest found = null;
        for (AppInstallRequest request : pendingInstallRequests) {
            if (request != null && pkg.equals(request.getPackageName())
                    && (found == null || request.getInstalledAt() >= found.getInstalledAt())) {
                found = request;
            }
        }
        return found;
    }

    private boolean isAlwaysAllowed(String pkg) {
        if (pkg.equals(getPackageName()) || "android".equals(pkg) || pkg.contains("systemui")
                || pkg.contains("launcher") || pkg.contains("dialer") || pkg.equals("com.android.phone")
                || pkg.equals("com.android.server.telecom") || pkg.equals("com.android.settings")
                || pkg.equals("com.android.vpndialogs") || pkg.equals("com.android.packageinstaller")
                || pkg.equals("com.google.android.packageinstaller")) {
            return true;
        }
        try {
            String ime = android.provider.Settings.Secure.getString(getContentResolver(),
                    android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
            if (ime != null && ime.startsWith(pkg + "/")) {
                return true;
            }
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            ResolveInfo launcher = getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
            if (launcher != null && launcher.activityInfo != null && pkg.equals(launcher.activityInfo.packageName)) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    // ═════════════════════ Focus ═══════════════════════════════════════════

    /** Focus is in force: a parent's hold, "start now" until its end, or an enabled schedule window today. */
    public final boolean isFocusActive() {
        long now = System.currentTimeMillis();
        if (focusHoldActive && (focusHoldUntil <= 0L || focusHoldUntil > now)) {
            return true;
        }
        if (!focusEnabled) {
            return false;
        }
        if (startNowEndTime > now) {
            return true;
        }
        return activeScheduleEnd(now) > 0L;
    }

    /** When the focus in force ends (wall clock), 0 when unknown or none. */
    public final long focusEndTime() {
        long now = System.currentTimeMillis();
        long end = 0L;
        if (focusHoldActive && focusHoldUntil > now) {
            end = focusHoldUntil;
        }
        if (focusEnabled && startNowEndTime > now) {
            end = Math.max(end, startNowEndTime);
        }
        if (focusEnabled) {
            end = Math.max(end, activeScheduleEnd(now));
        }
        return end;
    }

    /** End (wall clock) of the enabled focus schedule window that contains now, 0 when none. */
    private long activeScheduleEnd(long now) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        int nowMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        for (FocusSchedule schedule : focusSchedules) {
            if (schedule == null || !schedule.isEnabled()) {
                continue;
            }
            int start = ContentFilteringVpnService.parseTimeToMinutes(schedule.getStartTime());
            int end = ContentFilteringVpnService.parseTimeToMinutes(schedule.getEndTime());
            if (!AutostartHelper.isInMinuteWindow(start, end, nowMinutes)) {
                continue;
            }
            // A window over midnight counts for the day it started on.
            Calendar startDay = (Calendar) cal.clone();
            if (start > end && nowMinutes < end) {
                startDay.add(Calendar.DAY_OF_YEAR, -1);
            }
            Map<String, Boolean> days = schedule.getDays();
            if (days != null && !days.isEmpty() && !Boolean.TRUE.equals(days.get(dayKey(startDay)))) {
                continue;
            }
            int minutesLeft = end > nowMinutes ? end - nowMinutes : end + 1440 - nowMinutes;
            Calendar endAt = (Calendar) cal.clone();
            endAt.set(Calendar.SECOND, 0);
            endAt.set(Calendar.MILLISECOND, 0);
            endAt.add(Calendar.MINUTE, minutesLeft);
            return endAt.getTimeInMillis();
        }
        return 0L;
    }

    private boolean isFocusAllowed(String pkg) {
        return Boolean.TRUE.equals(allowedApps.get(pkg.replace('.', '_'))) || Boolean.TRUE.equals(allowedApps.get(pkg))
                || (allowCalls && (pkg.contains("dialer") || pkg.contains("contacts") || pkg.contains("telecom")));
    }

    /** Focus without calls: Do Not Disturb on (when the app may change it), then the normal evaluation. */
    public final void enterFocusMode() {
        setFocusDoNotDisturb(true);
        applyFocusState();
    }

    /** Turns Do Not Disturb on for focus (saving the filter) or puts the saved filter back. */
    private void setFocusDoNotDisturb(boolean on) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT < 23 || nm == null || !nm.isNotificationPolicyAccessGranted()) {
                return;
            }
            if (on && savedInterruptionFilter < 0) {
                savedInterruptionFilter = nm.getCurrentInterruptionFilter();
                nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
            } else if (!on && savedInterruptionFilter >= 0) {
                nm.setInterruptionFilter(savedInterruptionFilter);
                savedInterruptionFilter = -1;
            }
        } catch (Exception e) {
            Log.w(TAG, "focus: Do Not Disturb not changed: " + e.getMessage());
        }
    }

    /** Re-evaluates focus: its end restores the ringer filter and lifts focus blocks. */
    public final void applyFocusState() {
        boolean active = isFocusActive();
        setFocusDoNotDisturb(active && !allowCalls);
        if (focusWasActive && !active) {
            Intent unblock = new Intent("com.jalrenix.UNBLOCK_APP");
            unblock.setPackage(getPackageName());
            unblock.putExtra("unblockReason", "focus_end");
            unblock.putExtra("packageName", blockedPackage);
            sendBroadcast(unblock);
            if ("focus".equals(blockReason)) {
                clearBlock();
            }
        }
        focusWasActive = active;
        handler.post(enforceTick);
    }

    // ═════════════════════ Bedtime and screen lock ═════════════════════════

    /** Bedtime is switched on, today (by the day it started) is a bedtime day and now is inside its window. */
    public final boolean isBedtimeActive() {
        if (!bedtimeEnabled) {
            return false;
        }
        int start = ContentFilteringVpnService.parseTimeToMinutes(bedtimeStart);
        int end = ContentFilteringVpnService.parseTimeToMinutes(bedtimeEnd);
        Calendar cal = Calendar.getInstance();
        int nowMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        if (!AutostartHelper.isInMinuteWindow(start, end, nowMinutes)) {
            return false;
        }
        if (start > end && nowMinutes < end) {
            cal.add(Calendar.DAY_OF_YEAR, -1);
        }
        return bedtimeDays.isEmpty() || Boolean.TRUE.equals(bedtimeDays.get(dayKey(cal)));
    }

    private static String dayKey(Calendar cal) {
        return new SimpleDateFormat("EEE", Locale.US).format(cal.getTime());
    }

    /**
     * Applies the parent's screen lock: it is cached for the boot and lock guards (device-protected
     * policy cache, ParentalControlUtils.cacheScreenLock), and a lock in force starts the lock
     * guard (and locks the screen now when the app is device admin); null or unlocked releases it.
     */
    public final void applyScreenLock(ScreenLock lock, String source) {
        boolean locked = lock != null && lock.isLocked();
        long start = locked ? lock.getStartTimeMillis() : 0L;
        long end = locked ? lock.getEndTimeMillis() : 0L;
        ParentalControlUtils.cacheScreenLock(this, locked, start, end);
        long now = System.currentTimeMillis();
        boolean inForce = locked && ParentalControlUtils.isScreenLockInEffect(start, end, now, true);
        Log.w(TAG, "screen lock from " + source + ": locked=" + locked + " inForce=" + inForce);
        if (inForce) {
            BootLockGuard.start3(this, source);
            try {
                if (devicePolicyManager != null
                        && devicePolicyManager.isAdminActive(new ComponentName(this, AdminReceiver.class))
                        && !callFlowActive) {
                    devicePolicyManager.lockNow();
                }
            } catch (Exception e) {
                Log.w(TAG, "lockNow failed: " + e.getMessage());
            }
        } else {
            BootLockGuard.stop(source);
        }
    }

    // ═════════════════════ Unpair ══════════════════════════════════════════

    /**
     * The parent unpaired this phone: protection is switched off and the phone signs out, but the
     * child's record stays in the database. With clearSettings the local app settings go too.
     */
    public final void performNonDestructiveUnpair(boolean clearSettings) {
        Log.w(TAG, "remote unpair: switching protection off and signing out");
        getSharedPreferences("com.jalrenix.app.cache", MODE_PRIVATE).edit()
                .putLong("remoteUnpairedAt", System.currentTimeMillis())
                .putBoolean("internetPaused", false).apply();
        try {
            Intent stopVpn = new Intent(this, ContentFilteringVpnService.class);
            stopVpn.setAction("com.jalrenix.app.services.STOP");
            startService(stopVpn);
        } catch (Exception e) {
            Log.w(TAG, "unpair: VPN not stopped: " + e.getMessage());
        }
        try {
            ComponentName admin = new ComponentName(this, AdminReceiver.class);
            if (devicePolicyManager != null && devicePolicyManager.isAdminActive(admin)) {
                devicePolicyManager.removeActiveAdmin(admin);
            }
        } catch (Exception e) {
            Log.w(TAG, "unpair: admin not removed: " + e.getMessage());
        }
        ParentalControlUtils.setProtectionEnabled(this, false);
        BootLockGuard.stop("unpair");
        ParentalControlUtils.clearCachedIdentity(this);
        if (clearSettings) {
            ParentalControlUtils.clearCachedIdentity(this);
        }
        detachListeners();
        FirebaseAuth.getInstance().signOut();
        stopForeground(true);
        stopSelf();
    }

    // ═════════════════════ Enforcement ═════════════════════════════════════

    /** One enforcement pass; re-posts itself every second. */
    public final void tick() {
        handler.removeCallbacks(enforceTick);
        long now = System.currentTimeMillis();
        rollUsageDay();
        readForegroundFromUsageEvents(now);
        String pkg = foregroundPackage;
        boolean interactive = isInteractive();
        // Usage: the seconds since the last pass go to the app in front while the screen is on.
        long tickAt = android.os.SystemClock.elapsedRealtime();
        if (lastTickAt > 0L && interactive && pkg != null && !pkg.equals(getPackageName())) {
            long elapsed = Math.min(Math.max(tickAt - lastTickAt, 0L), 5000L);
            if (elapsed >= 1000L) {
                appUsageSeconds.merge(pkg, elapsed / 1000L, Long::sum);
                lastTickAt = tickAt - elapsed % 1000L;
            }
        } else {
            lastTickAt = tickAt;
        }
        if (now - lastUsageSaveAt >= 60000L) {
            saveUsage();
        }
        settingsDirty = false;
        enforceLocation();
        enforceBedtime();
        // A screen lock the parent scheduled for later starts its guard when its window opens.
        if (!BootLockGuard.active && com.jalrenix.app.utils.ScreenLockPolicy.isEnabled(this)) {
            BootLockGuard.start3(this, "screen lock window opened");
        }
        if (focusWasActive != isFocusActive()) {
            applyFocusState();
        }
        if (pkg != null && interactive && !serviceActive) {
            String reason = blockReasonFor(pkg, foregroundClass);
            if (reason != null) {
                launchBlockScreen(pkg, reason);
            } else if (!pkg.equals(getPackageName()) && blockedPackage != null && !blockedPackage.isEmpty()
                    && !pkg.equals(blockedPackage)) {
                // The child left the blocked app for an allowed one: the block is over.
                clearBlock();
            }
        }
        handler.postDelayed(enforceTick, 1000L);
    }

    /** Location switched off (or off at the first pass): the location lockout covers the phone until it is on. */
    private void enforceLocation() {
        boolean on;
        try {
            on = AppHealthUtils.isLocationEnabled(this);
        } catch (Exception e) {
            on = true;
        }
        if (!on && locationWasOn) {
            Intent lockout = new Intent(this, GpsRequiredActivity.class);
            lockout.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                startActivity(lockout);
            } catch (Exception e) {
                Log.w(TAG, "location lockout not shown: " + e.getMessage());
            }
        }
        locationWasOn = on;
    }

    private void enforceBedtime() {
        boolean bedtime = isBedtimeActive();
        if (bedtime && !serviceActive) {
            Log.w(TAG, "bedtime started (" + bedtimeStart + " - " + bedtimeEnd + ")");
        } else if (!bedtime && serviceActive) {
            Log.w(TAG, "bedtime over");
        }
        serviceActive = bedtime;
        if (bedtime && !callFlowActive && !BedtimeLockActivity.visible && !BedtimeLockActivity.grantActive) {
            try {
                Intent intent = new Intent(this, BedtimeLockActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            } catch (Exception e) {
                Log.w(TAG, "bedtime lock not shown: " + e.getMessage());
            }
        }
    }

    private void launchBlockScreen(String pkg, String reason) {
        boolean samePackage = pkg.equals(blockedPackage);
        blockedPackage = pkg;
        blockReason = reason;
        if (!samePackage) {
            blockedSince = System.currentTimeMillis();
        }
        long now = android.os.SystemClock.elapsedRealtime();
        if (pkg.equals(lastBlockLaunchPackage) && now - lastBlockLaunchAt < 1500L) {
            return;
        }
        lastBlockLaunchPackage = pkg;
        lastBlockLaunchAt = now;
        App app = appsIndex.get(pkg);
        String name = app != null && app.getAppName() != null ? app.getAppName() : labelOf(pkg);
        try {
            Intent intent;
            if ("pending".equals(reason)) {
                intent = new Intent(this, PendingApprovalActivity.class);
                intent.putExtra("com.jalrenix.app.services.PENDING_APP_NAME_EXTRA", name);
                intent.putExtra("com.jalrenix.app.services.PENDING_APP_PACKAGE_EXTRA", pkg);
            } else {
                intent = new Intent(this, BlockedAppActivity.class);
                intent.putExtra("com.jalrenix.app.services.BLOCKED_APP_NAME_EXTRA", name);
                intent.putExtra("com.jalrenix.app.activities.BLOCKED_PACKAGE_EXTRA", pkg);
                intent.putExtra("isFocusModeAction", "focus".equals(reason));
                intent.putExtra("isTimeLimitAction", "limit".equals(reason));
                if ("focus".equals(reason)) {
                    intent.putExtra("focusModeEndTimeMillis", focusEndTime());
                }
                if ("limit".equals(reason) && app != null) {
                    Long used = appUsageSeconds.get(pkg);
                    intent.putExtra("timeLimitUsed", String.valueOf((used != null ? used : 0L) / 60L));
                    intent.putExtra("timeLimitTotal", String.valueOf(app.getDailyLimitMinutes()));
                }
                if ("category".equals(reason)) {
                    intent.putExtra("com.jalrenix.app.activities.BLOCKED_APP_CATEGORY_EXTRA", categoryOf(pkg));
                }
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            Log.w(TAG, "BLOCK " + pkg + " reason=" + reason);
        } catch (Exception e) {
            Log.w(TAG, "block screen not shown for " + pkg + ": " + e.getMessage());
        }
    }

    private void clearBlock() {
        blockedPackage = "";
        blockedSince = 0L;
        blockReason = "";
    }

    private String labelOf(String pkg) {
        try {
            PackageManager pm = getPackageManager();
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
        } catch (Exception e) {
            return pkg;
        }
    }

    private boolean isInteractive() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            return pm == null || pm.isInteractive();
        } catch (Exception e) {
            return true;
        }
    }

    /** Takes the newest move-to-foreground of the last 10 s when it is newer than the last reading. */
    private void readForegroundFromUsageEvents(long now) {
        try {
            UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            if (usm == null) {
                return;
            }
            UsageEvents events = usm.queryEvents(now - 10000L, now + 1000L);
            UsageEvents.Event event = new UsageEvents.Event();
            long latest = 0L;
            String pkg = null;
            String cls = null;
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND && event.getTimeStamp() >= latest) {
                    latest = event.getTimeStamp();
                    pkg = event.getPackageName();
                    cls = event.getClassName();
                }
            }
            if (pkg != null && latest > foregroundSeenAt) {
                foregroundPackage = pkg;
                foregroundClass = cls != null ? cls : "";
                foregroundSeenAt = latest;
            }
        } catch (Exception ignored) {
        }
    }

    // ═════════════════════ Usage persistence ═══════════════════════════════

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private void rollUsageDay() {
        String day = today();
        if (!day.equals(usageDay)) {
            if (!usageDay.isEmpty()) {
                appUsageSeconds.clear();
            }
            usageDay = day;
        }
    }

    private void loadUsage() {
        SharedPreferences prefs = getSharedPreferences("app_usage_today", MODE_PRIVATE);
        usageDay = today();
        if (!usageDay.equals(prefs.getString("day", ""))) {
            return;
        }
        try {
            JSONObject json = new JSONObject(prefs.getString("seconds", "{}"));
            java.util.Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                appUsageSeconds.put(key, json.optLong(key));
            }
        } catch (Exception e) {
            Log.w(TAG, "stored usage unreadable: " + e.getMessage());
        }
    }

    private void saveUsage() {
        lastUsageSaveAt = System.currentTimeMillis();
        JSONObject json = new JSONObject(new HashMap<String, Object>(appUsageSeconds));
        getSharedPreferences("app_usage_today", MODE_PRIVATE).edit()
                .putString("day", usageDay).putString("seconds", json.toString()).apply();
    }

    // ═════════════════════ Installed apps ══════════════════════════════════

    /**
     * Reads the install requests and the apps node together (SetupStepCompleteListener 2 and 3);
     * when both are in, MainServiceTask 4 merges the installed apps into the list.
     */
    public final void uploadApps() {
        if (childId == null) {
            return;
        }
        DatabaseReference child = database.child("childs").child(childId);
        AtomicReference<Map<String, String>> statuses = new AtomicReference<>(new HashMap<String, String>());
        AtomicInteger remaining = new AtomicInteger(2);
        Runnable merge = new MainServiceTask(this, 4, statuses);
        TaskCompletionSource<DataSnapshot> requests = new TaskCompletionSource<>();
        child.child("appInstallRequests").addListenerForSingleValueEvent(new SingleReadListener(requests));
        requests.getTask().addOnCompleteListener(new SetupStepCompleteListener(statuses, remaining, merge, 2));
        TaskCompletionSource<DataSnapshot> appsRead = new TaskCompletionSource<>();
        child.child("apps").addListenerForSingleValueEvent(new SingleReadListener(appsRead));
        appsRead.getTask().addOnCompleteListener(new SetupStepCompleteListener(child.child("apps"), remaining, merge, 3));
    }

    /**
     * While READ_CONTACTS is granted, writes the phone's contacts (name and number) to
     * users/childs/<id>/contacts, off the main thread. A list equal to the last one written (the
     * baseline, kept on success) is not written again.
     */
    public final void uploadContacts() {
        if (childId == null || ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String uid = childId;
        executor.execute(() -> {
            ArrayList<Contact> contacts = new ArrayList<>();
            StringBuilder baseline = new StringBuilder(uid);
            String[] columns = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            try (Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, null, null, columns[0])) {
                while (cursor != null && cursor.moveToNext()) {
                    Contact contact = new Contact();
                    contact.setContactName(cursor.getString(0));
                    contact.setContactNumber(cursor.getString(1));
                    contacts.add(contact);
                    baseline.append('\n').append(cursor.getString(0)).append('\t').append(cursor.getString(1));
                }
            } catch (Exception e) {
                Log.w(TAG, "uploadContacts: contacts unreadable: " + e.getMessage());
                return;
            }
            SharedPreferences cache = getSharedPreferences("com.jalrenix.app.cache", MODE_PRIVATE);
            String hash = String.valueOf(baseline.toString().hashCode());
            if (hash.equals(cache.getString("contactsBaseline", null))) {
                return;
            }
            database.child("childs").child(uid).child("contacts").setValue(contacts)
                    .addOnSuccessListener(done -> cache.edit().putString("contactsBaseline", hash).apply())
                    .addOnFailureListener(new FailureLoggingListener(5));
        });
    }

    /** Launchable apps installed on the phone, package → label (this app left out). */
    public final Map<String, String> installedApps() {
        HashMap<String, String> result = new HashMap<>();
        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            if (info.activityInfo == null) {
                continue;
            }
            String pkg = info.activityInfo.packageName;
            if (pkg == null || pkg.equals(getPackageName())) {
                continue;
            }
            result.put(pkg, String.valueOf(info.loadLabel(pm)));
        }
        return result;
    }

    /**
     * Merges the installed apps into the apps list: the parent's settings of known apps stay, new
     * apps are added (blocked when their install request was denied), removed apps drop out. The
     * list and, for new apps, appsDelta rows are written when something changed.
     */
    public final void mergeInstalledApps(Map<String, String> requestStatuses) {
        List<App> current = apps;
        if (current == null && appPackageNames == null) {
            // The apps listener has not delivered yet: merging now could overwrite the parent's
            // settings with defaults, so the merge waits for it.
            handler.postDelayed(() -> mergeInstalledApps(requestStatuses), 5000L);
            return;
        }
        Map<String, String> installed = installedApps();
        HashMap<String, App> known = new HashMap<>();
        if (current != null) {
            for (App app : current) {
                if (app != null && app.getPackageName() != null) {
                    known.put(app.getPackageName(), app);
                }
            }
        }
        ArrayList<App> merged = new ArrayList<>();
        ArrayList<String[]> added = new ArrayList<>();
        for (Map.Entry<String, String> entry : installed.entrySet()) {
            App existing = known.get(entry.getKey());
            if (existing != null) {
                merged.add(existing);
                continue;
            }
            String status = requestStatuses != null ? requestStatuses.get(entry.getKey()) : null;
            boolean denied = "denied".equals(AppHealthUtils.normalizeApprovalStatus(status)) && status != null;
            merged.add(new App(entry.getValue(), entry.getKey(), denied));
            added.add(new String[]{entry.getKey(), entry.getValue()});
        }
        boolean removed = current != null && known.size() > merged.size() - added.size();
        if (added.isEmpty() && !removed && current != null) {
            return;
        }
        Log.w(TAG, "uploadApps: " + merged.size() + " apps (" + added.size() + " new)");
        DatabaseReference child = database.child("childs").child(childId);
        child.child("apps").setValue(merged);
        if (!added.isEmpty()) {
            child.updateChildren(AutostartHelper.buildAppsDelta(added, merged.size(), System.currentTimeMillis()));
        }
    }

    /** A newly installed launchable app: the parent is asked to approve it. */
    public final void raiseInstallRequest(String pkg) {
        if (childId == null || pkg == null || pkg.equals(getPackageName())) {
            return;
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) {
            return;
        }
        DatabaseReference ref = database.child("childs").child(childId).child("appInstallRequests").push();
        AppInstallRequest request = new AppInstallRequest(ref.getKey(), pkg, labelOf(pkg), "pending",
                System.currentTimeMillis(), childId, categoryOf(pkg));
        ref.setValue(request);
        Log.w(TAG, "install request raised for " + pkg);
    }

    private void registerPackageReceiver() {
        packageReceiver = new MainServiceReceiver(this, 1);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);
    }

    // ═════════════════════ Calls ═══════════════════════════════════════════

    private void watchCalls() {
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                callWatcher = new CallStateWatcher(this);
                tm.listen(callWatcher, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
            Log.w(TAG, "call state not watched: " + e.getMessage());
        }
    }

    /** A change of the phone's call state. */
    public final void onCallState(int state) {
        incomingCall = state == TelephonyManager.CALL_STATE_RINGING;
        callActive = state != TelephonyManager.CALL_STATE_IDLE;
        handler.removeCallbacksAndMessages(CallStateWatcher.class);
        if (callActive) {
            callFlowActive = true;
            callHold = true;
            if (incomingCall && serviceActive && disableIncomingCallsStatic) {
                rejectCall();
            }
        } else {
            handler.postAtTime(new MainServiceTask(this, 5, null), CallStateWatcher.class,
                    android.os.SystemClock.uptimeMillis() + 3000L);
            handler.postAtTime(new MainServiceTask(this, 6, null), CallStateWatcher.class,
                    android.os.SystemClock.uptimeMillis() + 10000L);
        }
    }

    private void rejectCall() {
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }
        try {
            android.telecom.TelecomManager telecom = (android.telecom.TelecomManager) getSystemService(Context.TELECOM_SERVICE);
            if (telecom != null && telecom.endCall()) {
                Log.w(TAG, "bedtime: incoming call rejected");
            }
        } catch (Exception e) {
            Log.w(TAG, "bedtime: incoming call not rejected: " + e.getMessage());
        }
    }

    /** Watches the call state for the service. */
    public static final class CallStateWatcher extends PhoneStateListener {
        public final MainForegroundService service;

        public CallStateWatcher(MainForegroundService service) {
            this.service = service;
        }

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            service.onCallState(state);
        }
    }
}
