/*
 * Keeps protection screens out of split-screen and picture-in-picture. scheduleCheck inspects an
 * activity, fetches its per-window WindowGuardState and picks one of seven outcomes.
 * applyRecoveryAction then updates the recovery counters and relaunches the activity, escalating
 * on each attempt. Every path that keeps watching calls scheduleRecheck, which posts a
 * TransportTask on the shared main-thread handler with a bumped sequence number. The static
 * windowStates map, keyed by window name, lets repeated checks for one window share counters.
 * Call-flow and VPN-consent checks let the guard stand aside, and a loop guard stops after three
 * actions a minute or nine in five minutes.
 */
package com.jalrenix.app.utils;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.guard.TransportTask;

import com.jalrenix.app.activities.BedtimeLockActivity;
import com.jalrenix.app.services.MainForegroundService;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * R7c: protection screens must cover the whole display. When one is found in a split / floating window it is
 * relaunched full screen (escalating per attempt), unless a call flow or a VPN consent dialog is in play, in which
 * case the guard stands aside. A loop guard gives up on a window after repeated attempts.
 */
public abstract class FullScreenGuard
{
  /** Recovery attempts within {@link #RECOVERY_WINDOW_MS} before the loop guard gives up. */
  private static final int MAX_RECOVERY_ATTEMPTS = 3;

  /** Time window within which recovery attempts are counted together. */
  private static final long RECOVERY_WINDOW_MS = 60_000L;

  /** Longer time window for the overall attempt count. */
  private static final long RECOVERY_ATTEMPT_WINDOW_MS = 300_000L;

  /** Minimum spacing between two recovery actions. */
  private static final long RESCAN_MIN_MS = 700L;

  /** Per-window state, keyed by the window's log name. */
  public static final ConcurrentHashMap<String, WindowGuardState> windowStates = new ConcurrentHashMap<>();

  /**
   * All re-checks and delayed restarts are posted here, so they run on the main thread.
   */
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Runs a recovery action for a window that is still in a split / floating window.
   * Actions: 3 = relaunch full screen, 4 = request full screen + relaunch, 5 = remove task + restart full screen.
   */
  public static void applyRecoveryAction(Activity activity, String windowKey, int action, String eventKey, WindowGuardState state, long now) {
    // The one-minute window is anchored at startedAt. If no attempt was made (0), or the window is
    // stale or startedAt lies after now, the short counter restarts. Example: startedAt 10,000 and
    // now 75,000 gives 65,000 ≥ 60,000, so count resets to 0.
    TimingRecord stats = state.recoveryStats;
    long startedAt = stats.startedAt;
    if (!(startedAt > 0L && now >= startedAt && now - startedAt < RECOVERY_WINDOW_MS)) {
      stats.startedAt = now;
      stats.count = 0;
    }
    // The same reset applies to the five-minute window anchored at deadline, which counts
    // attempts; scheduleCheck gives up once nine fall inside it.
    long deadline = stats.deadline;
    if (!(deadline > 0L && now >= deadline && now - deadline < RECOVERY_ATTEMPT_WINDOW_MS)) {
      stats.deadline = now;
      stats.attempts = 0;
    }
    // With normal escalation, count is 1, 2 or 3 after this line for actions 3, 4 and 5
    // respectively.
    int count = ++stats.count;
    stats.attempts++;
    stats.lastSeen = now;
    // The first action of a fresh sequence re-arms the give-up log, so a later loop-guard stop is
    // reported again.
    if (count == 1) {
      state.loggedLoopGuardState = false;
    }
    // Labels cover all seven outcome codes, though scheduleCheck only sends 3 to 5 here.
    String label;
    switch (action) {
      case 0:
        label = "full screen";
        break;
      case 1:
        label = "stand-down (call flow)";
        break;
      case 2:
        label = "re-check later";
        break;
      case 3:
        label = "relaunch full screen";
        break;
      case 4:
        label = "request full screen + relaunch";
        break;
      case 5:
        label = "remove task + restart full screen";
        break;
      default:
        label = "give up";
        break;
    }
    // The attempt shown is the short-window count, out of MAX_RECOVERY_ATTEMPTS.
    Log.w("FullScreenGuard",
        new StringBuilder("R7c: ").append(windowKey).append(" is in a split / floating window (").append(eventKey)
            .append(") \u2014 ").append(label)
            .append(" (attempt ").append(stats.count)
            .append("/3; reason: a protection screen must cover the whole display)").toString());
    Intent current = activity.getIntent();
    // The relaunch copies the current intent so its extras carry over, and names the same activity
    // class explicitly.
    Intent relaunch = current != null ? new Intent(current) : new Intent();
    relaunch.setComponent(new ComponentName(activity, activity.getClass()));
    relaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    // Action 4 also requests full screen on API 34+. If that request fails it is logged, and the
    // relaunch below still runs.
    if (action == 4 && Build.VERSION.SDK_INT >= 34) {
      try {
        FullscreenHelper.requestFullscreen(activity, new FullScreenRequestCallback(windowKey));
      } catch (Throwable e) {
        Log.w("FullScreenGuard", "R7c: " + windowKey + " full-screen request failed: " + e.getMessage());
      }
    }
    // Action 5 finishes and removes the task first. The restart is therefore posted 150 ms later
    // with the application context, which outlives the finished activity. No re-check is scheduled
    // on this path.
    if (action == 5) {
      Context applicationContext = activity.getApplicationContext();
      activity.finishAndRemoveTask();
      mainHandler.postDelayed(new androidx.emoji2.text.FollowUpTask(applicationContext, relaunch, windowKey, 9), 150L);
      return;
    }
    // Actions 3 and 4 relaunch at once and re-check after 800 ms to see whether the window left
    // split mode.
    launchFullScreen(activity, relaunch, windowKey);
    scheduleRecheck(activity, windowKey, state, 800L);
  }

