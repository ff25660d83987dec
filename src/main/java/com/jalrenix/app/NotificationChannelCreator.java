/*
 * Application subclass that prepares each app process: attachBaseContext posts the boot guard, and
 * onCreate creates three notification channels on API 26+, then sets up Firebase according to the
 * process and lock state. The :vpn process gets FirebaseApp and App Check directly and returns
 * early. Other processes either hand DeferredInitRunnable kinds 1 and 2 to FirebaseInitializer
 * right away or, while the user is locked, register UserUnlockedReceiver to do the same after
 * unlock. Outside :vpn a SecurityActionTask is then posted on a delay. getSharedPreferences is
 * overridden, so preference access through this Application may be served by CachedPreferences.
 */
package com.jalrenix.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.util.Log;

import androidx.activity.result.LogAndTextHelpers;
import androidx.appcompat.widget.PermissionAndServiceHelpers;

import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;
import com.google.firebase.database.FirebaseDatabase;
import com.jalrenix.app.utils.AppHealthUtils;
import com.jalrenix.app.utils.BootEnforcer;
import com.jalrenix.app.utils.CachedPreferences;
import com.jalrenix.app.utils.ChildRemoteConfigFlags;
import com.jalrenix.app.utils.FirebaseInitializer;

import core.AppComponent;
import app.tasks.SecurityActionTask;

import java.util.concurrent.CountDownLatch;

public class NotificationChannelCreator extends Application implements AppComponent {

    /**
     * AppCheckFailureListener passes the same literal directly rather than reading this private
     * field.
     */
    private static final String TAG = "KidShieldLog";
    // In a Direct Boot scenario (device rebooted, user hasn't entered PIN yet) the Firebase
    // calls are deferred until ACTION_USER_UNLOCKED fires. After unlock, Firebase is
    // initialised here as normal.

    @Override
    public final void attachBaseContext(Context base) {
        // attachBaseContext() runs before onCreate(). The boot guard is posted here and
        // this must never throw.
        super.attachBaseContext(base);
        // Catching Throwable and not just Exception means even an Error from isVpnProcess or
        // postEnforce cannot escape attachBaseContext.
        try {
            // Skip the boot guard in the auxiliary :vpn process.
            if (!AppHealthUtils.isVpnProcess(base)) {
                BootEnforcer.requestEnforce(base, "process_start");
            }
        } catch (Throwable t) {
            // Fail open: a guard hiccup must never impede process start-up.
            LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("boot guard not started: "), TAG);
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // Create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel blocks run before the :vpn check, so every process, :vpn included,
            // creates all three channels; calling createNotificationChannel again for an existing
            // channel id does not reset settings the user has changed.
            NotificationChannel mainChannel = com.google.firebase.messaging.AppNotificationChannels.generalChannel();
            ((NotificationManager) PermissionAndServiceHelpers.getNotificationManager(this)).createNotificationChannel(mainChannel);
        }
        
        // Create the second alert channel (alarm sound, ringtone as fallback)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Get the default alarm sound
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // This channel tries the alarm sound first and the ringtone second; the third channel
            // reverses that order.
            if (soundUri == null) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
            
            NotificationChannel criticalChannel = com.google.firebase.messaging.AppNotificationChannels.sosChannel();
            com.google.firebase.messaging.AppNotificationChannels.describeSosChannel(criticalChannel);
            com.google.firebase.messaging.AppNotificationChannels.enableVibration(criticalChannel);
            // Pattern values are milliseconds that alternate wait and vibrate, starting with a
            // wait: 0 ms wait, then three 500 ms pulses with 200 ms gaps, 1,900 ms in all.
            criticalChannel.setVibrationPattern(new long[]{0, 500, 200, 500, 200, 500});
            com.google.firebase.messaging.AppNotificationChannels.enableLights(criticalChannel);
            com.google.firebase.messaging.AppNotificationChannels.bypassDoNotDisturb(criticalChannel);
            com.google.firebase.messaging.AppNotificationChannels.showOnLockScreen(criticalChannel);
            
            // Set the notification sound
            if (soundUri != null) {
                // USAGE_ALARM is used even when the ringtone URI was the one found; when both
                // defaults are null, setSound is skipped and the channel keeps the sound it was
                // built with.
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                criticalChannel.setSound(soundUri, audioAttributes);
            }
            
