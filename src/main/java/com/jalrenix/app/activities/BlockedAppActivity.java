/*
 * Shows a full-screen block page over an app the child may not use, choosing its message from the
 * launch extras: a daily time limit, a focus period with a live countdown, or a category-specific
 * text. A receiver for the unblock broadcast closes the page when the block no longer applies.
 * Back, the Home leave hint and the Go Back button all send the user to the launcher. Each showing
 * adds one to today's blocked count in a batch that is flushed at most once a minute. Lifecycle
 * and focus callbacks report to the full-screen guard and to the uninstall protection service's
 * block cover.
 */
package com.jalrenix.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.jalrenix.app.kids.R;
import com.jalrenix.app.services.UninstallProtectionService;
import com.jalrenix.app.utils.FullScreenGuard;
import com.jalrenix.app.utils.InitState;
import com.jalrenix.app.utils.ParentalControlUtils;
import com.jalrenix.app.utils.PendingIncrements;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BlockedAppActivity extends AppCompatActivity {
    public static final int initialValue = 0;

    /**
     * The views are looked up once in onCreate and reused by onNewIntent and the focus countdown,
     * so they exist only after setContentView.
     */
    public TextView appNameView;
    public TextView messageView;
    public TextView categoryView;
    public Button goBackButton;
    public Button requestAccessButton;
    /**
     * The receiver is registered in onCreate and unregistered in onDestroy, and it is held in a
     * field so both reach the same instance.
     */
    public BroadcastReceiver unblockReceiver;
    /**
     * Only one focus countdown runs at a time: showFocusModeBlock cancels any previous timer
     * before creating a new one, and onDestroy cancels it too.
     */
    public BlockedAppTimer focusTimer;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Disable the activity transition animation
        overridePendingTransition(0, 0);

        setContentView(R.layout.activity_blocked_app);

        unblockReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A "focus_end" broadcast closes only a page that was launched for focus mode. A
                // time-limit or category page ignores it and stays open.
                if (intent != null && "focus_end".equals(intent.getStringExtra("unblockReason"))) {
                    // The end of focus time only closes a focus mode block screen
                    Intent currentActivityIntent = getIntent();
                    // getIntent() returns the latest intent, which onNewIntent replaces, so these
                    // checks follow the block reason currently shown.
                    if (currentActivityIntent == null || !currentActivityIntent.getBooleanExtra("isFocusModeAction", false)) {
                        return;
                    }
                } else if (intent != null) {
                    Intent currentActivityIntent = getIntent();
                    String blockedAppContextPackage = null;
                    if (currentActivityIntent != null) {
                        blockedAppContextPackage = currentActivityIntent.getStringExtra("com.jalrenix.app.activities.BLOCKED_PACKAGE_EXTRA");
                    }
                    boolean isFocusModeContext = currentActivityIntent != null && currentActivityIntent.getBooleanExtra("isFocusModeAction", false);
                    String unblockedAppPackage = intent.getStringExtra("packageName");

                    // Stay open when another package than the blocked one was unblocked
                    if (blockedAppContextPackage != null && !blockedAppContextPackage.isEmpty()
                            && unblockedAppPackage != null && !unblockedAppPackage.isEmpty()
                            && !blockedAppContextPackage.equals(unblockedAppPackage)) {
                        return;
                    }
                }

                // Go to the launcher and close the block screen
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(homeIntent);
                finish();
            }
        };
        IntentFilter filter = new IntentFilter("com.jalrenix.UNBLOCK_APP");
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver; registration
        // goes through the ServiceStarter helper.
        registerReceiver(unblockReceiver, filter, RECEIVER_NOT_EXPORTED);

        // Initialize UI elements
        appNameView = findViewById(R.id.txtBlockedAppName);
        messageView = findViewById(R.id.txtBlockedMessage);
        categoryView = findViewById(R.id.txtBlockedAppCategory);
        goBackButton = findViewById(R.id.btnGoBack);

        // Get data from intent
        Intent intent = getIntent();
        // The app name extra may be null. Only the time-limit branch falls back to "App"; the
        // other paths show the value as it is.
        String appName = intent.getStringExtra("com.jalrenix.app.services.BLOCKED_APP_NAME_EXTRA");
        String appCategory = intent.getStringExtra("com.jalrenix.app.activities.BLOCKED_APP_CATEGORY_EXTRA");

        appNameView.setText(appName);

        boolean isFocusModeAction = intent.getBooleanExtra("isFocusModeAction", false);
        boolean isTimeLimitAction = intent.getBooleanExtra("isTimeLimitAction", false);

        // The time limit is checked before focus mode, so an intent flagged as both shows the
        // time-limit text. With neither flag and no category, only the app name set above is
        // shown.
        if (isTimeLimitAction) {
            String timeLimitUsed = intent.getStringExtra("timeLimitUsed");
            String timeLimitTotal = intent.getStringExtra("timeLimitTotal");
            appNameView.setText(appName != null ? appName : "App");
            messageView.setText("Time's up for today!");
            // Only the total is displayed, formatted from minutes, so "90" becomes "1h 30m".
            categoryView.setText("You've used " + formatDuration(timeLimitTotal) + " today. Come back tomorrow! 😊");
            categoryView.setVisibility(View.VISIBLE);
        } else if (isFocusModeAction) {
            showFocusModeBlock(intent);
        } else if (appCategory != null && !appCategory.isEmpty()) {
            // The returned array holds the title, the message and the category line, in that
            // order. The empty check keeps a blank category out of getBlockedContentMessages.
            String[] content = getBlockedContentMessages(appCategory);
            appNameView.setText(content[0]);
            messageView.setText(content[1]);
            categoryView.setText(content[2]);
            categoryView.setVisibility(View.VISIBLE);
        }

        // Set listener for Go Back button
        goBackButton.setOnClickListener(v -> onBackPressed());

        // Call buttons
        try {
            // Any failure while building the call buttons is swallowed so the block page still
            // appears. The Runnable sends the user home just as Back does.
            ParentalControlUtils.populateCallButtons(this,
                    (android.widget.LinearLayout) findViewById(R.id.layoutCallActions),
                    new Runnable() { @Override public void run() { onBackPressed(); } });
        } catch (Throwable ignored) {}

        // Request Access button
        Button btnRequestAccess = findViewById(R.id.btnRequestAccess);
        requestAccessButton = btnRequestAccess;
        if (btnRequestAccess != null) {
            // The shared click listener gets action code 3 and the app name. The button may be
            // absent from the layout, hence the null check.
            btnRequestAccess.setOnClickListener(new ActionClickListener(3, this, appName));
        }

        // Smooth entrance animation
        View rootContent = findViewById(R.id.blockedContentLayout);
        // Falls back to the window's content view when the layout has no block container.
        if (rootContent == null) rootContent = findViewById(android.R.id.content);
        if (rootContent != null) {
            // The content starts transparent at 95% scale and animates to full size and opacity
            // over 200 ms.
            rootContent.setAlpha(0f);
            rootContent.setScaleX(0.95f);
            rootContent.setScaleY(0.95f);
            rootContent.animate()
                    .alpha(1.0f)
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(200)
                    .setInterpolator(new android.view.animation.DecelerateInterpolator(1.5f))
                    .start();
        }

        // Counting needs a signed-in account, because its uid forms the storage path. The day is
        // the device's local date in yyyy-MM-dd form.
        String parentUid = FirebaseAuth.getInstance().getUid();
        if (parentUid != null) {
            String todayStr = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            if (!parentUid.isEmpty() && todayStr != null && !todayStr.isEmpty()) {
                Context appContext = getApplicationContext();
                // Each showing queues an increment of 1 under today's totalBlockedCount path in
                // the "blocked_count_batch" batch instead of writing it at once.
                PendingIncrements.addPendingIncrement(appContext, "blocked_count_batch",
                        "users/childs/" + parentUid + "/wellbeingReports/daily/" + todayStr + "/blocked/totalBlockedCount", 1L);

                // Flush the batched counts at most once a minute
                long delay;
                // InitState.lock guards lastFlushMillis and flushScheduled. These are shared by
                // every block page, so all pages share one flush window.
                synchronized (InitState.lock) {
                    long lastFlush = InitState.lastFlushMillis;
                    long now = System.currentTimeMillis();
                    long elapsed = now - lastFlush;
                    // If the last flush was 20000 ms ago, the delay is 40000 ms. A first flush
                    // (lastFlush is 0) or a clock that moved backwards (negative elapsed) gives 0,
                    // and the batch is flushed now.
                    if (lastFlush > 0L && elapsed >= 0L && elapsed < 60000L) {
                        delay = 60000L - elapsed;
                    } else {
                        delay = 0L;
                    }
                    if (delay <= 0L) {
                        // The flush time is recorded inside the lock, before flushing, so a second
                        // page in the same minute schedules a delayed flush instead of flushing
                        // again.
                        InitState.lastFlushMillis = System.currentTimeMillis();
                    } else {
                        // When a delayed flush is already pending, this increment is left for it
                        // to carry. Returning here skips nothing else, because this is the last
                        // step of onCreate.
                        if (InitState.flushScheduled) {
                            return;
                        }
                        InitState.flushScheduled = true;
                    }
                }
                if (delay <= 0L) {
                    PendingIncrements.flushPendingIncrements(appContext, "blocked_count_batch");
                } else {
                    // The delayed task clears the pending flag and stamps the time under the lock
                    // before flushing, so the next page starts a new one-minute window.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        synchronized (InitState.lock) {
                            InitState.flushScheduled = false;
                            InitState.lastFlushMillis = System.currentTimeMillis();
                        }
                        PendingIncrements.flushPendingIncrements(appContext, "blocked_count_batch");
                    }, delay);
                }
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The window state keyed "block screen" records whether this page is in the foreground.
        // The guard then checks full screen, with "resume" as the reason.
        FullScreenGuard.getWindowState("block screen").guardEnabled = true;
        FullScreenGuard.scheduleCheck("block screen", "resume", this);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The flag is cleared on pause so the guard no longer treats the page as resumed.
        FullScreenGuard.getWindowState("block screen").guardEnabled = false;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Each time the page gains focus, the block cover is requested with 50 and "focus".
            // onNewIntent and onDestroy pass 0 instead.
            UninstallProtectionService.showBlockCover(50, "focus");
        }
    }

    @Override
    public final void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        FullScreenGuard.scheduleCheck("block screen", "multi-window mode changed", this);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Disable the activity transition animation
        overridePendingTransition(0, 0);

        // Without this, getIntent() would keep returning the first intent. The unblock receiver
        // would then compare against the old package and focus flag.
        setIntent(intent); // Important: update the activity's intent

        if (hasWindowFocus()) {
            UninstallProtectionService.showBlockCover(0, "onNewIntent");
        }

        if (focusTimer != null) {
            try { focusTimer.cancel(); } catch (Exception ignored) {}
            focusTimer = null;
        }

        // Re-extract data from the new intent
        final String appName = intent.getStringExtra("com.jalrenix.app.services.BLOCKED_APP_NAME_EXTRA");
        String appCategory = intent.getStringExtra("com.jalrenix.app.activities.BLOCKED_APP_CATEGORY_EXTRA");
        boolean isFocusModeAction = intent.getBooleanExtra("isFocusModeAction", false);
        boolean isTimeLimitAction = intent.getBooleanExtra("isTimeLimitAction", false);

        if (isTimeLimitAction) {
            String timeLimitTotal = intent.getStringExtra("timeLimitTotal");
            appNameView.setText(appName != null ? appName : "App");
            messageView.setText("Time's up for today!");
            categoryView.setText("You've used " + formatDuration(timeLimitTotal) + " today. Come back tomorrow! 😊");
            categoryView.setVisibility(View.VISIBLE);
        } else if (isFocusModeAction) {
            showFocusModeBlock(intent);
        } else if (appCategory != null && !appCategory.isEmpty()) {
            String[] content = getBlockedContentMessages(appCategory);
            appNameView.setText(content[0]);
            messageView.setText(content[1]);
            categoryView.setText(content[2]);
            categoryView.setVisibility(View.VISIBLE);
        } else {
            appNameView.setText(appName);
            messageView.setText(R.string.activity_blocked_app_txt_blocked_message);
            categoryView.setVisibility(View.GONE);
        }

        // Refresh call buttons on intent change
        try {
            ParentalControlUtils.populateCallButtons(this,
                    (android.widget.LinearLayout) findViewById(R.id.layoutCallActions),
                    new Runnable() { @Override public void run() { onBackPressed(); } });
        } catch (Throwable ignored) {}
    }

    // Show focus mode block and start countdown — hardened against crashes
    public final void showFocusModeBlock(Intent intent) {
        try {
            // The null checks let this run even if it is called before the views have been found.
            if (appNameView != null) appNameView.setText("Focus Time Active");
            if (categoryView != null) {
                categoryView.setText("This app will be available after focus time ends.");
                categoryView.setVisibility(View.VISIBLE);
            }
            if (focusTimer != null) {
                try { focusTimer.cancel(); } catch (Exception ignored) {}
                focusTimer = null;
            }

            // Get focus mode end time from intent
            long focusModeEndTimeMillis = 0;
            if (intent != null) {
                focusModeEndTimeMillis = intent.getLongExtra("focusModeEndTimeMillis", 0);
            }

            // An end time 90 seconds ahead gives 90000 ms. A missing extra (0) or an end time
            // already past shows only the static encouragement and starts no timer.
            long timeUntilUnblock = focusModeEndTimeMillis - System.currentTimeMillis();

            if (focusModeEndTimeMillis <= 0 || timeUntilUnblock <= 0) {
                if (messageView != null) {
                    messageView.setText("Stay focused! You've got this \uD83D\uDCAA");
                }
                return;
            }

            // The countdown text is filled at once, then a new timer is started with this activity
            // and the remaining milliseconds.
            updateFocusCountdown(timeUntilUnblock);
            focusTimer = new BlockedAppTimer(this, timeUntilUnblock);
            focusTimer.start();
        } catch (Throwable ignored) {
            // Fallback: show static Stay Focused message to keep UI safe
            try { if (messageView != null) messageView.setText("Stay focused! You've got this \uD83D\uDCAA"); } catch (Throwable t) {}
        }
    }

    // Update the focus mode message
    public final void updateFocusCountdown(long millisUntilFinished) {
        if (messageView == null) return;

        // A negative remaining time is clamped to 0, which shows "0s left".
        long safeMillis = Math.max(0, millisUntilFinished);
        // For example, 3725000 ms is 3725 s, which gives 1 h, 2 m and 5 s, shown as "1h 2m left".
        // Seconds are dropped while hours remain, and below one hour it reads "2m 5s left".
        long seconds = safeMillis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        StringBuilder timeDisplay = new StringBuilder();
        if (hours > 0) {
            timeDisplay.append(hours).append("h ").append(minutes).append("m left");
        } else if (minutes > 0) {
            timeDisplay.append(minutes).append("m ").append(seconds).append("s left");
        } else {
            timeDisplay.append(seconds).append("s left");
        }

        messageView.setText("You've got this! \uD83D\uDCAA\n" + timeDisplay + " of focus time");
    }

    // Get appropriate child-friendly message based on category
    public static String[] getBlockedContentMessages(String category) {
        // Lowercasing with the default locale lets mixed-case input such as "VideoStreaming" match
        // the "videostreaming" case.
        String normalizedCategory = category.toLowerCase();
        
        // Several spellings share one message; for example, "games" and "gaming" give the same
        // text.
        switch (normalizedCategory) {
            case "gambling":
                return new String[]{
                    "App Blocked \uD83D\uDEAB",
                    "Gambling apps are not allowed.\nThese apps can be harmful.",
                    "Category: Gambling"
                };
            case "messaging":
            case "communication":
                return new String[]{
                    "Messaging Restricted \uD83D\uDCF1",
                    "Chat apps are paused for now.\nYou can catch up with friends later!",
                    "Category: Communication"
                };
            case "videostreaming":
            case "streaming":
                return new String[]{
                    "Streaming Paused \uD83C\uDFAC",
                    "Video streaming is off right now.\nToo much screen time isn't great for your eyes! \uD83D\uDC40",
                    "Category: Video Streaming"
                };
            case "news":
                return new String[]{
                    "News Restricted \uD83D\uDCF0",
                    "News apps are paused for now.\nSome news content may not be suitable.",
                    "Category: News"
                };
            case "shopping":
                return new String[]{
                    "Shopping Paused \uD83D\uDED2",
                    "Shopping apps are turned off right now.\nAsk your parent if you need something!",
                    "Category: Shopping"
                };
            case "gaming":
            case "games":
                return new String[]{
                    "Gaming Paused \uD83C\uDFAE",
                    "Game time is over for now!\nHow about reading a book or playing outside? \uD83C\uDF33",
                    "Category: Gaming"
                };
            case "education":
                return new String[]{
                    "Learning App Paused \uD83D\uDCDA",
                    "Even learning apps need a break sometimes!\nCome back later.",
                    "Category: Education"
                };
            case "musicandaudio":
            case "music":
                return new String[]{
                    "Music Paused \uD83C\uDFB5",
                    "Music apps are turned off for now.\nEnjoy the quiet time!",
                    "Category: Music & Audio"
                };
            case "entertainment":
                return new String[]{
                    "Entertainment Paused \uD83C\uDFAD",
                    "Entertainment apps are off right now.\nTime for something else!",
                    "Category: Entertainment"
                };
            case "adultcontent":
            case "adult":
                return new String[]{
                    "Content Blocked \uD83D\uDEE1\uFE0F",
                    "This app isn't suitable for your age.\nYour safety comes first!",
                    "Category: Age-Restricted Content"
                };
            case "vpn":
            case "proxy":
                return new String[]{
                    "App Not Allowed \uD83D\uDD12",
                    "VPN and proxy apps are blocked for your safety.",
                    "Category: VPN / Proxy"
                };
            case "dating":
                return new String[]{
                    "App Not Allowed \uD83D\uDEAB",
                    "This type of app isn't available for you.",
                    "Category: Age-Restricted"
                };
            case "socialnetworking":
            case "socialmedia":
            case "social":
                return new String[]{
                    "Social Media Restricted \uD83D\uDCAC",
                    "Social media apps are turned off right now.\nTake a break and do something fun offline!",
                    "Category: Social Media"
                };
            case "webbrowser":
            case "browser":
                return new String[]{
                    "Browser Restricted \uD83C\uDF10",
                    "Web browsing is turned off right now.\nUse approved apps instead!",
                    "Category: Web Browser"
                };
            default:
                // Unknown categories use the original string: a space is added before each capital
                // and the first letter is raised. So "ArtAndDesign" becomes "Art And Design" and
                // "weather" becomes "Weather".
                String formattedCategory = category.replaceAll("([A-Z])", " $1").trim();
                formattedCategory = formattedCategory.substring(0, 1).toUpperCase() + formattedCategory.substring(1);
                return new String[]{
                    "App Restricted \u26D4",
                    "Your parents haven't allowed this type of app yet.\nAsk them to approve it! \uD83D\uDE0A",
                    "Category: " + formattedCategory
                };
        }
    }

    @Override
    public final void onUserLeaveHint() {
        super.onUserLeaveHint();
        // A leave hint, such as pressing Home, is handled like Back: the page goes to the launcher
        // and finishes.
        onBackPressed();
    }

    @Override
    public final void onBackPressed() {
        // The page starts the home screen instead of returning to the previous task, so the app
        // underneath is not brought back. It then finishes without a transition animation.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
        finish();
        // Disable the activity transition animation
        overridePendingTransition(0, 0);
    }

    /**
     * Formats a duration in minutes to a human-readable string (e.g., "1h 30m" or "45m")
     */
    public static String formatDuration(String minutesStr) {
        try {
            // parseInt fails on null or non-numeric text, and the catch then returns the input
            // with an "m" suffix. For example, 120 gives "2h", 45 gives "45m" and 0 gives "0m".
            int minutes = Integer.parseInt(minutesStr);
            int hours = minutes / 60;
            int mins = minutes % 60;
            
            if (hours > 0 && mins > 0) {
                return hours + "h " + mins + "m";
            } else if (hours > 0) {
                return hours + "h";
            } else {
                return mins + "m";
            }
        } catch (Exception e) {
            return minutesStr + "m";
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The block cover is requested with 0 and "onDestroy". Then the focus timer is cancelled
        // and the receiver unregistered, with failures ignored so destruction completes.
        UninstallProtectionService.showBlockCover(0, "onDestroy");
        if (focusTimer != null) {
            try { focusTimer.cancel(); } catch (Exception ignored) {}
            focusTimer = null;
        }
        // Unregister
        if (unblockReceiver != null) {
            try { unregisterReceiver(unblockReceiver); } catch (Exception ignored) {}
        }
    }

     }