  /** True while a call flow is live (flags of the call-aware components or a non-idle telephony call state). */
  public static boolean isCallFlowActive(Context context) {
    // The static flags are read first; a throwable from them is swallowed so the telephony check
    // still runs.
    try {
      if (CallFlowState.callFlowActive) {
        return true;
      }
      if (BedtimeLockActivity.callFlowActive) {
        return true;
      }
      if (MainForegroundService.callFlowActive) {
        return true;
      }
    } catch (Throwable ignored) {
    }
    try {
      TelephonyManager manager = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      // Any call state other than 0 (idle) counts. A null context or a missing service gives 0.
      if ((manager == null ? 0 : manager.getCallState()) != 0) {
        return true;
      }
    } catch (Throwable ignored) {
    }
    return false;
  }

  /**
   * Checks whether the protection window is in a split / floating window and decides what to do: reset when it is
   * full screen again, stand aside, re-check later, recover, or give up (loop guard).
   *
   * @param windowKey Log name of the window
   * @param eventKey  Log name of the triggering event
   */
  public static void scheduleCheck(String windowKey, String eventKey, Activity activity) {
    try {
      // Finishing or destroyed activities are ignored, so a re-check chain ends with its screen.
      if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
      WindowGuardState st = getWindowState(windowKey);
      boolean inWindow = isSplitWindow(activity);
      // The mode is recorded even when the guard is disabled and returns just below.
      st.inSplitWindow = inWindow;
      // With guardEnabled false the guard never acts on a split window. A full-screen window still
      // reaches the counter reset below.
      if (inWindow && !st.guardEnabled) return;
      // elapsedRealtime is monotonic, and the same value is handed to applyRecoveryAction to store
      // in the counters.
      long now = SystemClock.elapsedRealtime();
      String standAsideReason = null;
      if (inWindow) {
        boolean callFlow = false;
        try {
          // The phone-grant check is tried first; the broader call-flow check runs only when it
          // reports false or throws.
          callFlow = CallFlowState.isPhoneGrantLive();
        } catch (Throwable ignored) {
        }
        if (!callFlow) {
          callFlow = isCallFlowActive(activity);
        }
        if (callFlow) {
          standAsideReason = "call flow / phone grant live (R3V-D1)";
        } else if ("pause hold".equals(windowKey)) {
          try {
            if (VpnConsentState.isConsentDialogActive(activity)) {
              standAsideReason = "VPN consent request / dialog in play (R7a)";
            }
          } catch (Throwable ignored) {
          }
        }
      }
      // Counters are copied into locals so the decision uses one snapshot; applyRecoveryAction
      // updates the stored record afterwards.
      TimingRecord stats = st.recoveryStats;
      long startedAt = stats.startedAt;
      int count = stats.count;
      long lastSeen = stats.lastSeen;
      long deadline = stats.deadline;
      int attempts = stats.attempts;
      // 0 = full screen, 1 = stand aside, 2 = re-check later, 3..5 = recovery action, 6 = give up
      int action;
      if (!inWindow) {
        action = 0;
      } else if (standAsideReason != null) {
        action = 1;
      } else if (!(deadline > 0L && now >= deadline && now - deadline < RECOVERY_ATTEMPT_WINDOW_MS) || attempts < 9) {
        // A stale or unset one-minute window counts as zero prior actions, matching the reset
        // applyRecoveryAction will perform.
        boolean recent = startedAt > 0L && now >= startedAt && now - startedAt < RECOVERY_WINDOW_MS;
        if (!recent) {
          count = 0;
        }
        if (count < MAX_RECOVERY_ATTEMPTS) {
          // An action less than 700 ms after the previous one is deferred rather than repeated.
          if (recent && lastSeen > 0L && now >= lastSeen && now - lastSeen < RESCAN_MIN_MS) {
            action = 2;
          } else if (count == 0) {
            action = 3;
          } else if (count == 1) {
            action = 4;
          } else {
            action = 5;
          }
        } else {
          action = 6;
        }
      } else {
        action = 6;
      }
      if (action == 0) {
        if (startedAt > 0L) {
          Log.w("FullScreenGuard",
              "R7c: " + windowKey + " is full screen again (" + eventKey + ", after " + st.recoveryStats.count
                  + " recovery action(s))");
        }
        // Returning to full screen clears the one-minute counters and both log latches but keeps
        // deadline and attempts. Earlier actions therefore still count toward the five-minute cap.
        TimingRecord reset = st.recoveryStats;
        reset.startedAt = 0L;
        reset.count = 0;
        reset.lastSeen = 0L;
        st.loggedLoopGuardState = false;
        st.loggedStandAsideState = false;
        return;
      }
      if (action == 1) {
        // The stand-aside message is logged once per split episode; the latch clears only when the
        // window is full screen again.
        if (!st.loggedStandAsideState) {
          st.loggedStandAsideState = true;
          Log.w("FullScreenGuard",
              "R7c: " + windowKey + " is in a split / floating window but stands aside (reason: " + standAsideReason + ")");
        }
        // While standing aside, the window is polled every second so recovery can resume when the
        // call or dialog ends.
        scheduleRecheck(activity, windowKey, st, 1000L);
        return;
      }
      if (action == 2) {
        // Waits out the rest of the 700 ms spacing plus 50 ms, and never less than 50 ms. Example:
        // a last action 400 ms ago gives 700 − 400 + 50 = 350 ms.
        scheduleRecheck(activity, windowKey, st, Math.max(50L, RESCAN_MIN_MS - (now - lastSeen) + 50L));
        return;
      }
      if (action != 6) {
        applyRecoveryAction(activity, windowKey, action, eventKey, st, now);
        return;
      }
      // Giving up posts no re-check, and the message is printed once per recovery sequence.
      if (st.loggedLoopGuardState) {
        return;
      }
      st.loggedLoopGuardState = true;
      Log.w("FullScreenGuard", "R7c: " + windowKey + " is still in a split / floating window after " + st.recoveryStats.count
          + " recovery action(s) \u2014 giving up for this window (loop guard); the multi-window guard covers what is visible beside / around it");
    } catch (Throwable e) {
      // Failures are logged and swallowed, so a check never throws to its caller.
      Log.w("FullScreenGuard", "R7c: check failed for " + windowKey + ": " + e.getMessage());
    }
  }