            // A null manager skips only this channel and does not fail onCreate.
            NotificationManager notificationManager = (NotificationManager) PermissionAndServiceHelpers.getNotificationManager(this);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(criticalChannel);
            }
        }
        
        // Create the third alert channel (ringtone sound, alarm as fallback)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel importantChannel = com.google.firebase.messaging.AppNotificationChannels.ringDeviceChannel();
            com.google.firebase.messaging.AppNotificationChannels.describeRingDeviceChannel(importantChannel);
            com.google.firebase.messaging.AppNotificationChannels.enableVibration(importantChannel);
            // 0 ms wait, then two 1,000 ms pulses with a 500 ms gap, 2,500 ms in all.
            importantChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            com.google.firebase.messaging.AppNotificationChannels.enableLights(importantChannel);
            com.google.firebase.messaging.AppNotificationChannels.bypassDoNotDisturb(importantChannel);
            com.google.firebase.messaging.AppNotificationChannels.showOnLockScreen(importantChannel);
            
            // Get the default ringtone sound
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (soundUri == null) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }
            
            // Set the notification sound
            if (soundUri != null) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                importantChannel.setSound(soundUri, audioAttributes);
            }
            
            NotificationManager notificationManager = (NotificationManager) PermissionAndServiceHelpers.getNotificationManager(this);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(importantChannel);
            }
        }

        // :vpn process: initialise Firebase and App Check without disk persistence and
        // without deferring to USER_UNLOCKED, then stop.
        if (AppHealthUtils.isVpnProcess(this)) {
            // Nothing on this path defers to USER_UNLOCKED or calls setPersistenceEnabled, and no
            // App Check token is fetched, unlike in initFirebase.
            try {
                // The emptiness check avoids a second initializeApp when a default app already
                // exists in this process.
                if (FirebaseApp.getApps(this).isEmpty()) {
                    FirebaseApp.initializeApp(this);
                }
            } catch (Exception e) {
                LogAndTextHelpers.logStepFailure(e, new StringBuilder("vpn process: FirebaseApp.initializeApp failed: "), TAG);
            }
            // Separate try blocks let App Check setup still run after initializeApp has failed.
            try {
                FirebaseAppCheck firebaseAppCheck = FirebaseAppCheck.getInstance();
                firebaseAppCheck.installAppCheckProviderFactory(
                        PlayIntegrityAppCheckProviderFactory.getInstance());
            } catch (Exception e) {
                LogAndTextHelpers.logStepFailure(e, new StringBuilder("vpn process: App Check setup failed: "), TAG);
            }
            Log.w(TAG, "vpn process: Firebase initialised without disk persistence (KA option f)");
            // Returning here also skips the unlock check and the delayed process-start post below.
            return;
        }

        // --- Direct Boot aware Firebase initialisation ---
        //
        // isUserUnlocked() was introduced in API 24; below that the user is always treated
        // as unlocked. If the unlock state cannot be determined, assume unlocked.
        boolean userUnlocked = true;
        // A null UserManager, a thrown exception and any SDK below 24 all leave userUnlocked true,
        // so init is deferred only when isUserUnlocked() actually returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
                userUnlocked = um == null || um.isUserUnlocked();
            } catch (Exception e) {
                userUnlocked = true;
            }
        }

        // Locked branch: UserUnlockedReceiver later hands DeferredInitRunnable kinds 3 and 0 to
        // FirebaseInitializer. Unlocked branch: kinds 1 and 2 are handed over now, and they run
        // initFirebase and initRemoteConfigFlags.
        if (!userUnlocked) {
            // Device is in Direct Boot state (post-reboot, before first PIN unlock).
            // Defer Firebase init to ACTION_USER_UNLOCKED.
            Log.w(TAG, "Direct Boot (user locked) \u2014 deferring Firebase init until ACTION_USER_UNLOCKED");
            try {
                // The receiver unregisters itself on its first broadcast; if registering throws,
                // nothing in this class retries the Firebase init for this process.
                registerReceiver(new UserUnlockedReceiver(this), new IntentFilter(Intent.ACTION_USER_UNLOCKED));
            } catch (Exception e) {
                LogAndTextHelpers.logError(e, new StringBuilder("Failed to register USER_UNLOCKED receiver: "), TAG);
            }
        } else {
            // User is unlocked (or we are on API 23) — initialise Firebase, then the
            // remote config flags.
            FirebaseInitializer.initialize(
                    new DeferredInitRunnable(this, 1), new DeferredInitRunnable(this, 2));
            FirebaseInitializer.guardMainLooper();
        }

        // Process-start check, posted 1.5 s after start outside the :vpn process.
        Context appContext = getApplicationContext() != null
                ? getApplicationContext()
                : this;
        // This post comes after both branches, so it is scheduled even while the user is still
        // locked; appContext falls back to this when getApplicationContext() is null.
        if (!AppHealthUtils.isVpnProcess(appContext)) {
            try {
                // The Handler is bound to the main looper explicitly, and catching Throwable keeps
                // a failure to build or post the task from crashing onCreate.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.postDelayed(new SecurityActionTask(appContext, 10), 1500L);
            } catch (Throwable t) {
                LogAndTextHelpers.logNonFatalWarning(t, new StringBuilder("process-start check not posted: "), "KeepAlive");
            }
        }
    }

    public static final int DEFAULT_FLAG = 0;
    /**
     * Static and independent of any instance, so DeferredInitRunnable kinds 0 and 2 call it
     * without using their target; Exceptions are caught, but Errors still propagate.
     */
    public static void initRemoteConfigFlags() {
        try {
            ChildRemoteConfigFlags.initialize();
        } catch (Exception e) {
            LogAndTextHelpers.logStepFailure(e, new StringBuilder("RemoteConfigFlags init failed: "), TAG);
        }
    }

    /** Initialises FirebaseApp, enables RTDB disk persistence and installs App Check. */
    public final void initFirebase() {
        // Reached through DeferredInitRunnable kind 1 on an unlocked start or kind 3 after
        // USER_UNLOCKED; the same emptiness guard as the :vpn path keeps the default app from
        // being initialised twice.
        try {
            if (FirebaseApp.getApps(this).isEmpty()) {
                FirebaseApp.initializeApp(this);
            }
        } catch (Exception e) {
            LogAndTextHelpers.logStepFailure(e, new StringBuilder("FirebaseApp.initializeApp failed: "), TAG);
        }
        // Enable Firebase Realtime Database disk persistence. setPersistenceEnabled() must be
        // called before any other FirebaseDatabase use.
        try {
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        } catch (Exception e) {
            // The message is written twice, once as a warning here and again under the
            // FirebaseBootInit tag below; String.valueOf turns a null message into the text null.
            Log.w(TAG, "Firebase persistence already enabled or failed: " + e.getMessage());
            // Ordering guard: reaching this catch means RTDB was used before persistence
            // could be enabled.
            String bindingSignal = String.valueOf(e.getMessage());
            CountDownLatch initLatch = FirebaseInitializer.initLatch;
            Log.e("FirebaseBootInit",
                    "persistence-order guard: RTDB was used before persistence could be enabled \u2014 ".concat(bindingSignal));
        }

        // Initialize Firebase App Check with Play Integrity provider. Wrapped in try/catch
        // so a setup failure does not propagate.
        try {
            // getAppCheckToken uses the installed provider factory, so the factory has to be
            // installed before the token request.
            FirebaseAppCheck firebaseAppCheck = FirebaseAppCheck.getInstance();
            // The success listener is AppCheckTokenListener kind 0; the failure listener holds
            // this Application so it can write the degraded reason into its preferences.
            firebaseAppCheck.installAppCheckProviderFactory(
                PlayIntegrityAppCheckProviderFactory.getInstance()
            );
            // Fetch a token eagerly.
            // forceRefresh=false: use cached token if still valid.
            firebaseAppCheck.getAppCheckToken(false)
                .addOnSuccessListener(new AppCheckTokenListener(0))
                .addOnFailureListener(new AppCheckFailureListener(this));
        } catch (Exception e) {
            // Only exceptions thrown synchronously land here; a token fetch that fails later goes
            // to AppCheckFailureListener.
            LogAndTextHelpers.logStepFailure(e, new StringBuilder("Firebase App Check setup failed: "), TAG);
        }
    }

    /**
     * Routes {@code SharedPreferences} lookups through {@link CachedPreferences}
     * when its flag is enabled. Without a base context we fall back to the platform
     * implementation.
     */
    @Override
    public final SharedPreferences getSharedPreferences(String name, int mode) {
        // mode is not passed to CachedPreferences, so it only affects the platform path; the
        // cached instance is built from the base context rather than from this Application.
        if (getBaseContext() != null && CachedPreferences.loadFlag(this)) {
            return CachedPreferences.getInstance(getBaseContext(), name);
        }
        return super.getSharedPreferences(name, mode);
    }

}