  /** True when the activity is in picture-in-picture or multi-window mode (API 24+). */
  private static boolean isSplitWindow(Activity activity) {
    // Multi-window and picture-in-picture queries exist only from API 24; older devices always
    // report false.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
      try {
        if (activity.isInPictureInPictureMode() || activity.isInMultiWindowMode()) {
          return true;
        }
      } catch (Throwable ignored) {
      }
    }
    return false;
  }

  /** Posts a re-check; the sequence number lets a newer request supersede an older pending one. */
  public static void scheduleRecheck(Activity activity, final String windowKey, WindowGuardState state, long delayMs) {
    int seq = ++state.requestSeq;
    // The activity is held weakly, so a pending re-check does not keep a closed screen in memory.
    final WeakReference<Activity> actRef = new WeakReference<>(activity);
    mainHandler.postDelayed(new TransportTask(seq, state, actRef, windowKey), delayMs);
  }

  /**
   * Get-or-create without locking. putIfAbsent settles races, so two threads asking for the same
   * new key both get the single stored instance.
   */
  public static WindowGuardState getWindowState(String windowKey) {
    WindowGuardState state = windowStates.get(windowKey);
    if (state == null) {
      WindowGuardState fresh = new WindowGuardState();
      WindowGuardState prev = windowStates.putIfAbsent(windowKey, fresh);
      state = prev != null ? prev : fresh;
    }
    return state;
  }

  /** Relaunches with a full-screen windowing mode launch option, falling back to a plain relaunch. */
  public static void launchFullScreen(Context context, Intent intent, String windowKey) {
    int sdk = Build.VERSION.SDK_INT;
    Bundle options = null;
    if (sdk >= 24) {
      // Any failure building the options leaves them null, which selects the plain launch below.
      try {
        Bundle bundle = ActivityOptions.makeBasic().toBundle();
        bundle.putInt("android.activity.windowingMode", 1);
        options = bundle;
      } catch (Throwable ignored) {
      }
    }
    if (options != null) {
      try {
        // If the system rejects the option, the same intent is retried without it.
        context.startActivity(intent, options);
        return;
      } catch (Throwable e) {
        Log.w("FullScreenGuard",
            "R7c: full-screen launch option refused for " + windowKey + " (" + e.getMessage() + ") \u2014 plain relaunch");
      }
    }
    try {
      context.startActivity(intent);
    } catch (Throwable e) {
      Log.w("FullScreenGuard", "R7c: relaunch of " + windowKey + " failed: " + e.getMessage());
    }
  }
}
